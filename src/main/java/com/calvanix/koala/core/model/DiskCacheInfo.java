/*
 * A summary of the disk cache: the file count, the total size and a list of per-file records.
 * FileInfo is an inner, non-static class, so each record must be created through an existing
 * DiskCacheInfo instance. Of a record's fields, only the local path can be read back.
 */
package com.calvanix.koala.core.model;

import java.util.Date;
import java.util.List;

/**
 * 磁盘缓存信息：文件数、总大小及各文件的记录
 */
public class DiskCacheInfo {
	/**
	 * fileCount has a setter but no getter.
	 */
	private int fileCount;
	private long totalSize;
	private List<FileInfo> fileInfos;

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	/**
	 * Null until setFileInfos is called.
	 */
	public List<FileInfo> getFileInfos() {
		return fileInfos;
	}

	public void setFileInfos(List<FileInfo> fileInfos) {
		this.fileInfos = fileInfos;
	}

	/**
	 * 一个缓存文件的记录
	 */
	public class FileInfo {
		private Date time; // 文件更新时间
		private String remoteUrl; // 文件的远程地址
		private String localPath; // 文件的本地路径
		private String purpose; // 存储此文件的目的
		private String fileType; // 文件类型
		private long fileSize; // 文件大小

		public FileInfo(Date time, String remoteUrl, String localPath, String purpose, String fileType, long fileSize) {
			this.time = time;
			this.remoteUrl = remoteUrl;
			this.localPath = localPath;
			this.purpose = purpose;
			this.fileType = fileType;
			this.fileSize = fileSize;
		}

		public String getLocalPath() {
			return localPath;
		}
	}
}
