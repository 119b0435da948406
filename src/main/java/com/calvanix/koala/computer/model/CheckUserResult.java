/*
 * Extends CheckResult with an account id and name that stay null until set; each constructor
 * passes its arguments to the matching CheckResult constructor.
 */
package com.calvanix.koala.computer.model;

/**
 * Result of a user check, carrying the account on success.
 */
public class CheckUserResult extends CheckResult {

	private String accountId;
	private String accountName;

	public CheckUserResult(boolean passed, String failedReason) {
		super(passed, failedReason);
	}

	public CheckUserResult(String failedReason) {
		super(failedReason);
	}

	public CheckUserResult() {
		super();
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
}
