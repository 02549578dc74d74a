/*
 * Shows a single-button notice with an optional title, message and button text, and signals the
 * tap through a CallBack. Each of the four constructors stores its arguments before running
 * initDialog and then initView, because initView reads those fields to fill the views. Any text
 * left null or empty keeps whatever the dialog_hint layout supplies. The button closes the dialog
 * and calls action with an empty string; outside taps do not close it.
 */
package com.obvetro.safebox.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.CallBack;
import com.obvetro.safebox.utils.DeviceUtil;

public class HintDialog extends Dialog {

    private String title;
    private String content;
    private String btnText;
    /**
     * Raw type; action only ever receives an empty string from this dialog, so callers gain
     * nothing from its argument.
     */
    private CallBack callBack;

    /**
     * Leaves title, content and btnText null, so every text comes from the layout.
     */
    public HintDialog(@NonNull Context context, CallBack callBack) {
        super(context);
        this.callBack = callBack;
        initDialog();
        initView();
    }

    public HintDialog(@NonNull Context context, String content, CallBack callBack) {
        super(context);
        this.callBack = callBack;
        this.content = content;
        initDialog();
        initView();
    }

    public HintDialog(@NonNull Context context, String content, String btnText, CallBack callBack) {
        super(context);
        this.callBack = callBack;
        this.content = content;
        this.btnText = btnText;
        initDialog();
        initView();
    }

    public HintDialog(@NonNull Context context, String title, String content, String btnText, CallBack callBack) {
        super(context);
        this.callBack = callBack;
        this.title = title;
        this.content = content;
        this.btnText = btnText;
        initDialog();
        initView();
    }

    private void initDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.dialog_hint);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        // 85 percent of the DeviceUtil width; for example, 720 gives 612.
        lp.width = (int) (DeviceUtil.getWindowWidth() * 0.85);
        lp.dimAmount = 0.65f;
        lp.y = -100;
        getWindow().setAttributes(lp);
        // Only outside taps are blocked. A back press still cancels through Dialog's default
        // cancelable setting, and that path skips the callback.
        setCanceledOnTouchOutside(false);
    }

    private void initView() {
        TextView tv_title = findViewById(R.id.tv_title);
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        }
        TextView tv_content = findViewById(R.id.tv_content);
        if (!TextUtils.isEmpty(content)) {
            tv_content.setText(content);
        }
        TextView tv_ok = findViewById(R.id.tv_ok);
        if (!TextUtils.isEmpty(btnText)) {
            tv_ok.setText(btnText);
        }
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback is optional; when it is null, the button only closes the dialog.
                dismiss();
                if (callBack != null) {
                    callBack.action("");
                }
            }
        });
    }
}
