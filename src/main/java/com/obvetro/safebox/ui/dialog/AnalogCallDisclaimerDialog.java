/*
 * Centered disclaimer dialog whose title embeds the app name, with agree and disagree choices.
 * Agree reports through CallBack.action with an empty string and then closes; disagree closes
 * without calling back.
 */
package com.obvetro.safebox.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.CallBack;
import com.obvetro.safebox.utils.DeviceUtil;

/**
 * 免责声明提示
 */
public class AnalogCallDisclaimerDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private CallBack<String> callBack;

    public AnalogCallDisclaimerDialog(@NonNull Context context, CallBack<String> callBack) {
        super(context);
        this.context = context;
        this.callBack = callBack;
        // initDialog sets the content view first, so the lookups in initView can find tv_title and
        // both choice views.
        initDialog();
        initView();
    }

    private void initView() {
        TextView tv_title = findViewById(R.id.tv_title);
        // The title string is a format with one argument, filled with the app name.
        tv_title.setText(context.getString(R.string.mianzeshengming, context.getString(R.string.app_name)));
        TextView tv_agree = findViewById(R.id.tv_agree);
        tv_agree.setOnClickListener(this);
        TextView tv_disagree = findViewById(R.id.tv_disagree);
        tv_disagree.setOnClickListener(this);
    }

    private void initDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.dialog_analogcall_disclaimer);

        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Width is 85% of the window; height is left to the layout.
        lp.width = (int) (DeviceUtil.getWindowWidth() * .85);
        lp.dimAmount = 0.65f;
        lp.y = -10;
        getWindow().setAttributes(lp);
        // Outside taps do not close it. The back key is not overridden here, so Dialog's own back
        // handling applies.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View view) {
        // The callback runs before dismiss and only on agree; its string argument is always empty
        // and carries no data.
        if (view.getId() == R.id.tv_agree) {
            callBack.action("");
            dismiss();
        }
        if (view.getId() == R.id.tv_disagree) {
            dismiss();
        }
    }
}
