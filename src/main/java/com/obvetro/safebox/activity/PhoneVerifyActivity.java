/*
 * Binds a new phone number to the logged-in account using an SMS code. Tapping tv_sendCode checks
 * the number, requests a code on the thread pool, and stores the number and the returned code in
 * sentPhone and sentCode. Tapping tv_ok checks the number, a four-character code and the agreement
 * box, then on the pool compares them with those stored values before calling updatePhoneNumber
 * and saving the local User. Worker threads touch no views: they report through the main-thread
 * handler, which runs a 60-second countdown on the send button, shows toasts and closes the screen
 * after a successful bind.
 */
package com.obvetro.safebox.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.C;
import com.obvetro.safebox.client.ThreadPoolOperator;
import com.obvetro.safebox.db.DbCountryCodeOperator;
import com.obvetro.safebox.logic.AuthorityLogic;
import com.obvetro.safebox.manager.UserManager;
import com.obvetro.safebox.net.MSGException;
import com.obvetro.safebox.net.NetUtil;
import com.obvetro.safebox.obj.User;
import com.obvetro.safebox.utils.API;
import com.obvetro.safebox.utils.DeviceUtil;
import com.obvetro.safebox.utils.Slog;
import com.obvetro.safebox.utils.StrTool;
import com.obvetro.safebox.utils.ToastUtils;

import java.util.Locale;

/**
 * 手机号验证界面
 */
public class PhoneVerifyActivity extends BaseTopBarActivity implements View.OnClickListener {
    public TextView sendCodeView;
    public EditText phoneEditText, codeEditText;
    public ImageView agreementBox;
    // The number the last code was sent to, and the code the server sent.
    public volatile String sentPhone, sentCode;
    /**
     * Created in initHandler before initViews wires the click listeners, so every worker that
     * posts to it finds it set.
     */
    public Handler handler;

    /**
     * Message codes switched on in handleMessage; each worker sets exactly one of them as
     * message.what.
     */
    public final int MSG_SEND_CODE_SUCCESS = 0x200;
    public final int MSG_SEND_CODE_FAILED = 0x201;
    public final int MSG_BIND_SUCCESS = 0x202;
    public final int MSG_BIND_FAILED = 0x203;
    public final int MSG_COUNTDOWN = 0x204;

    /**
     * Returns without opening the screen when AuthorityLogic.interceptLogin fails.
     */
    public static void start(BaseActivity activity) {
        if(!AuthorityLogic.interceptLogin(activity, AuthorityLogic.TYPE_START))
            return;
        API.startActivity(activity, PhoneVerifyActivity.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initHandler();
        initViews();
    }

    @SuppressLint("HandlerLeak")
    public final void initHandler() {
        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so handleMessage may update views directly.
        handler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    case MSG_COUNTDOWN:
                        try {
                            // The countdown keeps no counter of its own: it reads the seconds back
                            // from the button text. For example "60 S" gives 60, so it shows "59
                            // S" and reschedules itself one second later. When the value reaches 0
                            // the button is re-enabled with its original label. A text without
                            // digits makes the parse throw, which is caught and ends the
                            // countdown.
                            int time = Integer.parseInt(StrTool.removeNonNum(sendCodeView.getText().toString()));
                            time = time - 1;
                            if (time > 0) {
                                sendCodeView.setText(time + " S");
                                sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
                            } else {
                                sendCodeView.setEnabled(true);
                                sendCodeView.setText(R.string.text_send_code);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case MSG_BIND_FAILED:
                        // On the not-logged-in path obj is never set, so the format argument is
                        // null.
                        Slog.i(getString(R.string.updatePhoNum_error, (String) msg.obj));
                        ToastUtils.showToast(getString(R.string.updatePhoNum_error, (String) msg.obj));
                        break;
                    case MSG_BIND_SUCCESS:
                        ToastUtils.showToast(getString(R.string.updatePhoNum_success));
                        // A successful bind leaves the screen as if Back were pressed.
                        onBackPressed();
                        break;
                    case MSG_SEND_CODE_SUCCESS:
                        Slog.i("发送验证码成功");
                        sendCodeView.setEnabled(false);
                        // This text seeds the countdown, keeping the button disabled for about 60
                        // one-second ticks.
                        sendCodeView.setText("60 S");
                        sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
                        break;
                    case MSG_SEND_CODE_FAILED:
                        Slog.i("发送验证码失败 ：" + msg.obj);
                        ToastUtils.showToast((String) msg.obj);
                        // Re-enabled so the user can ask for a code again; obj holds the exception
                        // message.
                        sendCodeView.setEnabled(true);
                        break;
                }
            }
        };
    }

    public final void initViews() {
        getTv_topCenter().setText(R.string.setup_updatePhoNum);
        phoneEditText = findViewById(R.id.et_phoneNum);
        codeEditText = findViewById(R.id.et_code);
        sendCodeView = findViewById(R.id.tv_sendCode);
        sendCodeView.setOnClickListener(PhoneVerifyActivity.this);
        agreementBox = findViewById(R.id.iv_agreementBox);
        // The agreement box always starts unchecked; its selected state is what tv_ok checks.
        agreementBox.setSelected(false);
        agreementBox.setOnClickListener(PhoneVerifyActivity.this);
        findViewById(R.id.tv_ok).setOnClickListener(PhoneVerifyActivity.this);
        findViewById(R.id.tv_agreement).setOnClickListener(PhoneVerifyActivity.this);
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.act_phoneverify;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_sendCode:
                final String phone = phoneEditText.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    ToastUtils.showToast(getString(R.string.customtoast_phone_number_should_not_be_null));
                    return;
                }
                // Only length and prefix are checked: exactly 11 characters, starting with 1 but
                // not with 10. So "13800000000" passes, while "10800000000" and a 10-character
                // number fail.
                if (phone.length() != 11 || !phone.startsWith("1") || phone.startsWith("10")) {
                    ToastUtils.showToast(getString(R.string.customtoast_phone_number_wrong));
                    DeviceUtil.showSoftKeypad(phoneEditText);
                    return;
                }
                // The request runs off the main thread, and its result comes back as a handler
                // message. The button stays disabled until then.
                sendCodeView.setEnabled(false);
                ThreadPoolOperator.get().excute(new Runnable() {
                    @Override
                    public void run() {
                        // The message is obtained from the handler, so it already targets it; it
                        // is sent whether the request succeeds or fails.
                        Message message = handler.obtainMessage();
                        try {
                            String localeCountryName = Locale.getDefault().getDisplayCountry(Locale.US);
                            // The country code comes from the default locale's English country
                            // name. As in the bind path, a -1 result falls back to 86.
                            int countryCode = DbCountryCodeOperator.get().getCountryCode(localeCountryName);
                            if (countryCode == -1) {
                                countryCode = 86;
                            }
                            // A failing request throws MSGException before either field changes,
                            // so sentCode and sentPhone still describe the previous successful
                            // request.
                            sentCode = NetUtil.get().requestVerifyCodeForResult(countryCode + "", phone);
                            sentPhone = phone;
                            message.what = MSG_SEND_CODE_SUCCESS;
                        } catch (MSGException e) {
                            e.printStackTrace();
                            message.what = MSG_SEND_CODE_FAILED;
                            message.obj = e.getMessage();
                        }
                        handler.sendMessage(message);
                    }
                });
                break;
            case R.id.tv_ok:
                final String number = phoneEditText.getText().toString();
                if (TextUtils.isEmpty(number)) {
                    ToastUtils.showToast(getString(R.string.customtoast_phone_number_should_not_be_null));
                    DeviceUtil.showSoftKeypad(phoneEditText);
                    return;
                }
                // The same number rules as the send path are checked again, because the field may
                // have changed since the code was sent.
                if (number.length() != 11 || !number.startsWith("1") || number.startsWith("10")) {
                    ToastUtils.showToast(getString(R.string.customtoast_phone_number_wrong));
                    DeviceUtil.showSoftKeypad(phoneEditText);
                    return;
                }
                final String code = codeEditText.getText().toString();
                // An empty field fails here as well as any code that is not exactly four
                // characters long.
                if (TextUtils.isEmpty(code) || code.length() != 4) {
                    ToastUtils.showToast(getString(R.string.customtoast_input_four_code));
                    DeviceUtil.showSoftKeypad(codeEditText);
                    return;
                }
                // The agreement box is required only here, not before sending a code.
                if (!agreementBox.isSelected()) {
                    ToastUtils.showToast(getString(R.string.login_agreement_hint));
                    return;
                }
                ThreadPoolOperator.get().excute(new Runnable() {
                    @Override
                    public void run() {
                        Message message = handler.obtainMessage();
                        try {
                            // updatePhoneNumber takes no code, so a code that is not the one sent to
                            // this number throws MSGException here, which skips the update.
                            if (!number.equals(sentPhone) || !code.equals(sentCode)) {
                                throw new MSGException(getString(R.string.verify_code_wrong));
                            }
                            NetUtil.get().updatePhoneNumber(number);
                            // If nobody is logged in after the server update, the local user is
                            // not saved and the failure message carries no text.
                            if (UserManager.isLogin()) {
                                User user = UserManager.getUser();
                                user.setPhoneNumber(number);
                                // The country code is looked up again from the current locale
                                // rather than reused from the send step, with the same fallback to
                                // 86.
                                String localeCountryName = Locale.getDefault().getDisplayCountry(Locale.US);
                                int countryCode = DbCountryCodeOperator.get().getCountryCode(localeCountryName);
                                if (countryCode == -1) {
                                    countryCode = 86;
                                }
                                user.setCountryCode(countryCode);
                                UserManager.saveUser(user);
                                message.what = MSG_BIND_SUCCESS;
                            } else {
                                Slog.e("绑定handler error");
                                message.what = MSG_BIND_FAILED;
                            }
                        } catch (MSGException e) {
                            Slog.e("绑定MSGerror e = " + e.getMessage());
                            e.printStackTrace();
                            message.what = MSG_BIND_FAILED;
                            message.obj = e.getMessage();
                        }
                        // The result is delivered after a 1-second delay.
                        handler.sendMessageDelayed(message, 1000);
                    }
                });
                break;
            case R.id.tv_agreement:
                // Opens the agreement page inside this app through SimpleWebviewActivity.
                SimpleWebviewActivity.start(this, C.AGREEMENT_URL, getString(R.string.agreement));
                break;
            case R.id.iv_agreementBox:
                // Toggles the selected state that stands in for the checkbox's checked state.
                agreementBox.setSelected(!agreementBox.isSelected());
                break;
            default:
                break;
        }
    }
}
