/*
 * Receives WeChat Pay results from the SDK and forwards them to the app as a broadcast limited to
 * this package. onCreate creates the API handle and onNewIntent reuses it, and both pass the
 * intent to handleIntent, which calls back onResp. Only pay-command responses are broadcast,
 * carrying the raw errCode, and only these finish the activity.
 */
package com.obvetro.safebox.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Receivers compare the raw errCode with these values; the SDK's ERR_OK, ERR_COMM and
	 * ERR_USER_CANCEL are 0, -1 and -2.
	 */
	public static final int CODE_PAY_SUC = 0;
	public static final int CODE_PAY_UNKOWN_FAIL = -1;
	public static final int CODE_PAY_CANCEL = -2;

	public static final String EXTRA_INT_PAY_RESULT = "payresult";
	public static final String APP_ID_WHECHAT = "YOUR_WECHAT_APP_ID";

	public static final String ACTION_PAY_RESULT_WECHAT = WXPayEntryActivity.class.getName()
			+ ".ACTION_PAY_RESULT_WECHAT";

	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, APP_ID_WHECHAT);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent in step with the latest delivered intent.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Responses of any other type are ignored, so the activity stays open.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			Intent intent = new Intent(ACTION_PAY_RESULT_WECHAT);
			intent.setPackage(getPackageName());
			intent.putExtra(EXTRA_INT_PAY_RESULT, resp.errCode);
			sendBroadcast(intent);
			finish();
		}
	}
}
