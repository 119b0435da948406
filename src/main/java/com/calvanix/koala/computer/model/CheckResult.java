/*
 * Holds the outcome of a check: whether it passed and, if not, the reason text.
 */
package com.calvanix.koala.computer.model;

public class CheckResult {

	private boolean passed;
	private String failedReason;
	
	
	public CheckResult(boolean passed, String failedReason) {
		super();
		this.passed = passed;
		this.failedReason = failedReason;
	}
	
	public CheckResult(String failedReason) {
		// A lone reason always means failure, so passed is false.
		this(false, failedReason);
	}
	
	public CheckResult() {
		// Passed, with no reason, so getFailedReason returns null.
		this(true, null);
	}

	public boolean isPassed() {
		return passed;
	}
	
	public void setPassed(boolean passed) {
		this.passed = passed;
	}
	
	public String getFailedReason() {
		return failedReason;
	}
	public void setFailedReason(String failedReason) {
		this.failedReason = failedReason;
	}
}
