/*
 * Extends the pass/fail outcome of CheckResult with per-app settings: five boolean flags and a
 * protectKey string, each read and written through a plain getter and setter. The constructors
 * only forward to CheckResult, so every flag starts false and protectKey starts null until a
 * setter is called.
 */
package com.calvanix.koala.computer.model;

public class CheckAppResult extends CheckResult {

	private boolean secureLogin;
	private String protectKey;
	private boolean needLogin;
	private boolean needPassword;
	private boolean autoCreateAccount;
	private boolean secureMessage;
	
	/**
	 * Passing false with a reason builds a failed result; the one-argument form below is the
	 * shortcut for that case.
	 */
	public CheckAppResult(boolean passed, String failedReason) {
		super(passed, failedReason);
	}
	
	public CheckAppResult(String failedReason) {
		super(failedReason);
	}
	
	/**
	 * Builds a passed result with a null failure reason.
	 */
	public CheckAppResult() {
		super();
	}

	public boolean isSecureLogin() {
		return secureLogin;
	}

	public void setSecureLogin(boolean secureLogin) {
		this.secureLogin = secureLogin;
	}

	public String getProtectKey() {
		return protectKey;
	}

	public void setProtectKey(String protectKey) {
		this.protectKey = protectKey;
	}

	public boolean isNeedLogin() {
		return needLogin;
	}

	public void setNeedLogin(boolean needLogin) {
		this.needLogin = needLogin;
	}

	public boolean isNeedPassword() {
		return needPassword;
	}

	public void setNeedPassword(boolean needPassword) {
		this.needPassword = needPassword;
	}

	public boolean isAutoCreateAccount() {
		return autoCreateAccount;
	}

	public void setAutoCreateAccount(boolean autoCreateAccount) {
		this.autoCreateAccount = autoCreateAccount;
	}

	public boolean isSecureMessage() {
		return secureMessage;
	}

	public void setSecureMessage(boolean secureMessage) {
		this.secureMessage = secureMessage;
	}
}
