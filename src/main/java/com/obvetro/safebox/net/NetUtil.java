/*
 * Sends the app's requests for sign-in, account, sales packages, orders, logout, feedback and file
 * upload to one HTTP API, using the doGet and doPostByHttpConn methods it inherits. Most methods
 * build a JSON body, send it, check the reply with commonResolve or by hand, and turn any failure
 * into an MSGException. Sign-in, user lookup and phone change store the returned user through
 * UserManager, and getSell writes the package list to a file. getToken caches short-lived cloud
 * storage credentials in SPUtils, which uploadFile then reads, so getToken should run before
 * uploadFile.
 */
package com.obvetro.safebox.net;

import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.obvetro.safebox.client.MyApplication;
import com.obvetro.safebox.client.O;
import com.obvetro.safebox.manager.UserManager;
import com.obvetro.safebox.obj.RegisterInfo;
import com.obvetro.safebox.obj.SellPackage;
import com.obvetro.safebox.obj.User;
import com.obvetro.safebox.utils.FileUtil;
import com.obvetro.safebox.utils.SPUtils;
import com.obvetro.safebox.utils.Slog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetUtil extends Net {
	/**
	 * 服务器请求根地址
	 **/
	public static final String IF_PRE = "https://api.safebox.example/api/";

	private static NetUtil instance;



	private NetUtil() {
	}

	/**
	 * 单例获取类
	 **/
	public static NetUtil get() {
		// The null check and the creation happen inside one lock, so threads calling at the same
		// time all get the same lazily created instance.
		synchronized (NetUtil.class) {
			if (instance == null) {
				synchronized (NetUtil.class) {
					instance = new NetUtil();
				}
			}
		}
		return instance;
	}

	/**
	 * 请求验证码：每次都请求验证码
	 */
	public String requestVerifyCodeForResult(String countryCode, String telNum)
			throws MSGException {
		Slog.i("【http】请求验证码start");
		try {
			// For example, countryCode "86" and telNum "13800000000" give IF_PRE +
			// "verify-sms-codes/get/86/13800000000/ALBUM".
			String url = String.format(IF_PRE + "verify-sms-codes/get/%s/%s/"
					+ "ALBUM", countryCode, telNum);
			Slog.i("【http】请求验证码start:url = " + url);
			String result = doGet(url, "utf-8");
			Slog.i("【http】请求验证码result = " + result);
			JSONObject jsonObject = commonResolve(result);
			// The "obj" field holds JSON as a string, so it is parsed a second time to read
			// "code". If either key is missing, the exception becomes an MSGException below.
			return new JSONObject(jsonObject.getString("obj"))
					.getString("code");
		} catch (Exception e) {
			e.printStackTrace();
			// An MSGException is rethrown unchanged so its message is kept. Any other exception,
			// such as a network or JSON error, is wrapped with the text from getReason.
			if (e instanceof MSGException) {
				throw (MSGException) e;
			} else {
				throw new MSGException(getReason(e, null));
			}
		}
	}

	/**
	 * 根据验证码获取用户信息：第一次：注册 非第一次：登录
	 */
	public void registerOrLogin(String verifyCode, String telNum,
			RegisterInfo registerInfo) throws MSGException {
		final String url = IF_PRE + "users/loginBySMS";
		JSONObject jo = new JSONObject();
		try {
			jo.put("application", "ALBUM");
			jo.put("code", verifyCode);
			// The country code is joined to the number with a leading plus, e.g. "86" and
			// "13800000000" give "+8613800000000". It is also sent on its own as countryCode.
			jo.put("phoneNumber", "+" + registerInfo.getCountryCode()
					+ telNum);
			jo.put("clientVersion", registerInfo.getClientVersion());
			jo.put("countryCode", registerInfo.getCountryCode());
			jo.put("deviceModel", registerInfo.getDeviceModel());
			jo.put("deviceToken", registerInfo.getDeviceToken());
			jo.put("lastDeviceId", registerInfo.getLastDeviceId());
			jo.put("loginChannel", registerInfo.getLoginChannel());
			jo.put("language", registerInfo.getLanguage());
			jo.put("loginSubChannel",
					registerInfo.getLoginSubChannel());
			jo.put("osVersion", registerInfo.getOsVersion());
			jo.put("regChannel", registerInfo.getRegChannel());
			jo.put("regSubChannel", registerInfo.getRegSubChannel());
			jo.put("registerUuid", registerInfo.getRegisterUuid());
			jo.put("abCfg", registerInfo.getAbCfg());

			String parms = jo.toString();
			Slog.i("【http】注册或登录start：" + parms);
			String result = doPostByHttpConn(url, jo.toString(), null,
					"utf-8");
			Slog.i("【http】注册或登录result = " + result);

			// optJSONObject returns null when "obj" is missing or is not an object, and that case
			// is reported as "no obj".
			JSONObject jo_obj = commonResolve(result).optJSONObject("obj");
			if (jo_obj == null) {
				throw new MSGException("no obj");
			}
			User user = O.gson.fromJson(jo_obj.toString(), User.class);
			// A user without an id counts as a failure, so UserManager.saveUser is only reached
			// with a user that has an id.
			if (user == null || TextUtils.isEmpty(user.getId())) {
				throw new MSGException("no obj");
			}
			UserManager.saveUser(user);
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof MSGException) {
				throw (MSGException) e;
			} else {
				throw new MSGException(getReason(e, null));
			}
		}
	}

	/**
	 * 根据用户id查询用户信息
	 */
	public void getAccountByUserId(String userId) throws Exception {
		Slog.i("【http】通过ID获取用户信息start userId = " + userId);
		final String url = IF_PRE + "users/loginUser";

		JSONObject jo = new JSONObject();
		jo.put("id", userId);
		String result = doPostByHttpConn(url, jo.toString(), null,
				"utf-8");
		Slog.i("【http】通过ID获取用户信息 result = " + result);

		// Here the whole reply body, not an "obj" field, is mapped to User, and commonResolve is
		// not called. Exceptions reach the caller unwrapped.
		User user = O.gson.fromJson(result, User.class);
		if (user == null || TextUtils.isEmpty(user.getId())) {
			throw new MSGException("no obj");
		}
		UserManager.saveUser(user);
	}

	/**
	 * 更换手机号
	 */
	public User updatePhoneNumber(String phoneNum) throws MSGException {
		User user = UserManager.getUser();
		try {
			final String url = IF_PRE + "users/createAndUpd";
			JSONObject jo = new JSONObject();
			jo.put("id", user.getId());
			jo.put("phoneNumber", phoneNum);
			Slog.e("【http】更换手机号start parms = " + jo.toString());
			String result = doPostByHttpConn(url, jo.toString(), null,
					"utf-8");
			Slog.e("【http】更换手机号 result = " + result);
			// As in getAccountByUserId, an answer without a user id is a failure and saves nothing.
			User newUser = O.gson.fromJson(result, User.class);
			if (newUser == null || TextUtils.isEmpty(newUser.getId())) {
				throw new MSGException("no obj");
			}
			UserManager.saveUser(newUser);
			return newUser;
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof MSGException) {
				throw (MSGException) e;
			} else {
				throw new MSGException(getReason(e, null));
			}
		}
	}

	/**
	 * 查询所有套餐信息，并存储
	 */
	public List<SellPackage> getSell(String id) throws MSGException {
		try {
			List<SellPackage> datas = new ArrayList<SellPackage>();
			Slog.e("【http】 获取所有销售套餐");
			String sell = doGet(IF_PRE + "sell-package-renews/list/getSellNormal/" + id,
					"utf-8");
			Slog.i("【http】 获取所有销售套餐 result = " + sell);
			// The object returned by commonResolve is not used; the raw reply is parsed again on
			// the next line to read the "obj" array.
			commonResolve(sell);
			JSONArray ja_sell = new JSONObject(sell).optJSONArray("obj");
			for (int i = 0; i < ja_sell.length(); i++) {
				JSONObject jo_sell = ja_sell.optJSONObject(i);
				SellPackage sellPackage = new SellPackage();
				sellPackage.resolve(jo_sell.toString());
				datas.add(sellPackage);
			}
			// An empty package list is a failure, so the cache file is written only when at least
			// one package was parsed.
			if (datas.size() <= 0) {
				throw new MSGException("no sellpackage");
			}
			// The raw array text, not the parsed objects, is stored under the name "SELLPACKAGE".
			FileUtil.save2File(ja_sell.toString(), "SELLPACKAGE");
			return datas;
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof MSGException) {
				throw (MSGException) e;
			} else {
				throw new MSGException(getReason(e, null));
			}
		}
	}

	/**
	 * 创建订单，返回对应支付渠道的订单参数
	 */
	public String pay(String channel, long sellPackageId, String orderFrom) throws MSGException {
		JSONObject jo = new JSONObject();
		try {
			final String url = IF_PRE + "orders/pay";
			jo.put("application", "ALBUM");
			jo.put("userId", UserManager.getUserId());
			jo.put("sellPackageId", sellPackageId);
			jo.put("channel", channel);
			// orderFrom is left out of the body when it is null or empty.
			if (!TextUtils.isEmpty(orderFrom)) {
				jo.put("orderFrom", orderFrom);
			}
			Slog.i("【http】 创建订单start parms = " + jo.toString());
			String result = doPostByHttpConn(url, jo.toString(), null,
					"utf-8");
			Slog.i("【http】 创建订单 result = " + result);
			JSONObject jo_result = commonResolve(result);
			// The reply field has the same name as the channel, e.g. channel "X" reads field "X".
			// optString returns an empty string when that field is absent.
			String orderParam = jo_result.optString(channel);
			return orderParam;
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof MSGException) {
				throw (MSGException) e;
			} else {
				throw new MSGException(getReason(e, null));
			}
		}
	}

	/**
	 * 注销登录
	 */
	public boolean unregiser(User user) {
		// Stays false unless a reply is parsed with resultCode 0. A reply without resultCode also
		// counts as success, because optInt returns 0.
		boolean logoutSuccess = false;
		String userId = user.getId();
		String register_uuid = user.getRegisterUuid();
		String url = IF_PRE + "users/logout/" + userId + "/" + register_uuid;
		Slog.i("【http】注销用户start=");
		// The logout request has no body; the user id and register UUID are carried in the path.
		String result = doPostByHttpConn(url, null, null, "utf-8");
		Slog.i("【http】注销用户result=" + result);
		try {
			JSONObject resultJO = new JSONObject(result);
			int resultCode = resultJO.optInt("resultCode");
			if (resultCode == 0) {
				logoutSuccess = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return logoutSuccess;
	}

	/**
	 * 客户反馈
	 */
	public String commitFeedback(String content, String imgUrl, User user)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("content", content);
		jo.put("imgUrl", imgUrl);
		JSONObject jo_user = new JSONObject();
		// The id is sent as a JSON number, so a non-numeric id throws NumberFormatException to the
		// caller.
		jo_user.put("id", Integer.valueOf(user.getId()));
		jo.put("user", jo_user);
		Slog.i("【http】用户反馈params=" + jo.toString());
		String result = doPostByHttpConn(IF_PRE + "user-feedbacks",
				jo.toString(), null, "utf-8");
		Slog.i("【http】用户反馈result = " + result);

		JSONObject resultJO = new JSONObject(result);

		// Success is judged by the reply having both an "id" and a "user" key. The raw reply text
		// is returned as is.
		if (!resultJO.has("id") || !resultJO.has("user")) {
			throw new MSGException("反馈失败");
		}
		return result;
	}

	/**
	 * 上传文件到阿里云 OSS，返回文件地址
	 *
	 */
	public String uploadFile(File file) throws MSGException {
		// 上传文件
		// 等待异步上传完成
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		// Shared between the upload callbacks and the waiting thread. The "succeed" key is set
		// only by onSuccess.
		final HashMap<String, Object> result = new HashMap<String, Object>();

		// The system property safebox.oss points the upload at another endpoint (stubs/server.py)
		String endpoint = System.getProperty("safebox.oss", "oss-cn-qingdao.aliyuncs.com");
		// These credentials come from getToken. If it never ran, each falls back to an empty
		// string.
		String accessKeyId = (String) SPUtils.get("KEY_STR_ACCESS_KEY_ID", "");
		String accessKeySecret = (String) SPUtils.get("KEY_STR_ACCESS_KEY_SECRET", "");
		String securityToken = (String) SPUtils.get("KEY_STR_SECURITY_TOKEN", "");

		// 文件名用uuid
		UUID uuid = UUID.randomUUID();
		String uu = uuid.toString();
		// The object key is a random UUID under a fixed folder and always ends in ".jpg", whatever
		// the file's type.
		final String fileName = "retouch/PICSTORE/" + uu + ".jpg";

		PutObjectRequest put = new PutObjectRequest("socialgram", fileName, file.getAbsolutePath());
		put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
			@Override
			public void onProgress(final PutObjectRequest request, final long currentSize, final long totalSize) {
				// Stores the total byte count on each progress report.
				result.put("fileSize", totalSize);
			}
		});

		OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(
				accessKeyId, accessKeySecret, securityToken);

		// A new client is built on every call, using the credentials read above.
		OSS oss = new OSSClient(MyApplication.get(), endpoint, credentialProvider, null);
		oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
			@Override
			public void onSuccess(PutObjectRequest request, PutObjectResult putObjectResult) {
				Slog.i("UploadSuccess");
				Slog.i(putObjectResult.getETag());
				Slog.i(putObjectResult.getRequestId());
				result.put("succeed", true);
				// Counting down on both success and failure lets await return as soon as the
				// upload ends.
				countDownLatch.countDown();
			}

			@Override
			public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
				// 请求异常
				if (clientExcepion != null) {
					// 本地异常如网络异常等
					clientExcepion.printStackTrace();

					Slog.e("clientExcepion:" + clientExcepion);
				}
				if (serviceException != null) {
					// 服务异常
					Slog.e("serviceException:" + serviceException);

				}

				// Logs the stored credential expiry next to the failure.
				String expiration = (String)SPUtils.get("KEY_STR_EXPIRATION", "");
				Slog.e(expiration);
				countDownLatch.countDown();
			}
		});
		// 等待上传结束
		try {
			// Waits at most 120 seconds. After a timeout or interruption, "succeed" is missing and
			// the check below throws.
			countDownLatch.await(120, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (!result.containsKey("succeed")) {
			throw new MSGException("上传失败");
		}

		// The returned address is built from the generated key, not from anything in the upload
		// result.
		String uploadUrl = "http://res.safebox.example/" + fileName;
		return uploadUrl;
	}

	public void getToken() throws MSGException {
		try{

			String expiration = (String) SPUtils.get("KEY_STR_EXPIRATION", "");
			// Cached credentials are reused while more than 60 seconds remain before expiry. For
			// example, an expiry of 10:00:00 GMT is valid until 09:59:00 GMT.
			if(!TextUtils.isEmpty(expiration)){
				// The trailing Z is a literal, so the time zone is set to GMT on the next line to
				// read the time correctly.
				SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				try {
					dt.setTimeZone(TimeZone.getTimeZone("GMT"));
					Date expirationDate = dt.parse(expiration);
					Date curDate = new Date();
					boolean valid = (curDate.getTime() < expirationDate.getTime() - 60 * 1000);
					Slog.e("curDate:" + curDate.getTime() + ",expirationDate:" + expirationDate.getTime() + ",valid:" + valid);
					// Returning here skips the network fetch entirely.
					if(valid) return;
				} catch (ParseException e) {

				}
			}

			// When nothing is cached, the cache is stale, or the date can't be parsed, fresh
			// credentials are fetched.
			String result = doGet(IF_PRE + "sys-params/cloudUploadToken", "utf-8");
			JSONObject jo = new JSONObject(result);
			String accessKeyId = jo.optString("accessKeyId");
			String accessKeySecret = jo.optString("accessKeySecret");
			String securityToken = jo.optString("securityToken");
			// optString gives an empty string for any missing field, and that value is stored as
			// it is.
			expiration = jo.optString("expiration");

			// All four values are written together, so the expiry always belongs to the key,
			// secret and token stored with it.
			SPUtils.put("KEY_STR_ACCESS_KEY_ID", accessKeyId);
			SPUtils.put("KEY_STR_ACCESS_KEY_SECRET", accessKeySecret);
			SPUtils.put("KEY_STR_SECURITY_TOKEN", securityToken);
			SPUtils.put("KEY_STR_EXPIRATION", expiration);

		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof MSGException) {
				throw (MSGException) e;
			} else {
				throw new MSGException(getReason(e, null));
			}
		}
	}
}
