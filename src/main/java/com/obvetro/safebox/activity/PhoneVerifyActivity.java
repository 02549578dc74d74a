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

import b.e.a.b.BaseActivity;
import b.e.a.b.TitleBarActivity;
import b.e.a.d.TaskRunner;
import b.e.a.e.CountryCodeProvider;
import b.e.a.g.LoginChecker;
import b.e.a.h.SessionManager;
import b.e.a.i.AccountApi;
import b.e.a.i.ApiException;
import b.e.a.k.b.AgreementDialog;
import b.e.a.l.ActivityLauncher;
import b.e.a.l.DimenUtils;
import b.e.a.l.LogUtil;
import b.e.a.l.StringUtil;
import b.e.a.l.ToastUtil;

import com.obvetro.safebox.R;
import com.obvetro.safebox.obj.User;

import java.util.Locale;

/**
 * 手机号验证界面
 */
public class PhoneVerifyActivity extends TitleBarActivity implements View.OnClickListener {
    public TextView sendCodeView;
    public EditText phoneEditText, codeEditText;
    public ImageView agreementBox;
    public Handler handler;

    /**
     * These codes tell the handler which background result or timer tick each message carries.
     */
    public final int MSG_SEND_CODE_SUCCESS = 0x200;
    public final int MSG_SEND_CODE_FAILED = 0x201;
    public final int MSG_BIND_SUCCESS = 0x202;
    public final int MSG_BIND_FAILED = 0x203;
    public final int MSG_COUNTDOWN = 0x204;

    /**
     * Returns without opening the screen when LoginChecker.check fails.
     */
    public static void start(BaseActivity activity) {
        if(!LoginChecker.check(activity,1))
            return;
        ActivityLauncher.launch(activity, PhoneVerifyActivity.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initHandler();
        initViews();
    }

    @SuppressLint("HandlerLeak")
    public final void initHandler() {
        // The handler is created on the main thread in onCreate, so handleMessage runs there and
        // may touch views. Background tasks only post messages to it.
        handler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    case MSG_COUNTDOWN:
                        try {
                            // The countdown reads the remaining seconds back from the button text,
                            // e.g. "60 S" gives 60 and then shows "59 S". If parsing fails, the
                            // loop stops with the button still disabled.
                            int time = Integer.parseInt(StringUtil.extractNumber(sendCodeView.getText().toString()));
                            time = time - 1;
                            // Each tick reposts itself one second later. At zero the button is
                            // re-enabled and the loop ends.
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
                        // msg.obj is null when the bind failed because the session was gone, so
                        // the text is formatted with a null argument.
                        progressDialog.dismiss();
                        LogUtil.i(getString(R.string.updatePhoNum_error, (String) msg.obj));
                        ToastUtil.show(getString(R.string.updatePhoNum_error, (String) msg.obj));
                        break;
                    case MSG_BIND_SUCCESS:
                        progressDialog.dismiss();
                        ToastUtil.show(getString(R.string.updatePhoNum_success));
                        // Leaves the screen after a successful bind.
                        onBackPressed();
                        break;
                    case MSG_SEND_CODE_SUCCESS:
                        LogUtil.i("发送验证码成功");
                        // Disables the button and starts a 60-second countdown, one message per
                        // second.
                        sendCodeView.setEnabled(false);
                        sendCodeView.setText("60 S");
                        sendEmptyMessageDelayed(PhoneVerifyActivity.this.MSG_COUNTDOWN, 1000);
                        break;
                    case MSG_SEND_CODE_FAILED:
                        LogUtil.i("发送验证码失败 ：" + (String) msg.obj);
                        ToastUtil.show((String) msg.obj);
                        break;
                }
            }
        };
    }

    public final void initViews() {
        getTitleTextView().setText(R.string.setup_updatePhoNum);
        phoneEditText = (EditText) findViewById(R.id.et_phoneNum);
        codeEditText = (EditText) findViewById(R.id.et_code);
        sendCodeView = (TextView) findViewById(R.id.tv_sendCode);
        sendCodeView.setOnClickListener(PhoneVerifyActivity.this);
        agreementBox = (ImageView) findViewById(R.id.iv_agreementBox);
        agreementBox.setSelected(false);
        agreementBox.setOnClickListener(PhoneVerifyActivity.this);
        findViewById(R.id.tv_ok).setOnClickListener(PhoneVerifyActivity.this);
        findViewById(R.id.tv_agreement).setOnClickListener(PhoneVerifyActivity.this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.act_phoneverify;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_sendCode:
                final String phone = phoneEditText.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    ToastUtil.show(getString(R.string.customtoast_phone_number_should_not_be_null));
                    return;
                }
                // Accepts 11 characters starting with "1" but not "10". For example, "13800000000"
                // passes, while "10…" and "2…" fail.
                if (phone.length() != 11 || !phone.startsWith("1") || phone.startsWith("10")) {
                    ToastUtil.show(getString(R.string.customtoast_phone_number_wrong));
                    DimenUtils.focusEditText(phoneEditText);
                    return;
                }
                // The request runs off the main thread, and its result comes back as a handler
                // message.
                TaskRunner.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        Message message = handler.obtainMessage();
                        try {
                            String localeCountryName = Locale.getDefault().getDisplayCountry(Locale.US);
                            // The country code comes from the default locale's English country
                            // name. Unlike the bind path, a -1 result is sent unchanged.
                            AccountApi.getInstance().sendVerifyCode((CountryCodeProvider.getInstance().getCode(localeCountryName)) + "", phone);
                            message.what = MSG_SEND_CODE_SUCCESS;
                        } catch (ApiException e) {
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
                    ToastUtil.show(getString(R.string.customtoast_phone_number_should_not_be_null));
                    DimenUtils.focusEditText(phoneEditText);
                    return;
                }
                if (number.length() != 11 || !number.startsWith("1") || number.startsWith("10")) {
                    ToastUtil.show(getString(R.string.customtoast_phone_number_wrong));
                    DimenUtils.focusEditText(phoneEditText);
                    return;
                }
                final String code = codeEditText.getText().toString();
                // The code must be exactly 4 characters.
                if (TextUtils.isEmpty(code) || code.length() != 4) {
                    ToastUtil.show(getString(R.string.customtoast_input_four_code));
                    DimenUtils.focusEditText(codeEditText);
                    return;
                }
                // The agreement box must be ticked; it starts unticked in initViews.
                if (!agreementBox.isSelected()) {
                    ToastUtil.show(getString(R.string.login_agreement_hint));
                    return;
                }
                progressDialog.show(getString(R.string.progress_updatePhoneNum));
                TaskRunner.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        Message message = handler.obtainMessage();
                        try {
                            // A server failure throws ApiException, which skips the local user
                            // update.
                            AccountApi.getInstance().bindPhone(SessionManager.getToken(), code, number);
                            // The local user is updated only while a session still exists.
                            // Otherwise the bind is reported as failed with no message text.
                            if (SessionManager.isLoggedIn()) {
                                User user = SessionManager.getUser();
                                user.setPhoneNumber(number);
                                String localeCountryName = Locale.getDefault().getDisplayCountry(Locale.US);
                                int countryCode = CountryCodeProvider.getInstance().getCode(localeCountryName);
                                // Falls back to 86 when the locale's country has no known code.
                                if (countryCode == -1) {
                                    countryCode = 86;
                                }
                                user.setCountryCode(countryCode);
                                SessionManager.saveUser(user);
                                message.what = MSG_BIND_SUCCESS;
                            } else {
                                LogUtil.e("绑定handler error");
                                message.what = MSG_BIND_FAILED;
                            }
                        } catch (ApiException e) {
                            LogUtil.e("绑定MSGerror e = " + e.getMessage());
                            e.printStackTrace();
                            message.what = MSG_BIND_FAILED;
                            message.obj = e.getMessage();
                        }
                        // The result is delivered after a 1-second delay, so the progress dialog
                        // stays up at least that long after the request ends.
                        handler.sendMessageDelayed(message, 1000);
                    }
                });
                break;
            case R.id.tv_agreement:
                new AgreementDialog(this).show();
                break;
            case R.id.iv_agreementBox:
                // Each tap flips the ticked state.
                agreementBox.setSelected(!agreementBox.isSelected());
                break;
            default:
                break;
        }
    }
}
