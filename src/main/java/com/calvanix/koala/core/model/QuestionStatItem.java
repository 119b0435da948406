/*
 * Holds the answer counts for one period between a begin time and an end time: questions answered,
 * answered correctly, and answered with unknown correctness. The counts start at zero and change
 * only through their setters.
 */
package com.calvanix.koala.core.model;

import java.util.Date;

/**
 * 一段时间内的答题统计
 */
public class QuestionStatItem {
	private Date beginTime; // 开始时间
	private Date endTime; // 结束时间
	/**
	 * The three counts are independent ints set by the caller; nothing here ties correct or
	 * unknown to the answered count.
	 */
	private int answeredCount = 0; // 已答题数
	private int correctCount = 0; // 答对题数
	private int unknownCount = 0; // 对错未知的题数

	public Date getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public int getAnsweredCount() {
		return answeredCount;
	}

	public void setAnsweredCount(int answeredCount) {
		this.answeredCount = answeredCount;
	}

	public int getCorrectCount() {
		return correctCount;
	}

	public void setCorrectCount(int correctCount) {
		this.correctCount = correctCount;
	}

	public int getUnknownCount() {
		return unknownCount;
	}

	public void setUnknownCount(int unknownCount) {
		this.unknownCount = unknownCount;
	}
}
