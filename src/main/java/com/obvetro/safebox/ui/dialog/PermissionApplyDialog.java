/*
 * Presents a permission request with cancel and agree buttons and forwards the answer to a
 * SimpleCallback. The optional title and content are written after initView returns, using the
 * TextView references it saved in fields, so initDialog and initView must run first. Every click
 * dismisses the dialog before checking which button was hit. Cancel then calls deny and agree
 * calls affirm, each skipped when no callback was given.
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
import com.obvetro.safebox.client.SimpleCallback;
import com.obvetro.safebox.utils.DeviceUtil;

public class PermissionApplyDialog extends Dialog implements View.OnClickListener {

    /**
     * Kept as fields so the constructors can set text after initView has found the views.
     */
    private TextView tv_title;
    private TextView tv_content;
    private SimpleCallback simpleCallback;

    /**
     * Takes no text arguments, so title and content both come from the layout.
     */
    public PermissionApplyDialog(@NonNull Context context, SimpleCallback callback) {
        super(context);
        simpleCallback = callback;
        initDialog();
        initView();
    }

    public PermissionApplyDialog(@NonNull Context context, String content, SimpleCallback callback) {
        super(context);
        simpleCallback = callback;
        initDialog();
        initView();
        // An empty or null content keeps the layout's default message.
        if (!TextUtils.isEmpty(content)) {
            tv_content.setText(content);
        }
    }

    public PermissionApplyDialog(@NonNull Context context, String title, String content, SimpleCallback callback) {
        super(context);
        simpleCallback = callback;
        initDialog();
        initView();
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        }
        if (!TextUtils.isEmpty(content)) {
            tv_content.setText(content);
        }
    }

    private void initDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.dialog_permission_apply);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        // 90 percent of the DeviceUtil width; for example, 1080 gives 972.
        lp.width = (int) (DeviceUtil.getWindowWidth() * 0.9);
        lp.dimAmount = 0.65f;
        getWindow().setAttributes(lp);
        setCanceledOnTouchOutside(false);
    }

    private void initView() {
        tv_title = findViewById(R.id.tv_title);
        tv_content = findViewById(R.id.tv_content);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_agree).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Dismissing first means any view wired to this listener closes the dialog, even one that
        // matches neither id.
        dismiss();
        if (view.getId() == R.id.tv_cancel) {
            if (simpleCallback != null) {
                simpleCallback.deny();
            }
        }
        if (view.getId() == R.id.tv_agree) {
            if (simpleCallback != null) {
                simpleCallback.affirm();
            }
        }
    }
}
