/*
 * Builds quizzes and answer statistics from the questions held in the local database. Most methods
 * pass straight to a DBManager built in the constructor. generateQuestions draws up to six random,
 * distinct undone questions of one type and turns them into choice or answer quiz items.
 * statDoneQuestions splits a time range into day-long windows starting at midnight and keeps only
 * the days that have answers. The shared instance is created lazily by the first getInstance call.
 */
package com.calvanix.koala.core.service;

import android.content.Context;

import com.calvanix.koala.core.db.DBManager;
import com.calvanix.koala.core.model.AnswerQuestion;
import com.calvanix.koala.core.model.ChoiceItem;
import com.calvanix.koala.core.model.ChoiceQuestion;
import com.calvanix.koala.core.model.QuestionStatItem;
import com.calvanix.koala.core.model.QuizData;
import com.calvanix.koala.core.model.QuizQuestion;
import com.calvanix.koala.iexam.model.Question;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * 测验相关服务实现类
 * 
 * @see QuizService
 */
public class QuizServiceImpl implements QuizService {

	private static final String TAG = "koala-core|TestServiceImpl";
	/**
	 * Upper limit on the questions in one generated quiz; fewer are returned when the pool is
	 * smaller.
	 */
	private static final int MAX_QUIZ_COUNT = 6;

	/**
	 * Milliseconds in 24 hours, used as both the step and the width of each daily window.
	 */
	public static final long ONE_DAY = 1000L * 60L * 60L * 24L;

	private Context context;
	private DBManager dbm;

	private static QuizService instance = null;

	/**
	 * 通过单例设计模式获取测验相关服务接口实例
	 * 
	 * @param context
	 *            Android上下文
	 * @return 测验相关服务接口实例
	 */
	public static QuizService getInstance(Context context) {
		// Once the instance exists, the context passed in later calls is ignored.
		if (instance == null) {
			instance = new QuizServiceImpl(context);
		}
		return instance;
	}

	/**
	 * 构造方法
	 * 
	 * @param context
	 *            Android上下文
	 */
	public QuizServiceImpl(Context context) {
		this.context = context;
		dbm = new DBManager(this.context);
	}

	@Override
	public boolean hasAnyQuestion(String questionBankName) {
		return dbm.hasAnyQuestion(questionBankName);
	}

	@Override
	public List<QuizData> getQuizData(String questionBankName) {
		return dbm.queryQuizData(questionBankName);
	}

	@Override
	public List<QuizQuestion> generateQuestions(String qbName, String tag, int type) {
		// Pool of undone questions of this type and tag; each drawn question is removed from it,
		// so none appears twice.
		List<Question> srcQuestions = dbm.queryUndoneQuestions(qbName, type, tag);
		List<QuizQuestion> result = new ArrayList<QuizQuestion>();

		if (srcQuestions.size() != 0) {
			Random random = new Random();
			// A pool of 4 gives 4 draws before the size check breaks the loop, and a pool of 10
			// gives 6.
			for (int i = 0; i < MAX_QUIZ_COUNT; i++) {
				if (srcQuestions.size() == 0) {
					break;
				}

				int randomIndex = random.nextInt(srcQuestions.size());
				Question q = srcQuestions.get(randomIndex);
				// Only types 0 and 4 produce items; for any other type a question is still drawn
				// and removed, but nothing is added, so the result is empty.
				if (type == 0) {
					ChoiceQuestion cq = new ChoiceQuestion();
					cq.setChapter(q.getTags());
					cq.setQuestionId(q.getQuestionId());
					cq.setFavorite(q.isFavorite());
					cq.setQuestion(q.getQuestionStem());
					cq.setQuestionAttachmentUrls(q.getQuestionAttachmentUrls());
					cq.setAnswerAttachmentUrls(q.getAnswerAttachmentUrls());
					List<ChoiceItem> choiceItems = new ArrayList<ChoiceItem>();
					// each option line: item number, separator, then the option text
					for (String ao : q.getAnswerOptions().split("\n")) {
						ChoiceItem ci = new ChoiceItem();
						ci.setText(ao.substring(2));
						ci.setNumber(ao.charAt(0));
						choiceItems.add(ci);
					}
					cq.setCandidateItems(choiceItems);
					List<Character> correctedItemNumbers = new ArrayList<Character>();
					// Only the first character of the stored answer is used, so each question has
					// exactly one correct item.
					correctedItemNumbers.add(q.getAnswer().charAt(0));
					cq.setCorrectedItemNumbers(correctedItemNumbers);
					cq.setProposedAnswerTime(q.getProposedAnswerTime());
					cq.setDegreeOfDifficulty(q.getDegreeOfDifficulty());
					if (q.getKnowledgePoints() != null) {
						// The split does not trim, so "a, b" gives "a" and " b".
						String[] kps = q.getKnowledgePoints().split(",");
						cq.setKnowledgePoints(Arrays.asList(kps));
					}
					cq.setAuthor(q.getAuthor());
					result.add(cq);
				} else if (type == 4) {
					AnswerQuestion aq = new AnswerQuestion();
					aq.setChapter(q.getTags());
					aq.setQuestionId(q.getQuestionId());
					aq.setFavorite(q.isFavorite());
					aq.setQuestion(q.getQuestionStem());
					aq.setQuestionAttachmentUrls(q.getQuestionAttachmentUrls());
					aq.setAnswerAttachmentUrls(q.getAnswerAttachmentUrls());
					aq.setReferenceAnswer(q.getAnswer());
					aq.setProposedAnswerTime(q.getProposedAnswerTime());
					aq.setDegreeOfDifficulty(q.getDegreeOfDifficulty());
					if (q.getKnowledgePoints() != null) {
						String[] kps = q.getKnowledgePoints().split(",");
						aq.setKnowledgePoints(Arrays.asList(kps));
					}
					aq.setAuthor(q.getAuthor());
					result.add(aq);
				}
				// Removing the used index shrinks the bound for the next nextInt call, so every
				// draw stays in range.
				srcQuestions.remove(randomIndex);
			}
		}

		return result;
	}

	@Override
	public List<QuizQuestion> queryDoneQuestions(String qbName, Date startTime, Date endTime, boolean onlyWrong, boolean quiz) {
		return dbm.queryDoneQuestions(qbName, startTime, endTime, onlyWrong, quiz);
	}

	@Override
	public List<QuizQuestion> queryFavoriteQuestions(String qbName) {
		return dbm.queryFavoriteQuestions(qbName);
	}

	@Override
	public void undoQuestion(String qid) {
		dbm.undoQuestion(qid);
	}

	@Override
	public void favoriteQuestion(String qid, boolean fav) {
		dbm.favoriteQuestion(qid, fav);
	}

	@Override
	public void saveAnswer(String qbName, List<QuizQuestion> questions, int correctAnswerCount) {
		dbm.saveQuizAnswer(qbName, questions, correctAnswerCount);
	}

	@Override
	public Date queryEarliestAnswerQuestionTime(String qbName) {
		return dbm.queryEarliestAnswerQuestionTime(qbName);
	}

	@Override
	public List<QuestionStatItem> statDoneQuestions(String qbName, Date startTime, Date endTime) {
		List<QuestionStatItem> result = new ArrayList<QuestionStatItem>();

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startTime);
		// Moves the start back to local midnight so that each window lines up with a calendar day.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long start = calendar.getTime().getTime();
		long end = endTime.getTime();

		// Each window is [ct, ct+ONE_DAY), and the last one can go past endTime; a start on day 0
		// and an endTime of 10:00 on day 2 gives three windows, the last ending at midnight after
		// day 2.
		for (long ct = start; ct < end; ct += ONE_DAY) {
			QuestionStatItem qsi = dbm.statDoneQuestions(qbName, new Date(ct), new Date(ct + ONE_DAY));
			// Days with no answers are left out, so the list can skip days.
			if (qsi.getAnsweredCount() != 0) {
				result.add(qsi);
			}
		}

		return result;
	}

	@Override
	public void updateQuizStat(String qbName) {
		dbm.updateQuizStat(qbName);
	}
}
