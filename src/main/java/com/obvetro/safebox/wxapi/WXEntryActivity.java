/*
 * Receives the WeChat SDK's request and response callbacks and reports each response's outcome to
 * the rest of the app as a broadcast that only this app's receivers get. The SDK handle is created
 * in onCreate, and both onCreate and onNewIntent pass the incoming intent to handleIntent, which
 * calls back onReq or onResp on this activity. onResp turns the SDK error code into a reason extra
 * sent under ACTION_SHARE_RES. Both callbacks finish the activity once they have run.
 */
package com.obvetro.safebox.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obvetro.safebox.R;
import com.obvetro.safebox.utils.Slog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	/**
	 * Action of the result broadcast; the class-name prefix keeps it apart from other apps'
	 * actions.
	 */
	public static final String ACTION_SHARE_RES = WXEntryActivity.class.getName() + ".ACTION_SHARE_RES";

	public static final String EXTRA_STR_FAIL_REASON = "reason";

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		try {
			Intent intent = getIntent();
			api.handleIntent(intent, this);
			if (intent != null) {
				intent.getExtras();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Makes later getIntent calls return this newest intent instead of the one that first
		// started the activity.
		setIntent(intent);
		api.handleIntent(intent, this);
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				Slog.e("onNewIntent:" + extras.toString());
			}
		}
	}

	@Override
	public void onReq(BaseReq req) {
		if (req != null) {
			Slog.e("openId:" + req.openId + ", type:" + req.getType() + ", transaction:" + req.transaction);
		}
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		Slog.e("errCode:" + resp.errCode + ", type:" + resp.getType() + ", errStr:" + resp.errStr + ",openId:"
				+ resp.openId + ",transaction:" + resp.transaction);
		Intent intent = new Intent(ACTION_SHARE_RES);
		// Restricts delivery to receivers inside this app.
		intent.setPackage(getPackageName());
		String reason;
		// For example, ERR_USER_CANCEL sends the localized cancel text, while ERR_COMM,
		// ERR_SENT_FAILED and any code not listed all send "unknown".
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			reason = "";
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			reason = "deny";
			break;
		case BaseResp.ErrCode.ERR_COMM:
			reason = "unknown";
			break;
		case BaseResp.ErrCode.ERR_SENT_FAILED:
			reason = "unknown";
			break;
		case BaseResp.ErrCode.ERR_UNSUPPORT:
			reason = "unsupported";
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			reason = getString(R.string.share_cancel);
			break;
		default:
			reason = "unknown";
			break;
		}
		intent.putExtra(EXTRA_STR_FAIL_REASON, reason);
		sendBroadcast(intent);
		finish();
	}
}
