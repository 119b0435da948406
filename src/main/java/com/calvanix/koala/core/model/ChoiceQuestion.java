/*
 * Models a choice question by adding its candidate options and its correct option numbers to the
 * shared QuizQuestion fields.
 */
package com.calvanix.koala.core.model;

import java.util.List;

/**
 * 选择类试题
 * 每小题只有一个正确选项的称为单项选择题(single choice)或称为单选题。
 * 每小题其正确选项不止一个的称为不定项选择题。
 */

public class ChoiceQuestion extends QuizQuestion {
	/**
	 * The constructor and the setter store the caller's list reference as is, so later changes the
	 * caller makes to that list show up here.
	 */
	private List<ChoiceItem> candidateItems; // 选项列表
	/**
	 * Holds one entry per correct option, so a single-choice question holds one character and an
	 * indefinite-choice question may hold several.
	 */
	private List<Character> correctedItemNumbers; // 正确选项号

	public ChoiceQuestion() {
		super();
	}

	public ChoiceQuestion(String chapter, String questionId, String question,
			List<ChoiceItem> candidateItems, List<Character> correctedItemNumbers, int proposedAnswerTime, int degreeOfDifficulty) {
		super(chapter, questionId, question, proposedAnswerTime, degreeOfDifficulty);
		this.candidateItems = candidateItems;
		this.correctedItemNumbers = correctedItemNumbers;
	}

	public List<ChoiceItem> getCandidateItems() {
		return candidateItems;
	}

	public void setCandidateItems(List<ChoiceItem> candidateItems) {
		this.candidateItems = candidateItems;
	}

	public List<Character> getCorrectedItemNumbers() {
		return correctedItemNumbers;
	}

	public void setCorrectedItemNumbers(List<Character> correctedItemNumbers) {
		this.correctedItemNumbers = correctedItemNumbers;
	}
}
