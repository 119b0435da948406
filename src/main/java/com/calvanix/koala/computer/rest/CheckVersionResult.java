package com.calvanix.koala.computer.rest;

/**
 * The JSON that AppVerWebService.checkVersion answers. errno 0 means the other fields hold the
 * latest version; importance 2 marks an important update.
 */
public class CheckVersionResult {
	private int errno;
	private String errmsg;
	private String latestVersion;
	private String publishTime;
	private int importance;
	private String updateContent;
	private String downloadUrl;

	public int getErrno() {
		return errno;
	}

	public String getErrmsg() {
		return errmsg;
	}

	public String getLatestVersion() {
		return latestVersion;
	}

	public String getPublishTime() {
		return publishTime;
	}

	public int getImportance() {
		return importance;
	}

	public String getUpdateContent() {
		return updateContent;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}
}
