/*
 * Manages the second password from one banner. The banner shows the modify text when
 * SecondPswManager reports a password set, and the set text otherwise. Tapping it opens
 * SecondPswDialog directly when none is set. When one is set, it first opens an InputDialog whose
 * entry must match the stored password.
 */
package com.obvetro.safebox.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.CallBack;
import com.obvetro.safebox.manager.SecondPswManager;
import com.obvetro.safebox.ui.dialog.InputDialog;
import com.obvetro.safebox.ui.dialog.SecondPswDialog;
import com.obvetro.safebox.utils.ToastUtils;

/**
 * 二级密码界面
 */
public class SecondPswActivity extends BaseTopBarActivity implements View.OnClickListener {
    public TextView settingBannerView;
    /**
     * Held as a field so the verify callback, which is built before the dialog exists, can dismiss
     * it once the entered password matches.
     */
    private InputDialog verifyDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    public final void initViews() {
        getTv_topCenter().setText(R.string.func_secondpsw);
        settingBannerView = findViewById(R.id.tv_secpsw_banner_setting);
        // The label is chosen once here; after that only the first-time set callback changes it.
        if (SecondPswManager.get().isSecondPswSet()) {
            settingBannerView.setText(R.string.xiugai);
        } else {
            settingBannerView.setText(R.string.shezhi);
        }
        findViewById(R.id.ctl_secpsw_banner).setOnClickListener(this);
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.act_second_psw;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ctl_secpsw_banner:
                if (SecondPswManager.get().isSecondPswSet()) {
                    // Changing an existing password requires verifying the current one first.
                    // SecondPswDialog opens only from the verify callback.
                    verifyDialog = new InputDialog(SecondPswActivity.this, "", new CallBack<String>() {
                        @Override
                        public void action(String s) {
                            // A wrong password only shows a toast and returns, leaving the verify
                            // dialog open for another try.
                            if (!s.equals(SecondPswManager.get().getSecondPsw())) {
                                ToastUtils.showToast(getString(R.string.wrong_password));
                                return;
                            }
                            verifyDialog.dismiss();
                            new SecondPswDialog(SecondPswActivity.this, new CallBack<String>() {
                                // The change flow leaves the banner alone, since it already shows
                                // the modify label.
                                @Override
                                public void action(String psw) {
                                }
                            }).show();
                        }
                    });
                    ((EditText) verifyDialog.findViewById(R.id.editText)).setHint(R.string.secndPsw_check_hint);
                    verifyDialog.show();
                } else {
                    new SecondPswDialog(SecondPswActivity.this, new CallBack<String>() {
                        @Override
                        public void action(String psw) {
                            // After a first password is set, the banner switches to the modify
                            // label, so the next tap goes through verification.
                            settingBannerView.setText(R.string.xiugai);
                        }
                    }).show();
                }
                break;
        }

    }
}
