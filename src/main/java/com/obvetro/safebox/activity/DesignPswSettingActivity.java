/*
 * Collects a pattern drawn twice on the lock view and saves it as the disguise password once both
 * drawings match. A drawing needs at least four points. If no security question is set yet, the
 * question screen is opened first, and the password is saved only when that screen returns OK and
 * a question now exists. On success the screen returns RESULT_OK and closes.
 */
package com.obvetro.safebox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.manager.PasswordManager;
import com.obvetro.safebox.ui.gesturelock.ScreenLockView;
import com.obvetro.safebox.utils.Slog;

/**
 * 设置伪装密码
 */
public class DesignPswSettingActivity extends BaseTopBarActivity {

    @Override
    public int getContentLayoutId() {
        return R.layout.act_designpswsetting;
    }

    /**
     * Holds the first drawing. While it is empty or shorter than four, the next valid drawing is
     * taken as the first; a mismatch resets it to empty so the user starts over.
     */
    private String firstPsw = "";//第一次输入的密码
    private String password = "";
    public final int REQ_SET_QUESTION = 20;//跳转设置密保问题的请求值

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView tv_designHint = findViewById(R.id.tv_designHint);

        final ScreenLockView screenLockView = findViewById(R.id.screenLockView);
        screenLockView.setOnScreenLockListener(new ScreenLockView.OnScreenLockListener() {
            @Override
            public void getStringPassword(String psw) {
                Slog.e("getStringPassword-length = " + psw.length());
                // An empty result is ignored and leaves the hint unchanged.
                if (psw.length() < 1) {
                    return;
                }
                if (psw.length() < 4) {
                    tv_designHint.setText(R.string.designpsw_error_lessthan4);
                    screenLockView.onError();
                    return;
                } else {
                    // For example, with firstPsw empty, drawing "1234" stores it and asks for a
                    // repeat; drawing "1234" again reaches the equals branch.
                    if(TextUtils.isEmpty(firstPsw) || firstPsw.length() < 4){
                        firstPsw = psw;
                        tv_designHint.setText(R.string.designpsw_set_again);
                        return;
                    }else if(firstPsw.equals(psw)){
                        if (PasswordManager.get().isSettedQuestion()) {
                            onPswSetSuccess();
                        } else {
                            // Saving is deferred to onActivityResult, which checks the question
                            // again before saving.
                            PswQuestionActivity.start(DesignPswSettingActivity.this, PswQuestionActivity.TYPE_SETTING, REQ_SET_QUESTION);
                        }
                    }else{
                        firstPsw = "";
                        tv_designHint.setText(R.string.designpsw_error_inconformity);
                    }
                }


            }

            @Override
            public void onPressed() {
                tv_designHint.setText(R.string.designpsw_move_hint);
            }
        });

    }

    /**
     * firstPsw equals the confirmed second drawing here, so saving it saves the matched pattern.
     */
    public void onPswSetSuccess() {
        PasswordManager.get().saveDesignPsw(firstPsw);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_SET_QUESTION) {
            if (resultCode == RESULT_OK) {
                // The result code alone is not trusted: the question must really be stored before
                // the password is saved.
                if (PasswordManager.get().isSettedQuestion()) {
                    onPswSetSuccess();
                }
            }
        }
    }
}
