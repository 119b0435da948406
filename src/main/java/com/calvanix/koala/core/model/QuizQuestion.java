/*
 * Base class for one quiz question, holding its content (stem, attachments, difficulty, knowledge
 * points, author) together with the current user's answer state. The answer state is the tri-state
 * corrected flag, the start time and the time used. Subclasses such as ChoiceQuestion add
 * type-specific answer data through the five-argument constructor.
 */
package com.calvanix.koala.core.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 试题基类
 */

public class QuizQuestion {
	private String 
		chapter; //所属章节
	private String 
		questionId; // 试题id
	private boolean 
		favorite;  // 收藏标志
	private String 
		question; // 题干
	/**
	 * These attachment fields are single strings, matching the TEXT columns used to store the
	 * lists.
	 */
	private String 
		questionAttachmentUrls; // 题干附件地址列表
	private String
		answerAttachmentUrls; //答案附件列表
	private int 
		proposedAnswerTime; // 建议用时
	private int 
		degreeOfDifficulty; //难度等级
	private List<String>
		knowledgePoints; //知识点，可能有1个或多个
	private String
		author; //作者名称
	private Boolean
		corrected; // 答题结果，答对了为true，否则为false。null表示未答。
	private Date
		beginTime; //开始答题时间
	private int
		usedTime = 0; //答题用时
	
	public QuizQuestion() {

	}

	public QuizQuestion(String chapter, String questionId, String question,
			int proposedAnswerTime, int degreeOfDifficulty) {
		this.chapter = chapter;
		this.questionId = questionId;
		this.question = question;
		this.proposedAnswerTime = proposedAnswerTime;
		this.degreeOfDifficulty = degreeOfDifficulty;
	}

	public String getChapter() {
		return chapter;
	}

	public void setChapter(String chapter) {
		this.chapter = chapter;
	}

	public String getQuestionId() {
		return questionId;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getQuestionAttachmentUrls() {
		return questionAttachmentUrls;
	}

	public void setQuestionAttachmentUrls(String questionAttachmentUrls) {
		this.questionAttachmentUrls = questionAttachmentUrls;
	}

	public String getAnswerAttachmentUrls() {
		return answerAttachmentUrls;
	}

	public void setAnswerAttachmentUrls(String answerAttachmentUrls) {
		this.answerAttachmentUrls = answerAttachmentUrls;
	}

	public int getProposedAnswerTime() {
		return proposedAnswerTime;
	}

	public void setProposedAnswerTime(int proposedAnswerTime) {
		this.proposedAnswerTime = proposedAnswerTime;
	}

	public int getDegreeOfDifficulty() {
		return degreeOfDifficulty;
	}

	public void setDegreeOfDifficulty(int degreeOfDifficulty) {
		this.degreeOfDifficulty = degreeOfDifficulty;
	}

	public List<String> getKnowledgePoints() {
		// When no list has been set, a fresh empty list is returned each time, so callers never
		// get null, but items added to that returned list are not kept.
		return knowledgePoints==null?new ArrayList<String>():knowledgePoints;
	}

	public void setKnowledgePoints(List<String> knowledgePoints) {
		this.knowledgePoints = knowledgePoints;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
	
	public boolean isAnswerKnown(){
		// False both before any answer is saved and for answers that were never judged, since both
		// leave corrected null.
		return corrected != null;
	}

	public Boolean getCorrected() {
		return corrected;
	}

	/**
	 * The parameter is a primitive boolean that is boxed on assignment, so once corrected is set
	 * it cannot be reset to null through this setter.
	 */
	public void setCorrected(boolean corrected) {
		this.corrected = corrected;
	}

	public Date getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}

	public int getUsedTime() {
		return usedTime;
	}

	public void setUsedTime(int usedTime) {
		// No unit or range is enforced here, and the value starts at 0 until it is set.
		this.usedTime = usedTime;
	}

}
