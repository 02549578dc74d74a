/*
 * Shows the help page. It reads the saved launcher-icon position from SPUtils, clamps it into
 * iconResIds and shows that icon under a help title. Tapping tv_update opens a HintDialog with the
 * no-new-version text and a confirm button.
 */
package com.obvetro.safebox.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.C;
import com.obvetro.safebox.ui.dialog.HintDialog;
import com.obvetro.safebox.utils.API;
import com.obvetro.safebox.utils.SPUtils;

/**
 * 计算器帮助页面
 */
public class AboutActivity extends BaseTopBarActivity {
    /**
     * Indexed by the saved icon position; its six entries make 0 to 5 the valid range.
     */
    public final int iconResIds[] = new int[]{R.mipmap.icon_calc1, R.mipmap.icon_calc2, R.mipmap.icon_calc3, R.mipmap.icon_calc4,
            R.mipmap.icon_calc5, R.mipmap.icon_calc6};

    public static void start(Activity context) {
        API.startActivity(context, AboutActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int position_icon = (int) SPUtils.get(C.SP.POSITION_APPICON, -1);
        ImageView iv_appicon = findViewById(R.id.iv_appIcon);
        // Anything outside that range, such as the -1 default when nothing is saved, falls back to
        // index 0; a stored 7 also shows icon_calc1.
        if (position_icon < 0 || position_icon >= iconResIds.length) {
            position_icon = 0;
        }
        iv_appicon.setImageResource(iconResIds[position_icon]);
        getTv_topCenter().setText(R.string.help);
        findViewById(R.id.tv_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new HintDialog(AboutActivity.this, AboutActivity.this.getString(R.string.about_hint_notnewversion),
                        AboutActivity.this.getString(R.string.queding), null).show();
            }
        });
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.act_calculator_help;
    }

}
