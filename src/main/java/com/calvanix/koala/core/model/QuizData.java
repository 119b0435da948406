/*
 * Holds answer statistics for one question type, with totals at the type level and a list of
 * per-chapter ChapterData records that carry the same three counters. Callers fill both levels
 * through setters or the inc methods, and the type totals are kept apart from the chapter entries
 * rather than summed from them.
 */
package com.calvanix.koala.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 答题统计数据
 * 包括章节数据
 */

public class QuizData {
	private String 
		typeName; //题型name，例如：单选题
	private int 
		questionCount = 0 //题目数量
		,answeredCount = 0 //已做数量
		,correctCount = 0; //正确数量
	private List<ChapterData> chapterData;
	
	public QuizData(){
		// The no-argument constructor starts with an empty list so addChapterData can be called
		// right away.
		chapterData = new ArrayList<ChapterData>();
	}
	
	public QuizData(String typeName, int questionCount, int answeredCount, int correctCount, List<ChapterData> typeData){
		this.typeName = typeName;
		this.questionCount = questionCount;
		this.answeredCount = answeredCount;
		this.correctCount = correctCount;
		// The list is stored as passed. If it is null, a later addChapterData throws
		// NullPointerException.
		this.chapterData = typeData;
	}
	
	public String getTypeName() {
		return typeName;
	}
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	public int getQuestionCount() {
		return questionCount;
	}
	public void setQuestionCount(int questionCount) {
		this.questionCount = questionCount;
	}
	/**
	 * The three counters are not checked against each other, so nothing stops answeredCount from
	 * exceeding questionCount.
	 */
	public void incQuestionCount(){
		this.questionCount ++;
	}
	public int getAnsweredCount() {
		return answeredCount;
	}
	public void setAnsweredCount(int answeredCount) {
		this.answeredCount = answeredCount;
	}
	public void incAnsweredCount(){
		this.answeredCount ++;
	}
	public int getCorrectCount() {
		return correctCount;
	}
	public void setCorrectCount(int correctCount) {
		this.correctCount = correctCount;
	}
	public void incCorrectCount(){
		this.correctCount ++;
	}
	public List<ChapterData> getChapterData() {
		return chapterData;
	}
	public void setChapterData(List<ChapterData> chapterData) {
		this.chapterData = chapterData;
	}
	public void addChapterData(ChapterData oneChapterData){
		// This appends to whatever list is currently held, including one handed in through
		// setChapterData or the constructor.
		this.chapterData.add(oneChapterData);
	}
	
	/**
	 * 章节数据
	 */
	public static class ChapterData {
		/**
		 * Each chapter entry keeps its counters independently of the enclosing QuizData totals.
		 */
		private String 
			chapterName;
		private int 
			questionCount = 0 //题目数量
			,answeredCount = 0 //已做数量
			,correctCount = 0; //正确数量
		
		public ChapterData(){
			
		}
		
		public ChapterData(String chapterName, int questionCount, int answeredCount, int correctCount){
			this.chapterName = chapterName;
			this.questionCount = questionCount;
			this.answeredCount = answeredCount;
			this.correctCount = correctCount;
		}

		public String getChapterName() {
			return chapterName;
		}

		public void setChapterName(String chapterName) {
			this.chapterName = chapterName;
		}

		public int getQuestionCount() {
			return questionCount;
		}

		public void setQuestionCount(int questionCount) {
			this.questionCount = questionCount;
		}
		
		public void incQuestionCount() {
			this.questionCount ++;
		}

		public int getAnsweredCount() {
			return answeredCount;
		}

		public void setAnsweredCount(int answeredCount) {
			this.answeredCount = answeredCount;
		}
		
		public void incAnsweredCount() {
			this.answeredCount ++;
		}

		public int getCorrectCount() {
			return correctCount;
		}

		public void setCorrectCount(int correctCount) {
			this.correctCount = correctCount;
		}
		
		public void incCorrectCount() {
			this.correctCount ++;
		}
	}
	
}
