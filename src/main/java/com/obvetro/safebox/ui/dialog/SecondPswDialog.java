/*
 * Builds a centred, dimmed, title-less dialog sized from the screen width and checks the two
 * password fields when OK is tapped. A rejected entry shows a toast and leaves the dialog open for
 * another try.
 */
package com.obvetro.safebox.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.CallBack;
import com.obvetro.safebox.manager.SecondPswManager;
import com.obvetro.safebox.utils.DeviceUtil;
import com.obvetro.safebox.utils.ToastUtils;

/**
 * Asks for a 4-character password twice, stores it as the second password and hands it to the
 * callback, if one is given. The window and views are set up in the constructor, so
 * the dialog is ready as soon as it is created.
 */
public class SecondPswDialog extends Dialog implements View.OnClickListener {

    private ImageView iv_close;
    private EditText et_psw1;
    private EditText et_psw2;
    private TextView tv_ok;
    private CallBack<String> callBack;

    public SecondPswDialog(Context context) {
        this(context, null);
    }

    public SecondPswDialog(Context context, CallBack<String> callBack) {
        super(context);
        this.callBack = callBack;
        // initDialog must run first, because it calls setContentView and the findViewById calls in
        // initView find nothing before that.
        initDialog();
        initView();
    }

    private void initView() {
        iv_close = findViewById(R.id.iv_close);
        et_psw1 = findViewById(R.id.et_psw1);
        et_psw2 = findViewById(R.id.et_psw2);
        tv_ok = findViewById(R.id.tv_ok);

        iv_close.setOnClickListener(this);
        tv_ok.setOnClickListener(this);
    }

    private void initDialog() {
        // requestWindowFeature has to come before setContentView; the platform throws if a feature
        // is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.dialog_secondpsw);
        Window window = getWindow();
        WindowManager.LayoutParams lp;
        window.setGravity(Gravity.CENTER);
        // The colour has a zero alpha byte, so the window background is transparent and only the
        // layout shows.
        window.setBackgroundDrawable(new ColorDrawable(0xFFFFFF));
        lp = getWindow().getAttributes();
        // For a width of 1080 this gives (int) 918.0 = 918.
        lp.width = (int) (DeviceUtil.getWindowWidth() * 0.85);
        lp.dimAmount = 0.65f;
        // With centre gravity, y is an offset from the centre, so -100 lifts the dialog 100
        // pixels.
        lp.y = -100;
        getWindow().setAttributes(lp);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_close) {
            dismiss();
        }

        if (v.getId() == R.id.tv_ok) {
            String psw1 = et_psw1.getText().toString();
            String psw2 = et_psw2.getText().toString();
            // Each field must hold exactly four characters, so 3 or 5 are rejected; only the
            // length is checked, not which characters.
            if (psw1.length() != 4 || psw2.length() != 4) {
                ToastUtils.showToast("请输入4位密码");
                return;
            }
            if (!psw1.equals(psw2)) {
                ToastUtils.showToast("两次输入的密码不一致，请重新输入");
                return;
            }
            // The value is saved before dismiss and the callback, and the callback gets the same
            // string.
            SecondPswManager.get().saveSecondPsw(psw1);
            dismiss();
            if (callBack != null) {
                callBack.action(psw1);
            }

        }
    }

}
