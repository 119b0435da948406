/*
 * An immutable record of one user action: its id, time, action name and parameters, set in the
 * constructor and read through getters.
 */
package com.calvanix.koala.core.model;

import java.util.Date;

/**
 * 用户操作记录
 */
public class ActionLog {
	private long id; // 记录编号
	private Date time; // 操作时间
	private String action; // 操作动作名称
	private String details; // 操作参数

	public ActionLog(long id, Date time, String action, String details) {
		this.id = id;
		this.time = time;
		this.action = action;
		this.details = details;
	}

	public long getId() {
		return id;
	}

	public Date getTime() {
		return time;
	}

	public String getAction() {
		return action;
	}

	public String getDetails() {
		return details;
	}
}
