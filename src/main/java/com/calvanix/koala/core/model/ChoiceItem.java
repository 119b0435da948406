/*
 * One option of a choice question: its letter, its text, whether the user picked it, and whether
 * that pick was judged right.
 */
package com.calvanix.koala.core.model;

/**
 * 选择题的一个选项
 */
public class ChoiceItem {
	private char number; // 选项号
	private String text; // 选项内容
	private boolean selected; // 是否被选中
	private Boolean corrected; // 选中与否是否正确，null表示未知

	public char getNumber() {
		return number;
	}

	public void setNumber(char number) {
		this.number = number;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * True once setCorrected has been called.
	 */
	public boolean isAnswerKnown() {
		return corrected != null;
	}

	/**
	 * An unjudged option also reads as false here, so call isAnswerKnown first to tell "wrong"
	 * from "not judged yet".
	 */
	public boolean isCorrected() {
		return corrected != null && corrected;
	}

	public void setCorrected(boolean corrected) {
		this.corrected = corrected;
	}
}
