/*
 * Adds a reference answer and the user's answer to QuizQuestion; the reference answer can only be
 * set, while the user answer can be both read and set.
 */
package com.calvanix.koala.core.model;

/**
 * 问答类试题（操作题）
 */
public class AnswerQuestion extends QuizQuestion {
	private String referenceAnswer; // 参考答案
	private String userAnswer; // 用户答案，null表示未答

	public void setReferenceAnswer(String referenceAnswer) {
		this.referenceAnswer = referenceAnswer;
	}

	public String getUserAnswer() {
		return userAnswer;
	}

	public void setUserAnswer(String userAnswer) {
		this.userAnswer = userAnswer;
	}
}
