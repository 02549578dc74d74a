/*
 * Phone-number login screen that signs the user in with a verification code sent by SMS. Both
 * buttons check the number on the main thread, then run the network call on the thread pool and
 * post a message with the outcome to the Handler, which is the only place those outcomes change
 * the UI. A sent code starts a 60-second countdown on the send button, and its remaining seconds
 * are stored only in the button's text. Login also needs a 4-character code and the ticked
 * agreement box, and it sends the device data built by getRegisterInfo.
 */
package com.obvetro.safebox.activity;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetro.safebox.R;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.client.Path;
import com.obvetro.safebox.client.ThreadPoolOperator;
import com.obvetro.safebox.db.DbCountryCodeOperator;
import com.obvetro.safebox.manager.PermissionMamager;
import com.obvetro.safebox.manager.UserManager;
import com.obvetro.safebox.net.MSGException;
import com.obvetro.safebox.net.NetUtil;
import com.obvetro.safebox.obj.RegisterInfo;
import com.obvetro.safebox.utils.API;
import com.obvetro.safebox.utils.DeviceUtil;
import com.obvetro.safebox.utils.Slog;
import com.obvetro.safebox.utils.StrTool;
import com.obvetro.safebox.utils.ToastUtils;

import java.util.Locale;
import java.util.UUID;

public class LoginActivity extends BaseTopBarActivity implements View.OnClickListener{
	private EditText et_phoneNum,et_code;
	private TextView tv_sendCode;
	private Handler handler;
	private ImageView iv_agreementBox;
	
	/**
	 * Message codes that the worker runnables post to the handler; handleMessage routes on them,
	 * so each value must be distinct.
	 */
	private final int WHAT_SENDCODE_SUC = 0x200,WHAT_SENDCODE_ERROR = 0x201,
					  WHAT_LOGIN_SUC = 0x202,WHAT_LOGIN_ERROR = 0x203,
					  WHAT_COUNT_DOWN = 0x204;
	
	
	@Override
	public int getContentLayoutId() {
		return R.layout.act_login;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initHandler();
		
		initView();
	}
	
	private void initHandler(){
		// The no-argument Handler constructor binds to the looper of the creating thread, which is
		// the main thread because this runs from onCreate, so handleMessage may touch views while
		// the network calls run elsewhere.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case WHAT_SENDCODE_SUC:
					Slog.i("发送验证码成功");
					// Keeps the button disabled for the countdown; "60 S" is both the label and
					// the countdown's starting value.
					tv_sendCode.setEnabled(false);
					tv_sendCode.setText("60 S");
					this.sendEmptyMessageDelayed(WHAT_COUNT_DOWN, 1000);
					break;
				case WHAT_SENDCODE_ERROR:
					Slog.i("发送验证码失败 ："+msg.obj);
					ToastUtils.showToast((String)msg.obj);
					// onClick disabled the button before the request, so a failed send must turn
					// it back on.
					tv_sendCode.setEnabled(true);
					break;
				case WHAT_LOGIN_SUC:
					Slog.i("登录成功");
					if(PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
						Path.initPath();
					}
					onBackPressed();
					break;
				case WHAT_LOGIN_ERROR:
					Slog.i(getString(R.string.login_error, msg.obj));
					ToastUtils.showToast(getString(R.string.login_error, msg.obj));
					break;
				// Each tick reads the seconds back from the label: "60 S" gives 60, which is
				// decremented and shown as "59 S"; when "1 S" is decremented to 0 the original
				// text returns and the button is enabled again. If parsing throws, the exception
				// is only printed and no further tick is scheduled.
				case WHAT_COUNT_DOWN:
					try{
						String code = tv_sendCode.getText().toString();
						code = StrTool.removeNonNum(code);
						int time = Integer.parseInt(code);
						if(--time > 0){
							tv_sendCode.setText(time+" S");
							this.sendEmptyMessageDelayed(WHAT_COUNT_DOWN, 1000);
						}else{
							tv_sendCode.setEnabled(true);
							tv_sendCode.setText(R.string.text_send_code);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					break;
				}
			}
		};
	}
	
	private void initView(){
		TextView tv_welcomeHint = findViewById(R.id.tv_welcomeHint);
		tv_welcomeHint.setText(getString(R.string.login_welcome,getString(R.string.app_name)));
		et_phoneNum = findViewById(R.id.et_phoneNum);
		et_code = findViewById(R.id.et_code);
		tv_sendCode = findViewById(R.id.tv_sendCode);
		tv_sendCode.setOnClickListener(this);
		iv_agreementBox = findViewById(R.id.iv_agreementBox);
		// The view's selected state serves as the agreement checkbox value that onClick reads
		// before login.
		iv_agreementBox.setSelected(false);
		iv_agreementBox.setOnClickListener(this);
		findViewById(R.id.tv_login).setOnClickListener(this);
		findViewById(R.id.tv_loginByOwn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_agreementBox:
			iv_agreementBox.setSelected(!iv_agreementBox.isSelected());
			break;
		case R.id.tv_login:
			final String telNum = et_phoneNum.getText().toString();
			if(TextUtils.isEmpty(telNum)){
				ToastUtils.showToast(getString(R.string.customtoast_phone_number_should_not_be_null));
				DeviceUtil.showSoftKeypad(et_phoneNum);
				return;
			}
			// A number passes only if it has exactly 11 characters, starts with "1" and does not
			// start with "10"; for example "13912345678" passes, while "10912345678" and any
			// 10-character number fail.
			if(telNum.length()!=11 || !telNum.startsWith("1") || telNum.startsWith("10")){
				ToastUtils.showToast(getString(R.string.customtoast_phone_number_wrong));
				DeviceUtil.showSoftKeypad(et_phoneNum);
				return;
			}
			final String vcode = et_code.getText().toString();
			if(TextUtils.isEmpty(vcode) || vcode.length() != 4){
				ToastUtils.showToast(getString(R.string.customtoast_input_four_code));
				DeviceUtil.showSoftKeypad(et_code);
				return;
			}
			if(!iv_agreementBox.isSelected()){
				ToastUtils.showToast(getString(R.string.login_agreement_hint));
				return;
			}
			
			// Each path through the runnable sends a message; on an exception its text goes into
			// obj for the error toast.
			ThreadPoolOperator.get().excute(new Runnable(){

				@Override
				public void run() {
					Message msg = handler.obtainMessage();
					try {
						NetUtil.get().registerOrLogin(vcode, telNum, getRegisterInfo());
						// Finishing without an exception is not enough; success is judged by
						// UserManager.isLogin() afterwards, and in the failure case obj is left
						// unset.
						if(UserManager.isLogin()){
							msg.what =WHAT_LOGIN_SUC;
						}else{
							msg.what =WHAT_LOGIN_ERROR;
						}
					} catch (MSGException e) {
						e.printStackTrace();
						msg.what = WHAT_LOGIN_ERROR;
						msg.obj = e.getMessage();
					}
					handler.sendMessage(msg);
				}});
			
			break;
		case R.id.tv_sendCode:
			final String telephoneNum = et_phoneNum.getText().toString();
			if(TextUtils.isEmpty(telephoneNum)){
				ToastUtils.showToast(getString(R.string.customtoast_phone_number_should_not_be_null));
					return;
			}
			if(telephoneNum.length()!=11 || !telephoneNum.startsWith("1") || telephoneNum.startsWith("10")){
				ToastUtils.showToast(getString(R.string.customtoast_phone_number_wrong));
				DeviceUtil.showSoftKeypad(et_phoneNum);
				return;
			}
			
			// Disabled before the request so repeated taps can't send again; the error case or the
			// end of the countdown enables it again.
			tv_sendCode.setEnabled(false);
            ThreadPoolOperator.get().excute(new Runnable(){
				@Override
				public void run() {
					Message msg = handler.obtainMessage();
					try {
						// The country is looked up by its English display name; -1 means no match,
						// and 86 is used instead.
						Locale locale = Locale.getDefault();
						String countryName = locale.getDisplayCountry(Locale.US);
						int code = DbCountryCodeOperator.get().getCountryCode(countryName);
						if(code == -1){
							code = 86;
						}
						NetUtil.get().requestVerifyCodeForResult(code+"", telephoneNum);
						msg.what = WHAT_SENDCODE_SUC;
					} catch (MSGException e) {
						e.printStackTrace();
						msg.what = WHAT_SENDCODE_ERROR;
						msg.obj = e.getMessage();
					}
					handler.sendMessage(msg);
				}});
			break;
		}
	}
	
	/**
	 * @return the RegisterInfo object containing register/login related info
	 */
	public RegisterInfo getRegisterInfo(){
		// Builds a new object on each call, so every login attempt gets a freshly generated
		// registerUuid. It is called from the login runnable, so its database lookup runs on the
		// pool thread. The country code uses the same locale lookup and fallback to 86 as the
		// send-code branch.
		RegisterInfo registerInfo = new RegisterInfo();
		registerInfo.setClientVersion(API.getVersionName());
		
		Locale locale = Locale.getDefault();
		String countryName = locale.getDisplayCountry(Locale.US);
		int code = DbCountryCodeOperator.get().getCountryCode(countryName);
		if(code == -1){
			code = 86;
		}
		registerInfo.setCountryCode(code);
		registerInfo.setDeviceModel(Build.MODEL);
		registerInfo.setDeviceToken("");
		registerInfo.setLastDeviceId(DeviceUtil.getLastDeviceId());
		registerInfo.setLoginChannel("ANDROID");
		registerInfo.setLanguage(API.getSysLocale());
		registerInfo.setLoginSubChannel(MyApplication.get().getChannel());
		registerInfo.setOsVersion(Build.VERSION.RELEASE);
		registerInfo.setRegChannel("ANDROID");
		registerInfo.setRegSubChannel(MyApplication.get().getChannel());
		registerInfo.setRegisterUuid(UUID.randomUUID().toString());
		registerInfo.setAbCfg("0");
		
		return registerInfo;
	}
	
	/**
	 * Entry point other screens use to open this login screen.
	 */
	public static void startLogin(BaseActivity act){
		API.startActivity(act, LoginActivity.class);
	}
	
}
