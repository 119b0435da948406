/*
 * Stand-in for the Tencent QQ SDK (com.tencent.tauth), a sign-in and share service that can't be
 * had here. A sign-in or a share hands the request to the QQ app (package com.tencent.mobileqq)
 * with startActivityForResult; the app's answer comes back through the caller's onActivityResult,
 * which forwards it here: RESULT_OK completes the request with a JSON object of the extras that
 * the app returned (a sign-in's openid, access_token, expires_in in seconds and nickname),
 * RESULT_CANCELED cancels it, and an "error" extra fails it. With no QQ app installed the request
 * fails at once.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	public static final String QQ_PACKAGE = "com.tencent.mobileqq";
	public static final String ACTION_SHARE_TO_QQ = "shareToQQ";
	public static final String ACTION_SHARE_TO_QZONE = "shareToQzone";
	public static final String ACTION_LOGIN = "login";
	public static final int REQUEST_SHARE = 10103;
	public static final int REQUEST_LOGIN = 11101;

	private final String appId;
	private IUiListener pendingListener;
	private int pendingRequest;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share(activity, ACTION_SHARE_TO_QQ, params, listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share(activity, ACTION_SHARE_TO_QZONE, params, listener);
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		request(activity, new Intent(ACTION_LOGIN).putExtra("scope", scope), REQUEST_LOGIN, listener);
	}

	private void share(Activity activity, String action, Bundle params, IUiListener listener) {
		request(activity, new Intent(action).putExtras(params), REQUEST_SHARE, listener);
	}

	private void request(Activity activity, Intent intent, int requestCode, IUiListener listener) {
		intent.setPackage(QQ_PACKAGE);
		intent.putExtra("appid", appId);
		if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
			listener.onError(new UiError(-6, "QQ未安装", null));
			return;
		}
		pendingListener = listener;
		pendingRequest = requestCode;
		activity.startActivityForResult(intent, requestCode);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != pendingRequest || pendingListener == null) {
			return;
		}
		IUiListener listener = pendingListener;
		pendingListener = null;
		if (data != null && data.hasExtra("error")) {
			listener.onError(new UiError(data.getIntExtra("errorCode", -1), data.getStringExtra("error"), null));
		} else if (resultCode == Activity.RESULT_OK) {
			JSONObject response = new JSONObject();
			try {
				response.put("ret", 0);
				if (data != null && data.getExtras() != null) {
					for (String key : data.getExtras().keySet()) {
						response.put(key, data.getExtras().get(key));
					}
				}
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			listener.onComplete(response);
		} else {
			listener.onCancel();
		}
	}
}
