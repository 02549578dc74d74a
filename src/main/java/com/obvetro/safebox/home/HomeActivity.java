/*
 * Runs the home screen and its clipboard check. onCreate stores this activity in the static
 * instance, shows the act_home layout that holds HomeView and builds the main-thread handler. It
 * then starts the gravity sensor manager, which onDestroy stops, and refreshes the user. When
 * storage permission is granted, it also clears temp files on a pool thread. The handler handles
 * only WHAT_CHECK_CLIP: it reads the first clipboard item, and if that is encoded text it offers
 * to decrypt it in a popup anchored to the view in msg.obj.
 */
package com.obvetro.safebox.home;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.obvetro.safebox.R;
import com.obvetro.safebox.activity.BaseActivity;
import com.obvetro.safebox.client.Global;
import com.obvetro.safebox.client.ThreadPoolOperator;
import com.obvetro.safebox.manager.Encoder;
import com.obvetro.safebox.manager.GravitySensorManager;
import com.obvetro.safebox.manager.PermissionMamager;
import com.obvetro.safebox.manager.UserManager;
import com.obvetro.safebox.net.MSGException;
import com.obvetro.safebox.net.NetUtil;
import com.obvetro.safebox.ui.pop.DecryptHintPop;
import com.obvetro.safebox.utils.API;
import com.obvetro.safebox.utils.DeviceUtil;
import com.obvetro.safebox.utils.FileUtil;
import com.obvetro.safebox.utils.Slog;


public class HomeActivity extends BaseActivity {

	/**
	 * Whoever sends this code must put the anchor view in msg.obj, because handleMessage casts it
	 * to View for the popup.
	 */
	public static final int WHAT_CHECK_CLIP = 4096;
	//主UI线程的handler
	public static Handler handler;
	
	/**
	 * Stays null until the first onCreate; get() returns it, and HomeFragment and HomeView use it
	 * as the context for starting activities and checking login.
	 */
	public static HomeActivity instance;
	private ClipboardManager clipboardManager;
	private HomeView homeView;

	public static HomeActivity get() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		Slog.e("HomeActivity-onCreate");
		setContentView(R.layout.act_home);
		homeView = findViewById(R.id.homeView);

		// The handler is built before clipboardManager is assigned. This works because
		// handleMessage runs from the main looper only after onCreate has returned.
		initHandler();

		GravitySensorManager.get(this).start();

		clipboardManager  = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		updateInfo();

		if(PermissionMamager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			// 删除解密后留下的缓存文件
			ThreadPoolOperator.get().excute(new Runnable() {
				@Override
				public void run() {
					FileUtil.clearTempFiles();
				}
			});
		}

	}

	private void initHandler() {
		handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case WHAT_CHECK_CLIP:{
						// 判断剪贴板
						String clipText = "";
						ClipData clipData = clipboardManager.getPrimaryClip();
						if(clipData != null && clipData.getItemCount() > 0){
							ClipData.Item item = clipData.getItemAt(0);
							if (item != null) {
								// coerceToText also turns non-text items, such as URIs, into a
								// string, so those are checked too.
								CharSequence text = item.coerceToText(HomeActivity.this);
								if (text != null) {
									clipText = text.toString();
								} else {
									clipText = item.getText().toString();
								}
							}
						}
						// The three checks run in order: an empty clip short-circuits before
						// Encoder is asked, and a clip equal to Global.clipText is skipped.
						if(!TextUtils.isEmpty(clipText) && Encoder.isEncodeText(clipText) && !clipText.equals(Global.clipText)){
							// 可解密文本
							DecryptHintPop decryptHintPop = new DecryptHintPop(HomeActivity.this,clipText);
							// The clipboard is cleared right after the popup is shown, so the next
							// check reads "" and stops at the isEmpty test.
							decryptHintPop.show((View) msg.obj);
							// 清空剪贴板，避免下次弹出
							DeviceUtil.copyTextToClipboard(HomeActivity.this,"");
						}
					}
					break;
				}
			};
		};
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the start() in onCreate, so the sensor runs only while this activity exists.
		GravitySensorManager.get(this).stop();
	}

	public static void startHomeActivity(Activity context) {
		API.startActivity(context,HomeActivity.class);
	}

	/**
	 * 更新用户信息
	 */
	private void updateInfo() {
		UserManager.updateUser();
		// getSell is requested only for a logged-in user; an MSGException is printed and nothing
		// retries it.
		if (UserManager.isLogin()) {
			ThreadPoolOperator.get().excute(new Runnable() {
				@Override
				public void run() {
					try {
						NetUtil.get().getSell(UserManager.getUserId());
					} catch (MSGException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	
	
}
