/*
 * Wraps each subclass screen in a shared top-bar layout. The left icon triggers back, and the
 * layout from getContentLayoutId is inflated into fl_content. Subclasses call super.onCreate
 * before findViewById or getTv_topCenter, because the views exist only after it runs.
 */
package com.obvetro.safebox.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetro.safebox.R;

public abstract class BaseTopBarActivity extends BaseActivity {
    private ImageView iv_topLeft;
    private TextView tv_topCenter, tv_topRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_base_topbar);
        iv_topLeft = findViewById(R.id.iv_topLeft);
        tv_topCenter = findViewById(R.id.tv_topCenter);
        tv_topRight = findViewById(R.id.tv_topRight);

        iv_topLeft.setOnClickListener(onClickListener);

        FrameLayout fl_content = findViewById(R.id.fl_content);
        int contentLayoutId = getContentLayoutId();
        // A return of 0 leaves the content area empty.
        if(contentLayoutId != 0) {
            inflater.inflate(contentLayoutId, fl_content);
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    public ImageView getIv_topLeft() {
        return iv_topLeft;
    }

    public TextView getTv_topCenter() {
        return tv_topCenter;
    }

    public TextView getTv_topRight() {
        return tv_topRight;
    }

    /**
     * The layout inflated under the top bar; 0 means none.
     */
    public abstract int getContentLayoutId();
}
