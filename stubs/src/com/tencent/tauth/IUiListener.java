/*
 * Stand-in for the Tencent QQ SDK (com.tencent.tauth), a sign-in and share service that can't be
 * had here. The answer to a share request.
 */
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
