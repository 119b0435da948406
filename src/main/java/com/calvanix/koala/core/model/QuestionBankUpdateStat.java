/*
 * Counts the questions added, deleted and modified during one question-bank update, incremented
 * one by one as changes are found, and reports through hasUpdate whether anything changed.
 */
package com.calvanix.koala.core.model;

/**
 * 更新试题库的统计
 */

public class QuestionBankUpdateStat {
	private int 
		newCount = 0 //新增试题数
		,deletedCount = 0 //删除试题数
		,modifiedCount = 0; //修改试题数
	
	public QuestionBankUpdateStat() {
		
	}
	
	public QuestionBankUpdateStat(int newCount, int deletedCount, int modifiedCount) {
		this.newCount = newCount;
		this.deletedCount = deletedCount;
		this.modifiedCount = modifiedCount;
	}
	
	/**
	 * 判断有否更新
	 * @return true:有更新，false:无更新
	 */
	public boolean hasUpdate() {
		// Any nonzero counter counts as a change. For example, (0, 0, 1) returns true and (0, 0,
		// 0) returns false, and a negative value set through a setter also counts.
		return newCount!=0 || deletedCount!=0 || modifiedCount!=0;
	}

	public void incNewCount() {
		newCount ++;
	}
	
	public void incDeletedCount() {
		deletedCount ++;
	}
	
	public void incModifiedCount() {
		modifiedCount ++;
	}
	
	public int getNewCount() {
		return newCount;
	}
	public void setNewCount(int newCount) {
		this.newCount = newCount;
	}
	public int getDeletedCount() {
		return deletedCount;
	}
	public void setDeletedCount(int deletedCount) {
		this.deletedCount = deletedCount;
	}
	public int getModifiedCount() {
		return modifiedCount;
	}
	public void setModifiedCount(int modifiedCount) {
		this.modifiedCount = modifiedCount;
	}
	
	
}
