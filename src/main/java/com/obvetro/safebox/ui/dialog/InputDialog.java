/*
 * Asks for a line of text in a dialog that opens with the soft keypad up and a preset value
 * selected, and returns the text through a CallBack<String>. The constructor stores the activity,
 * callback and default before initDialog and initView, which reads defaultDirName. The deny button
 * closes the dialog and hides the keypad. The affirm button only passes the current text to the
 * callback and does not close the dialog itself.
 */
package com.obvetro.safebox.ui.dialog;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.activity.BaseActivity;
import com.obvetro.safebox.client.CallBack;
import com.obvetro.safebox.utils.DeviceUtil;

public class InputDialog extends Dialog implements View.OnClickListener {

    private BaseActivity activity;
    private EditText editText;
    private CallBack<String> callBack;
    private String defaultDirName = "";

    public InputDialog(BaseActivity context, String defaultDirName, CallBack callBack) {
        super(context);
        this.activity = context;
        this.callBack = callBack;
        this.defaultDirName = defaultDirName;
        initDialog();
        initView();
    }

    private void initDialog() {
        // The input mode is set on the window first, so the keypad appears as soon as the dialog
        // gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.dialog_input);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = (int) (DeviceUtil.getWindowWidth() * 0.9);
        lp.dimAmount = 0.65f;
        lp.y = -100;
        getWindow().setAttributes(lp);
        setCanceledOnTouchOutside(false);
    }

    private void initView() {
        editText = findViewById(R.id.editText);
        // Focus is requested before showSoftKeypad, which targets this EditText.
        editText.requestFocus();
        DeviceUtil.showSoftKeypad(editText);
        if (!TextUtils.isEmpty(defaultDirName)){
            editText.setText(defaultDirName);
            // Selecting the preset text means the first keystroke replaces it instead of appending
            // to it.
            editText.selectAll();
        }
        TextView tv_deny = findViewById(R.id.tv_deny);
        TextView tv_affirm = findViewById(R.id.tv_affirm);
        tv_deny.setOnClickListener(this);
        tv_affirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_deny) {
            dismiss();
            // The keypad is hidden after dismiss, using editText as the target view.
            DeviceUtil.hindSoftKeyPad(editText);
        }
        if (view.getId() == R.id.tv_affirm) {
            // callBack must be non-null. The text is passed on unchecked, so it may be empty.
            callBack.action(editText.getText().toString());
        }
    }
}
