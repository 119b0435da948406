/*
 * Stand-in for the Tencent QQ SDK (com.tencent.tauth), a sign-in and share service that can't be
 * had here. A share hands the request to the QQ app (package com.tencent.mobileqq) with
 * startActivityForResult; the app's answer comes back through the caller's onActivityResult, which
 * forwards it here: RESULT_OK completes the share, RESULT_CANCELED cancels it, and an "error"
 * extra fails it. With no QQ app installed the share fails at once.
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
	public static final int REQUEST_SHARE = 10103;

	private final String appId;
	private IUiListener pendingListener;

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

	private void share(Activity activity, String action, Bundle params, IUiListener listener) {
		Intent intent = new Intent(action);
		intent.setPackage(QQ_PACKAGE);
		intent.putExtra("appid", appId);
		intent.putExtras(params);
		if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
			listener.onError(new UiError(-6, "QQ未安装", null));
			return;
		}
		pendingListener = listener;
		activity.startActivityForResult(intent, REQUEST_SHARE);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_SHARE || pendingListener == null) {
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
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			listener.onComplete(response);
		} else {
			listener.onCancel();
		}
	}
}
