/*
 * Keeps question banks, imported questions, the user's quiz answers, per-bank answer statistics,
 * an action log and a disk-cache index in one writable SQLite database. Questions are written by
 * saveQuestion and removed by removeQuestion, and both keep the quiz_stat rows in step; answers go
 * through saveQuizAnswer and undoQuestion, which adjust answeredCount and correctCount the same
 * way. quiz_stat holds one row per bank and type name with chapter NULL, plus one row per bank,
 * type name and chapter, so most stat writes touch both levels. updateQuizStat rebuilds those
 * counts from the quiz and question tables and writes them back through saveQuizData. Times are
 * stored as DATETIME_FORMAT text and parsed back with the same pattern.
 */
package com.calvanix.koala.core.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.calvanix.koala.core.model.ActionLog;
import com.calvanix.koala.core.model.AnswerQuestion;
import com.calvanix.koala.core.model.ChoiceItem;
import com.calvanix.koala.core.model.ChoiceQuestion;
import com.calvanix.koala.core.model.DiskCacheInfo;
import com.calvanix.koala.core.model.QuestionBankUpdateStat;
import com.calvanix.koala.core.model.QuestionStatItem;
import com.calvanix.koala.core.model.QuizData;
import com.calvanix.koala.core.model.QuizQuestion;
import com.calvanix.koala.iexam.model.Question;
import com.calvanix.koala.iexam.model.QuestionBank;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance holds one database handle from its constructor until closeDB. Only the constructor
 * assigns db, and every method uses that handle directly.
 */
public class DBManager {

	private static final String TAG = "koala-core|DBManager";
	/**
	 * Pattern for every stored time column. The fields are fixed-width and run from year down to
	 * second, so for two values in this format the one whose text sorts first is the earlier time,
	 * which makes ORDER BY beginTime and beginTime>=? work on plain text.
	 */
	private static final String DATETIME_FORMAT = "yyyyMMddHHmmss";
	/**
	 * Maps the integer questionType stored in the question table (0 to 4) to the name stored in
	 * quiz_stat.questionType. The query methods read index 0 back as ChoiceQuestion and index 4 as
	 * AnswerQuestion.
	 */
	private static final String[] QUESTION_TYPES = new String[] { "单选题", "多选题", "判断题", "填空题", "简答题" };
	/**
	 * Reverse of QUESTION_TYPES. updateQuizStat uses it to turn a quiz_stat type name back into
	 * the integer code needed to count rows in the question table, so the two must list the same
	 * names with matching indexes.
	 */
	private static final HashMap<String, Integer> QUESTION_TYPE_IDS = new HashMap<String, Integer>() {
		{
			put("单选题", 0);
			put("多选题", 1);
			put("判断题", 2);
			put("填空题", 3);
			put("简答题", 4);
		}
	};

	/**
	 * Opened writable once in the constructor and shared by every method below.
	 */
	private SQLiteDatabase db;
	/**
	 * Used only in the constructor to obtain db.
	 */
	private DBHelper helper;

	public DBManager(Context context) {
		helper = new DBHelper(context);
		db = helper.getWritableDatabase();
	}

	/**
	 * COUNT(*) always yields exactly one row, so moveToNext needs no check. A bank with no
	 * questions gives 0 and therefore false.
	 */
	public boolean hasAnyQuestion(String bankName) {
		Cursor c = db.rawQuery(
				"SELECT count(*) AS questionCount FROM question WHERE bank=?",
				new String[] { bankName });
		c.moveToNext();
		int questionCount = c.getInt(c.getColumnIndex("questionCount"));
		c.close();

		return questionCount != 0;
	}

	@SuppressLint("SimpleDateFormat")
	public Date queryQuestionBankDate(String bankName) {
		Date date = null;

		Cursor c = db.rawQuery(
				"SELECT updateTime FROM question_bank WHERE bank=?",
				new String[] { bankName });
		// The cursor is closed in each branch, before any parsing, so it is released whether or
		// not a row was found.
		if (c.moveToNext()) {
			String updateTimeStr = c.getString(c.getColumnIndex("updateTime"));
			c.close();
			try {
				date = new SimpleDateFormat(DATETIME_FORMAT)
						.parse(updateTimeStr);
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage());
			}
		} else {
			c.close();
		}

		return date;
	}

	@SuppressLint("SimpleDateFormat")
	public void saveQuestionBank(String bankName, QuestionBank questionBank) {
		boolean newBank;

		Cursor c = db.rawQuery(
				"SELECT COUNT(*) AS recordCount from question_bank WHERE bank=?",
				new String[] { bankName });
		c.moveToNext();
		newBank = c.getInt(c.getColumnIndex("recordCount")) == 0;
		c.close();

		// A bank seen for the first time gets a full row keyed by bank. Otherwise every count and
		// updateTime are overwritten in place.
		if (newBank)
			db.execSQL(
					"INSERT INTO question_bank (bank, singleChoice, multilpeChoice, judge, fillIn, answer, updateTime) VALUES (?, ?, ?, ?, ?, ?, ?)",
					new Object[] { bankName,
							questionBank.getSingleChoiceQuestionCount(),
							questionBank.getMultilpeChoiceQuestionCount(),
							questionBank.getJudgeQuestionCount(),
							questionBank.getFillInQuestionCount(),
							questionBank.getAnswerQuestionCount(),
							new SimpleDateFormat(DATETIME_FORMAT)
									.format(questionBank.getImportDate()) });
		else
			db.execSQL(
					"UPDATE question_bank SET singleChoice=?, multilpeChoice=?, judge=?, fillIn=?, answer=?, updateTime=? WHERE bank=?",
					new Object[] { questionBank.getSingleChoiceQuestionCount(),
							questionBank.getMultilpeChoiceQuestionCount(),
							questionBank.getJudgeQuestionCount(),
							questionBank.getFillInQuestionCount(),
							questionBank.getAnswerQuestionCount(),
							new SimpleDateFormat(DATETIME_FORMAT)
									.format(questionBank.getImportDate()),
							bankName });
	}

	/**
	 * Returns every questionId stored for the bank, in whatever order SQLite returns them, or an
	 * empty list when the bank has none.
	 */
	public List<String> queryQuestionIds(String bankName) {
		List<String> result = new ArrayList<String>();
		Cursor c = db.rawQuery(
				"SELECT questionId FROM question WHERE bank=?",
				new String[] { bankName });
		while (c.moveToNext()) {
			String questionId = c.getString(c.getColumnIndex("questionId"));
			result.add(questionId);

		}
		c.close();

		return result;
	}

	/**
	 * Deletes one question and its quiz answer while keeping quiz_stat consistent. The bank, type
	 * and chapter are read first because both stat rows to lower are keyed by them. The answer
	 * state decides which counters drop: an unanswered question lowers only totalCount, an
	 * answered one also lowers answeredCount, and a correct one also lowers correctCount. The stat
	 * updates, both deletes and the removal of emptied stat rows all run in one transaction.
	 */
	public void removeQuestion(String questionId) {
		Cursor c;
		
		c = db.rawQuery("SELECT bank, questionType, chapter from question WHERE questionId=?",
				new String[] { questionId });
		// The id must exist in question: the column reads that follow need moveToNext to have
		// found a row.
		c.moveToNext();
		String bankName = c.getString(c.getColumnIndex("bank"));
		int questionType = c.getInt(c.getColumnIndex("questionType"));
		String chapter = c.getString(c.getColumnIndex("chapter"));
		c.close();

		// null means no quiz row, that is, unanswered. Otherwise the value is true only when
		// quiz.correct is 1.
		Boolean  correct = null;
		c = db.rawQuery("SELECT correct FROM quiz WHERE questionId=?",
				new String[] { questionId });
		if (c.moveToNext())
			correct = c.getInt(c.getColumnIndex("correct")) == 1;
				
		c.close();

		// The reads above run outside the transaction. Every write from here on is committed
		// together when setTransactionSuccessful precedes endTransaction.
		db.beginTransaction();
		
		if (correct != null) {
			if (correct) {
				// 该问题已回答
				db.execSQL(
						"UPDATE quiz_stat SET totalCount=totalCount-1,answeredCount=answeredCount-1,correctCount=correctCount-1 WHERE bank=? AND questionType=? AND chapter=?",
						new Object[] { bankName, QUESTION_TYPES[questionType],
								chapter });
				// The same decrement is applied to the type-level row, whose chapter is NULL, so
				// the chapter and type levels move together.
				db.execSQL(
						"UPDATE quiz_stat SET totalCount=totalCount-1,answeredCount=answeredCount-1,correctCount=correctCount-1 WHERE bank=? AND questionType=? AND chapter is NULL",
						new Object[] { bankName, QUESTION_TYPES[questionType] });
			} else {
				// 该问题已回答，但是答错了
				db.execSQL(
						"UPDATE quiz_stat SET totalCount=totalCount-1,answeredCount=answeredCount-1 WHERE bank=? AND questionType=? AND chapter=?",
						new Object[] { bankName, QUESTION_TYPES[questionType],
								chapter });
				db.execSQL(
						"UPDATE quiz_stat SET totalCount=totalCount-1,answeredCount=answeredCount-1 WHERE bank=? AND questionType=? AND chapter is NULL",
						new Object[] { bankName, QUESTION_TYPES[questionType] });
			}
		} else {
			// 该问题未回答
			db.execSQL(
					"UPDATE quiz_stat SET totalCount=totalCount-1 WHERE bank=? AND questionType=? AND chapter=?",
					new Object[] { bankName, QUESTION_TYPES[questionType],
							chapter });
			db.execSQL(
					"UPDATE quiz_stat SET totalCount=totalCount-1 WHERE bank=? AND questionType=? AND chapter is NULL",
					new Object[] { bankName, QUESTION_TYPES[questionType] });
		}
		
		// The question and its quiz row are deleted only after the counters are updated. The
		// values the counters needed were already read above.
		db.execSQL("DELETE FROM question WHERE questionId=?", new Object[] {questionId});
		db.execSQL("DELETE FROM quiz WHERE questionId=?", new Object[] {questionId});
		// Drops every stat row, in any bank, whose totalCount reached zero, so a chapter or type
		// with no questions left disappears from queryQuizData.
		db.execSQL("DELETE FROM quiz_stat WHERE totalCount=0");
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	@SuppressLint("SimpleDateFormat")
	public void saveQuestion(String bankName, int questionType,
			Question question, QuestionBankUpdateStat stat) {
		boolean newQuestion = true; // 是否新问题
		int oldQuestionType = -1; // 原问题类型
		String oldChapter = null; // 原问题所属章节
		Date oldAuthorTime = null; // 原问题作者上传/更新时间
		// Set only for an existing question that has a quiz row; null otherwise.
		Boolean correct = null;

		// 查询数据库中是否已有该问题
		Cursor c = db.rawQuery("SELECT questionType, chapter, authorTime FROM question WHERE questionId=?",
				new String[] { question.getQuestionId() });
		if (c.moveToNext()) {
			newQuestion = false;
			oldQuestionType = c.getInt(c.getColumnIndex("questionType"));
			oldChapter = c.getString(c.getColumnIndex("chapter"));
			try {
				oldAuthorTime = new SimpleDateFormat(DATETIME_FORMAT).parse(c.getString(c.getColumnIndex("authorTime")));
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage());
				// An unreadable stored time becomes the current time, so such a question is
				// rewritten only when its incoming author date lies after now.
				oldAuthorTime = new Date();
			}
		}
		c.close();	

		// 获取新问题所属章节
		String chapter = "默认";
		// The chapter is the first comma-separated tag; null or empty tags keep the default
		// chapter set above. For tags "a,b" the chapter becomes "a".
		String tagsStr = question.getTags();
		if (tagsStr != null && !tagsStr.equals("")) {
			chapter = tagsStr.split(",")[0];
		}

		// question.getAuthorDate().after(oldAuthorTime)用来检查是否修订过
		if(newQuestion || question.getAuthorDate().after(oldAuthorTime)) {
			// Every write for this question, including the stat changes, happens inside this one
			// transaction.
			db.beginTransaction();

			Log.d(TAG, String.format("试题附件: %s, 答案附件: %s", question.getQuestionAttachmentUrls(), question.getAnswerAttachmentUrls()));
			
			if (newQuestion) {
				// 新增该问题
				Log.i(TAG, String.format("新增试题 %s", question.getQuestionId()));
				// The fifteen column names and the fifteen values in the array must stay in the
				// same order. objective is stored as 1 or 0. favorite is not written here.
				db.execSQL(
						"INSERT INTO question (questionId, bank, questionType, chapter, objective, questionStem, "
								+ "questionAttachmentUrls, answerOptions, answer, answerAttachmentUrls, "
								+ "degreeOfDifficulty, knowledgePoints, proposedAnswerTime, "
								+ "authorTime, author) "
								+ "VALUES (?, ?, ?, ?, ?, ?, "
								+ "?, ?, ?, ?, "
								+ "?, ?, ?, "
								+ "?, ?)",
						new Object[] { question.getQuestionId(), bankName,
								questionType, chapter,
								question.isObjective() ? 1 : 0,
								question.getQuestionStem(),
								question.getQuestionAttachmentUrls(),
								question.getAnswerOptions(),
								question.getAnswer(),
								question.getAnswerAttachmentUrls(),
								question.getDegreeOfDifficulty(),
								question.getKnowledgePoints(),
								question.getProposedAnswerTime(),
								new SimpleDateFormat(DATETIME_FORMAT)
										.format(question.getAuthorDate()),
								question.getAuthor() });
				stat.incNewCount();
			} else { // 更新问题
				// 更新该问题
				Log.i(TAG, String.format("试题 %s 已更新", question.getQuestionId()));
				// bank and favorite are not in the SET list, so they keep their stored values when
				// a question is revised.
				db.execSQL(
						"UPDATE question SET "
								+ "questionType=?, chapter=?, objective=?, questionStem=?, questionAttachmentUrls=?, "
								+ "answerOptions=?, answer=?, answerAttachmentUrls=?, "
								+ "degreeOfDifficulty=?, knowledgePoints=?, proposedAnswerTime=?, "
								+ "authorTime=?, author=? "
								+ "WHERE questionId=?",
						new Object[] { questionType,
								chapter,
								question.isObjective() ? 1 : 0,
								question.getQuestionStem(),
								question.getQuestionAttachmentUrls(),
								question.getAnswerOptions(),
								question.getAnswer(),
								question.getAnswerAttachmentUrls(),
								question.getDegreeOfDifficulty(),
								question.getKnowledgePoints(),
								question.getProposedAnswerTime(),
								new SimpleDateFormat(DATETIME_FORMAT)
										.format(question.getAuthorDate()),
								question.getAuthor(),
								question.getQuestionId()
					});
				stat.incModifiedCount();
				
				
				// 如果该问题被标记为重做，则在quiz表中清除，并在quiz_stat表中更新相应统计数据，包括answeredCount和correctCount
				c = db.rawQuery("SELECT correct FROM quiz WHERE questionId=?",
												new String[] { question.getQuestionId() });
				if (c.moveToNext())
					correct = c.getInt(c.getColumnIndex("correct")) == 1;
								
				c.close();
				
				if (correct != null) {
					Log.i(TAG, String.format("试题 %s 被要求重做", question.getQuestionId()));
					db.execSQL("DELETE FROM quiz WHERE questionId=?", new Object[] { question.getQuestionId() });
					
					db.execSQL("UPDATE quiz_stat SET answeredCount=answeredCount-1 WHERE bank=? AND questionType=? AND chapter IS NULL",
							new Object[] {bankName, QUESTION_TYPES[oldQuestionType]});
					db.execSQL("UPDATE quiz_stat SET answeredCount=answeredCount-1 WHERE bank=? AND questionType=? AND chapter=?",
							new Object[] {bankName, QUESTION_TYPES[oldQuestionType], oldChapter});
					if (correct) {
						db.execSQL("UPDATE quiz_stat SET correctCount=correctCount-1 WHERE bank=? AND questionType=? AND chapter IS NULL",
								new Object[] {bankName, QUESTION_TYPES[oldQuestionType]});
						db.execSQL("UPDATE quiz_stat SET correctCount=correctCount-1 WHERE bank=? AND questionType=? AND chapter=?",
								new Object[] {bankName, QUESTION_TYPES[oldQuestionType], oldChapter});
					}
				}
			} // 更新问题

			boolean existsQuestionType;

			// Type-level row. When the type is unchanged nothing moves, because the question is
			// still counted there. For a new question oldQuestionType is -1, which never equals a
			// valid type, so the new type's total is always raised. Only an existing question
			// lowers its old type.
			if (questionType != oldQuestionType) {
				// 更新该问题类型的记录
				if (!newQuestion) {
					// 若旧问题类型有记录，更新
					Log.i(TAG, String.format("试题 %s 的题型已改变", question.getQuestionId()));
					db.execSQL(
							"UPDATE quiz_stat SET totalCount=totalCount-1 WHERE bank=? AND questionType=? AND chapter IS NULL",
							new Object[] { bankName,
									QUESTION_TYPES[oldQuestionType] });
				}

				// 检查是否已有该题型的记录
				c = db.rawQuery(
						"SELECT COUNT(*) AS recordCount FROM quiz_stat WHERE bank=? AND questionType=? AND chapter IS NULL",
						new String[] { bankName, QUESTION_TYPES[questionType] });
				// COUNT returns one row even when nothing matches, so moveToNext is not checked.
				c.moveToNext();
				existsQuestionType = c.getInt(c.getColumnIndex("recordCount")) != 0;
				c.close();

				// A missing type row is created with totalCount 1, answeredCount 0 and
				// correctCount 0. chapter is left out of the INSERT so it stays NULL, which is
				// what marks a type-level row.
				if (existsQuestionType)
					db.execSQL(
							"UPDATE quiz_stat SET totalCount=totalCount+1 WHERE bank=? AND questionType=? AND chapter IS NULL",
							new Object[] { bankName, QUESTION_TYPES[questionType] });
				else
					db.execSQL(
							"INSERT INTO quiz_stat (bank, questionType, totalCount, answeredCount, correctCount) values (?, ?, ?, ?, ?)",
							new Object[] { bankName, QUESTION_TYPES[questionType], 1, 0, 0 });
			} // 更新问题类型的记录
			
			boolean existsChapter;
			
			// Chapter-level rows are keyed by both type and chapter, so they move when either
			// changes. A new question has a null oldChapter, so equals returns false and its
			// chapter row is always raised. Example: a question moving from type 0, chapter A to
			// type 0, chapter B lowers (0, A) and raises (0, B), while its type row stays as it
			// was.
			if (questionType != oldQuestionType || !chapter.equals(oldChapter)) {

				// 更新该问题章节的记录
				if (!newQuestion) {
					Log.i(TAG, String.format("试题 %s 的章节已改变", question.getQuestionId()));
					// 若旧问题有记录，更新
					db.execSQL(
							"UPDATE quiz_stat SET totalCount=totalCount-1 WHERE bank=? AND questionType=? AND chapter=?",
							new Object[] { bankName,
									QUESTION_TYPES[oldQuestionType], oldChapter });
				}

				// 检查是否已有该章节的记录
				c = db.rawQuery(
						"SELECT COUNT(*) AS recordCount FROM quiz_stat WHERE bank=? AND questionType=? AND chapter=?",
						new String[] { bankName, QUESTION_TYPES[questionType], chapter});
				c.moveToNext();
				existsChapter = c.getInt(c.getColumnIndex("recordCount")) != 0;
				c.close();

				if (existsChapter)
					db.execSQL(
							"UPDATE quiz_stat SET totalCount=totalCount+1 WHERE bank=? AND questionType=? AND chapter=?",
							new Object[] { bankName, QUESTION_TYPES[questionType], chapter });
				else
					db.execSQL(
							"INSERT INTO quiz_stat (bank, questionType, chapter, totalCount, answeredCount, correctCount) values (?, ?, ?, ?, ?, ?)",
							new Object[] { bankName, QUESTION_TYPES[questionType], chapter, 1, 0, 0 });
			} // 更新问题章节的记录
			
			
			// 清除totalCount = 0的stat记录
			db.execSQL("DELETE FROM quiz_stat WHERE totalCount=0");
			// Rows lowered to zero above, such as an old chapter that lost its last question, were
			// already deleted just before this commit.
			db.setTransactionSuccessful();
			db.endTransaction();
		}

	}

	/**
	 * Builds the statistics tree for a bank from quiz_stat: one QuizData for each type-level row
	 * (chapter NULL), each holding the ChapterData rows of the same type. The type rows are read
	 * first and indexed by type name, so the second pass can attach each chapter row to its
	 * parent. There is no ORDER BY, so the order is whatever SQLite returns.
	 */
	public List<QuizData> queryQuizData(String bankName) {
		ArrayList<QuizData> quizData = new ArrayList<QuizData>();
		Map<String, QuizData> quizRecordsByQuestionType = new HashMap<String, QuizData>();

		// 读取题型记录
		Cursor c = db.rawQuery(
				"SELECT * FROM quiz_stat WHERE bank=? AND chapter IS NULL",
				new String[] { bankName });
		while (c.moveToNext()) {
			QuizData quizRecord = new QuizData();
			quizRecord.setTypeName(c.getString(c
					.getColumnIndex("questionType")));
			quizRecord.setQuestionCount(c.getInt(c
					.getColumnIndex("totalCount")));
			quizRecord.setAnsweredCount(c.getInt(c
					.getColumnIndex("answeredCount")));
			quizRecord.setCorrectCount(c.getInt(c
					.getColumnIndex("correctCount")));
			// Each type starts with an empty chapter list so the second pass can append to it.
			quizRecord.setChapterData(new ArrayList<QuizData.ChapterData>());
			quizData.add(quizRecord);

			quizRecordsByQuestionType.put(quizRecord.getTypeName(), quizRecord);
		}
		c.close();

		// 读取章节记录
		c = db.rawQuery(
				"SELECT * FROM quiz_stat WHERE bank=? AND chapter IS NOT NULL",
				new String[] { bankName });
		// Each chapter row is attached to the QuizData with the same type name, found in the map
		// filled by the first pass.
		while (c.moveToNext()) {
			QuizData.ChapterData chapterRecord = new QuizData.ChapterData();
			chapterRecord.setChapterName(c.getString(c.getColumnIndex("chapter")));
			chapterRecord.setQuestionCount(c.getInt(c.getColumnIndex("totalCount")));
			chapterRecord.setAnsweredCount(c.getInt(c.getColumnIndex("answeredCount")));
			chapterRecord.setCorrectCount(c.getInt(c.getColumnIndex("correctCount")));

			String questionType = c.getString(c
					.getColumnIndex("questionType"));
			quizRecordsByQuestionType.get(questionType).getChapterData()
					.add(chapterRecord);
		}
		c.close();

		return quizData;
	}

	/**
	 * Writes a full QuizData tree into quiz_stat and returns true when the bank had no stat rows
	 * beforehand. In that case every type and chapter is inserted; otherwise the given values
	 * overwrite the matching rows. Counts are written as given and nothing is recomputed here.
	 */
	public boolean saveQuizData(String bankName, List<QuizData> quizData) {
		boolean newData;

		Cursor c = db.rawQuery(
				"SELECT COUNT(*) AS recordCount FROM quiz_stat WHERE bank=?",
				new String[] { bankName });
		c.moveToNext();
		newData = c.getInt(c.getColumnIndex("recordCount")) == 0;
		c.close();

		// newData is decided once, before the loop, so rows inserted for earlier types do not
		// switch later types to UPDATE.
		for (QuizData typeRecord : quizData) {

			if (newData) {
				db.execSQL(
						"INSERT INTO quiz_stat (bank, questionType, totalCount, answeredCount, correctCount) VALUES (?, ?, ?, ?, ?)",
						new Object[] { bankName, typeRecord.getTypeName(),
								typeRecord.getQuestionCount(),
								typeRecord.getAnsweredCount(),
								typeRecord.getCorrectCount() });
			} else {
				// Only the type row (chapter NULL) is updated here; the chapter loop below updates
				// the chapter rows. When the bank already has stat rows, only existing rows
				// change, and no missing type or chapter row is added.
				db.execSQL(
						"UPDATE quiz_stat SET totalCount=?,answeredCount=?,correctCount=? WHERE bank=? AND questionType=? AND chapter IS NULL",
						new Object[] { typeRecord.getQuestionCount(),
								typeRecord.getAnsweredCount(),
								typeRecord.getCorrectCount(), bankName,
								typeRecord.getTypeName() });
			}

			for (QuizData.ChapterData chapterRecord : typeRecord.getChapterData()) {
				if (newData) {
					db.execSQL(
							"INSERT INTO quiz_stat (bank, questionType, chapter, totalCount, answeredCount, correctCount) VALUES (?, ?, ?, ?, ?, ?)",
							new Object[] { bankName, typeRecord.getTypeName(),
									chapterRecord.getChapterName(),
									chapterRecord.getQuestionCount(),
									chapterRecord.getAnsweredCount(), 
									chapterRecord.getCorrectCount() });
				} else {
					// Chapter rows are matched by bank, type name and chapter name together.
					db.execSQL(
							"UPDATE quiz_stat SET totalCount=?, answeredCount=?, correctCount=? WHERE bank=? AND questionType=? AND chapter=?",
							new Object[] { chapterRecord.getQuestionCount(),
									chapterRecord.getAnsweredCount(), chapterRecord.getCorrectCount(),
									bankName, typeRecord.getTypeName(),
									chapterRecord.getChapterName() });
				}
			}
		}

		return newData;
	}

	/**
	 * Returns the bank's questions of one type that have no quiz row, optionally filtered by
	 * chapter. The pattern is wrapped as %pattern% for LIKE, so it matches anywhere inside the
	 * chapter name, and any % or _ it contains act as wildcards. A null pattern skips the filter.
	 * Example: pattern "2" matches both chapters "2" and "12".
	 */
	public List<Question> queryUndoneQuestions(String bankName,
			int questionType, String chapterPattern) {
		Cursor c;
		if (chapterPattern != null)
			c = db.rawQuery(
					"SELECT questionId,chapter,objective,questionStem,questionAttachmentUrls,"
							+ "answerOptions,answer,answerAttachmentUrls,degreeOfDifficulty,"
							+ "knowledgePoints,proposedAnswerTime,favorite,author "
							+ "FROM question WHERE bank=? AND questionType=? AND chapter like ? "
							+ "AND questionId NOT IN (SELECT questionId FROM quiz)",
					new String[] { bankName, Integer.toString(questionType),
							"%" + chapterPattern + "%" });
		else
			c = db.rawQuery(
					"SELECT questionId,chapter,objective,questionStem,questionAttachmentUrls,"
							+ "answerOptions,answer,answerAttachmentUrls,degreeOfDifficulty,"
							+ "knowledgePoints,proposedAnswerTime,favorite,author "
							+ "FROM question WHERE bank=? AND questionType=? "
							+ "AND questionId NOT IN (SELECT questionId FROM quiz)",
					new String[] { bankName, Integer.toString(questionType) });

		// Only the selected columns are copied. The chapter is put into tags, so a question read
		// here carries its single chapter where an imported one carried its full tag list.
		// authorDate is not set.
		List<Question> result = new ArrayList<Question>();
		while (c.moveToNext()) {
			Question question = new Question();

			question.setQuestionId(c.getString(c.getColumnIndex("questionId")));
			question.setObjective(c.getInt(c.getColumnIndex("objective")) == 1);
			question.setQuestionStem(c.getString(c
					.getColumnIndex("questionStem")));
			question.setQuestionAttachmentUrls(c.getString(c
					.getColumnIndex("questionAttachmentUrls")));

			question.setAnswerOptions(c.getString(c
					.getColumnIndex("answerOptions")));
			question.setAnswer(c.getString(c.getColumnIndex("answer")));
			question.setAnswerAttachmentUrls(c.getString(c
					.getColumnIndex("answerAttachmentUrls")));

			question.setDegreeOfDifficulty(c.getInt(c
					.getColumnIndex("degreeOfDifficulty")));
			question.setKnowledgePoints(c.getString(c
					.getColumnIndex("knowledgePoints")));
			question.setTags(c.getString(c.getColumnIndex("chapter")));
			question.setProposedAnswerTime(c.getInt(c
					.getColumnIndex("proposedAnswerTime")));

			question.setFavorite(c.getInt(c.getColumnIndex("favorite")) == 1);
			question.setAuthor(c.getString(c.getColumnIndex("author")));

			result.add(question);
		}

		c.close();

		return result;
	}

	@SuppressLint("SimpleDateFormat")
	public List<QuizQuestion> queryDoneQuestions(String bankName,
			Date beginTime, Date endTime, boolean errorOnly, boolean ignoreAnswer) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATETIME_FORMAT);
		
		Cursor c = db.rawQuery("SELECT quiz.questionId,chapter,questionType,objective,questionStem," +
						"questionAttachmentUrls,answerOptions,question.answer,question.answerAttachmentUrls," +
						"degreeOfDifficulty,knowledgePoints,proposedAnswerTime,favorite, quiz.answer AS userAnswer," +
						"quiz.answerAttachmentUrls AS userAnswerAttachmentUrls,beginTime,answerTime,correct,author " +
						"FROM quiz JOIN question ON quiz.questionId=question.questionId " +
						" WHERE bank=? " + (errorOnly ? " AND correct=0" : ""),
						new String[] {bankName});

		List<QuizQuestion> result = new ArrayList<QuizQuestion>();
		while (c.moveToNext()) {
			Date quizTime;
			// A row whose beginTime fails to parse ends the whole loop, not just that row, so
			// later rows are not returned.
			try {
				quizTime = sdf.parse(c.getString(c.getColumnIndex("beginTime")));
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage());
				break;
			}
			
			// 只检索自beginTime开始，且早于endTime内的试题
			if ((beginTime == null || !quizTime.before(beginTime)) && (endTime == null || !quizTime.after(endTime))) { 
				
				// The date filter above is inclusive at both ends: a quiz started exactly at
				// endTime is kept. statDoneQuestions, by contrast, uses an exclusive upper bound.
				int questionType = c.getInt(c.getColumnIndex("questionType"));
				if (questionType == 0) {
					ChoiceQuestion question = new ChoiceQuestion();

					question.setChapter(c.getString(c.getColumnIndex("chapter")));
					question.setQuestionId(c
							.getString(c.getColumnIndex("questionId")));
					question.setFavorite(c.getInt(c
							.getColumnIndex("favorite")) == 1);
					
					question.setQuestion(c.getString(c
							.getColumnIndex("questionStem")));
					question.setQuestionAttachmentUrls(c.getString(c
							.getColumnIndex("questionAttachmentUrls")));
					question.setAnswerAttachmentUrls(c.getString(c
							.getColumnIndex("answerAttachmentUrls")));
	
					// Only the first character of question.answer is taken as the correct option
					// number. For an answer of "B" the list holds 'B'.
					List<Character> correctedItemNumbers = new ArrayList<Character>();
					correctedItemNumbers.add(c.getString(
							c.getColumnIndex("answer")).charAt(0));
					question.setCorrectedItemNumbers(correctedItemNumbers);
	
					// ' ' stands for no choice and matches no option number. It stays when the
					// stored user answer is empty.
					char userAnswer = ' ';
					if (!ignoreAnswer && !c.getString(c.getColumnIndex("userAnswer")).isEmpty())
						userAnswer = c.getString(c.getColumnIndex("userAnswer")).charAt(0);
	
					List<ChoiceItem> candidateItems = new ArrayList<ChoiceItem>();
				
					String answerOptions = c.getString(c
							.getColumnIndex("answerOptions"));
					// Each option line is read as a number character, one separator character,
					// then the text. For "A.xxx" the number is 'A' and the text is "xxx". A line
					// shorter than two characters would throw.
					for (String answerOption : answerOptions.split("\n")) {
						ChoiceItem choiceItem = new ChoiceItem();
						choiceItem.setText(answerOption.substring(2));
						choiceItem.setNumber(answerOption.charAt(0));
	
						// 标记该项是否被选中
						if (!ignoreAnswer) {
							choiceItem.setSelected(choiceItem.getNumber() == userAnswer);
							
							boolean candidate = false;
							for (char itemCorrected : question.getCorrectedItemNumbers())
								if (choiceItem.getNumber() == itemCorrected) {
									candidate = true;
									break;
								}
							
							// An option is marked corrected when the user agrees with it: a
							// correct option that was selected, or a wrong option left unselected.
							// With correct 'B' and user answer 'C': A is corrected (wrong and
							// unselected), B is not (correct but missed), C is not (wrong but
							// selected), and D is corrected.
							choiceItem.setCorrected((candidate && choiceItem.isSelected())
								|| (!candidate && !choiceItem.isSelected()));
						}
						
						candidateItems.add(choiceItem);
					}
					question.setCandidateItems(candidateItems);
					
					question.setDegreeOfDifficulty(c.getInt(c.getColumnIndex("degreeOfDifficulty")));
					question.setProposedAnswerTime(c.getInt(c.getColumnIndex("proposedAnswerTime")));
					// knowledgePoints is stored comma-joined and split back here. A null column
					// leaves the field unset.
					if (c.getString(c.getColumnIndex("knowledgePoints")) != null)
						question.setKnowledgePoints(Arrays.asList(c.getString(c.getColumnIndex("knowledgePoints")).split(",")));
	
					if (!ignoreAnswer) {
						try {
							// beginTime already parsed at the top of the loop, so this fallback to
							// the current time is not reached on this path.
							question.setBeginTime(sdf.parse(c.getString(c.getColumnIndex("beginTime"))));
						} catch (ParseException e) {
							Log.e(TAG, e.getMessage());
							question.setBeginTime(new Date());
						}
						question.setUsedTime(c.getInt(c.getColumnIndex("answerTime")));
	
						// Only a stored 1 counts as correct; 0 reads as wrong.
						question.setCorrected(c.getInt(c.getColumnIndex("correct")) == 1);
					}
					question.setAuthor(c.getString(c.getColumnIndex("author")));
	
					result.add(question);
				} else if (questionType == 4) {
					// 简答题
					AnswerQuestion question = new AnswerQuestion();
	
					// A short-answer question gets the reference answer and times only. The user's
					// answer text and correctness are not read back.
					question.setChapter(c.getString(c.getColumnIndex("chapter")));
					question.setQuestionId(c
							.getString(c.getColumnIndex("questionId")));
					question.setFavorite(c.getInt(c
							.getColumnIndex("favorite")) == 1);
					
					question.setQuestion(c.getString(c
							.getColumnIndex("questionStem")));
					question.setQuestionAttachmentUrls(c.getString(c
							.getColumnIndex("questionAttachmentUrls")));
					question.setAnswerAttachmentUrls(c.getString(c
							.getColumnIndex("answerAttachmentUrls")));
	
					question.setReferenceAnswer(c.getString(c
							.getColumnIndex("answer")));
					
					question.setDegreeOfDifficulty(c.getInt(c.getColumnIndex("degreeOfDifficulty")));
					question.setProposedAnswerTime(c.getInt(c.getColumnIndex("proposedAnswerTime")));
					if (c.getString(c.getColumnIndex("knowledgePoints")) != null)
						question.setKnowledgePoints(Arrays.asList(c.getString(c.getColumnIndex("knowledgePoints")).split(",")));
	
					if (!ignoreAnswer) {
						try {
							question.setBeginTime(sdf.parse(c.getString(c.getColumnIndex("beginTime"))));
						} catch (ParseException e) {
							Log.e(TAG, e.getMessage());
							question.setBeginTime(new Date());
						}
						question.setUsedTime(c.getInt(c.getColumnIndex("answerTime")));
					}
					
					question.setAuthor(c.getString(c.getColumnIndex("author")));
	
					result.add(question);
				}
			}
		}
	
		c.close();
		
		return result;
	}

	@SuppressLint("SimpleDateFormat")
	public List<QuizQuestion> queryFavoriteQuestions(String bankName) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATETIME_FORMAT);

		Cursor c = db.rawQuery(
				"SELECT question.questionId,chapter,questionType,objective,questionStem,questionAttachmentUrls,answerOptions,"
						+ "question.answer,question.answerAttachmentUrls,degreeOfDifficulty,knowledgePoints,proposedAnswerTime, "
						+ "quiz.answer AS userAnswer,quiz.answerAttachmentUrls AS userAnswerAttachmentUrls,beginTime,answerTime,correct,author "
						+ "FROM question LEFT JOIN quiz ON question.questionId=quiz.questionId "
						+ " WHERE bank=? AND favorite=1", new String[] { bankName });

		List<QuizQuestion> result = new ArrayList<QuizQuestion>();
		while (c.moveToNext()) {
			int questionType = c.getInt(c.getColumnIndex("questionType"));
			if (questionType == 0) {
				ChoiceQuestion question = new ChoiceQuestion();

				question.setChapter(c.getString(c.getColumnIndex("chapter")));
				question.setQuestionId(c
						.getString(c.getColumnIndex("questionId")));
				question.setFavorite(true);
				
				question.setQuestion(c.getString(c
						.getColumnIndex("questionStem")));
				question.setQuestionAttachmentUrls(c.getString(c
						.getColumnIndex("questionAttachmentUrls")));
						question.setAnswerAttachmentUrls(c.getString(c
						.getColumnIndex("answerAttachmentUrls")));

				List<Character> correctedItemNumbers = new ArrayList<Character>();
				correctedItemNumbers.add(c.getString(
						c.getColumnIndex("answer")).charAt(0));
				question.setCorrectedItemNumbers(correctedItemNumbers);

				// A NULL userAnswer is treated as no answer, which covers every question without a
				// quiz row.
				boolean hasAnswer = !c.isNull(c
						.getColumnIndex("userAnswer"));

				char userAnswer = ' ';
				if (hasAnswer && !c.getString(c.getColumnIndex("userAnswer")).isEmpty())
					userAnswer = c.getString(
							c.getColumnIndex("userAnswer")).charAt(0);

				List<ChoiceItem> candidateItems = new ArrayList<ChoiceItem>();
			
				String answerOptions = c.getString(c
						.getColumnIndex("answerOptions"));
				for (String answerOption : answerOptions.split("\n")) {
					ChoiceItem choiceItem = new ChoiceItem();
					choiceItem.setText(answerOption.substring(2));
					choiceItem.setNumber(answerOption.charAt(0));

					// 标记该项是否被选中
					if (hasAnswer) {
						choiceItem.setSelected(choiceItem.getNumber() == userAnswer);
						
						boolean candidate = false;
						for (char itemCorrected : question.getCorrectedItemNumbers())
							if (choiceItem.getNumber() == itemCorrected) {
								candidate = true;
								break;
							}
						
						choiceItem.setCorrected((candidate && choiceItem.isSelected())
							|| (!candidate && !choiceItem.isSelected()));
					}

					candidateItems.add(choiceItem);
				}
				question.setCandidateItems(candidateItems);

				question.setDegreeOfDifficulty(c.getInt(c
						.getColumnIndex("degreeOfDifficulty")));
				question.setProposedAnswerTime(c.getInt(c
						.getColumnIndex("proposedAnswerTime")));
				if (c.getString(c.getColumnIndex("knowledgePoints")) != null) {
					String[] knowledgePoints = c.getString(
							c.getColumnIndex("knowledgePoints")).split(",");
					question.setKnowledgePoints(Arrays.asList(knowledgePoints));
				}

				if (hasAnswer) {
					try {
						question.setBeginTime(sdf.parse(c.getString(c
								.getColumnIndex("beginTime"))));
					} catch (ParseException e) {
						Log.e(TAG, e.getMessage());
						question.setBeginTime(new Date());
					}
					question.setUsedTime(c.getInt(c
							.getColumnIndex("answerTime")));

					question.setCorrected(c.getInt(c
							.getColumnIndex("correct")) == 1);
				}

				question.setAuthor(c.getString(c.getColumnIndex("author")));

				result.add(question);
			} else if (questionType == 4) {
				AnswerQuestion question = new AnswerQuestion();

				// 简答题
				question.setChapter(c.getString(c.getColumnIndex("chapter")));
				question.setQuestionId(c
						.getString(c.getColumnIndex("questionId")));
				question.setFavorite(true);
				
				question.setQuestion(c.getString(c
						.getColumnIndex("questionStem")));
				question.setQuestionAttachmentUrls(c.getString(c
						.getColumnIndex("questionAttachmentUrls")));
				question.setAnswerAttachmentUrls(c.getString(c
						.getColumnIndex("answerAttachmentUrls")));

				question.setReferenceAnswer(c.getString(c
						.getColumnIndex("answer")));
				
				// Same test as for choice questions: a NULL quiz answer leaves the times unset.
				boolean hasAnswer = !c.isNull(c
						.getColumnIndex("userAnswer"));
				
				question.setDegreeOfDifficulty(c.getInt(c
						.getColumnIndex("degreeOfDifficulty")));
				question.setProposedAnswerTime(c.getInt(c
						.getColumnIndex("proposedAnswerTime")));
				if (c.getString(c.getColumnIndex("knowledgePoints")) != null) {
					String[] knowledgePoints = c.getString(
							c.getColumnIndex("knowledgePoints")).split(",");
					question.setKnowledgePoints(Arrays.asList(knowledgePoints));
				}

				if (hasAnswer) {
					try {
						question.setBeginTime(sdf.parse(c.getString(c
								.getColumnIndex("beginTime"))));
					} catch (ParseException e) {
						Log.e(TAG, e.getMessage());
						question.setBeginTime(new Date());
					}
					question.setUsedTime(c.getInt(c
							.getColumnIndex("answerTime")));
				}
				
				question.setAuthor(c.getString(c.getColumnIndex("author")));

				result.add(question);
			}
		}
	
		c.close();

		return result;
	}

	@SuppressLint("SimpleDateFormat")
	public Date queryEarliestAnswerQuestionTime(String bankName) {
		Date result = null;
		
		Cursor c = db.rawQuery("SELECT beginTime " +
				" FROM quiz INNER JOIN question ON quiz.questionId=question.questionId  WHERE bank=?" +
				" ORDER BY beginTime ASC LIMIT 1", 
				new String[]{bankName});
		if (c.moveToNext()) {
			try {
				result = new SimpleDateFormat(DATETIME_FORMAT).parse(c.getString(c.getColumnIndex("beginTime")));
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		
		c.close();
		
		return result;
	}
	
	@SuppressLint("SimpleDateFormat")
	public QuestionStatItem statDoneQuestions(String bankName, Date beginTime, Date endTime) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATETIME_FORMAT);
		QuestionStatItem result = new QuestionStatItem();
		
		// COUNT and SUM always yield one row, even when nothing matches, so moveToNext is not
		// checked. SUM skips NULL values.
		Cursor c = db.rawQuery("SELECT count(*) AS totalCount, SUM(correct) AS correctCount " +
				" FROM quiz INNER JOIN question ON quiz.questionId=question.questionId" +
				" WHERE bank=? AND beginTime>=? AND beginTime<?", 
				new String[]{bankName, sdf.format(beginTime), sdf.format(endTime)});
		c.moveToNext();
		result.setBeginTime(beginTime);
		result.setEndTime(endTime);
		result.setAnsweredCount(c.getInt(c.getColumnIndex("totalCount")));
		result.setCorrectCount(c.getInt(c.getColumnIndex("correctCount")));
		c.close();

		// A second query is needed because SUM(correct) cannot tell NULL rows from wrong ones.
		c = db.rawQuery("SELECT count(*) AS unknownCount FROM quiz INNER JOIN question ON quiz.questionId=question.questionId" +
				" WHERE bank=? AND beginTime>=? AND beginTime<? AND correct IS NULL", 
				new String[]{bankName, sdf.format(beginTime), sdf.format(endTime)});
		c.moveToNext();
		result.setUnknownCount(c.getInt(c.getColumnIndex("unknownCount")));
		c.close();

		return result;
	}

	/**
	 * Sets or clears the favorite flag as 1 or 0. An unknown id matches no row and changes
	 * nothing.
	 */
	public void favoriteQuestion(String questionId, boolean favorite) {
		db.execSQL("UPDATE question SET favorite=? WHERE questionId=?",
				new Object[] { favorite ? 1 : 0, questionId });
	}

	/**
	 * Removes the user's answer to one question and lowers answeredCount on both the chapter row
	 * and the type row, plus correctCount when the answer was correct. The join finds bank, type
	 * and chapter only when a quiz row exists; with no answer, bankName stays null and nothing is
	 * written. totalCount is untouched because the question stays in the bank.
	 */
	public void undoQuestion(String questionId) {
		String bankName = null;
		int questionType = -1;
		String chapter = null;
		Boolean correct = null;

		Cursor c;
		
		c = db.rawQuery("SELECT bank,questionType, chapter,correct FROM quiz JOIN question ON quiz.questionId=question.questionId WHERE quiz.questionId=?",
				new String[] { questionId });
		if (c.moveToNext()) {
			bankName = c.getString(c.getColumnIndex("bank"));
			questionType = c.getInt(c.getColumnIndex("questionType"));
			chapter = c.getString(c.getColumnIndex("chapter"));
			// A NULL correct stays null here and, like false, lowers only answeredCount below.
			if (!c.isNull(c.getColumnIndex("correct")))
				correct = c.getInt(c.getColumnIndex("correct")) == 1;
		}
		c.close();
		
		if (bankName != null) {
			db.beginTransaction();

			// 删除问题的答案信息
			db.execSQL("DELETE FROM quiz WHERE questionId=?",
					new Object[] { questionId });

			if (correct != null && correct) {
				db.execSQL(
						"UPDATE quiz_stat SET answeredCount=answeredCount-1,correctCount=correctCount-1 WHERE bank=? AND questionType=? AND chapter=?",
						new Object[] { bankName, QUESTION_TYPES[questionType],
								chapter });
				db.execSQL(
						"UPDATE quiz_stat SET answeredCount=answeredCount-1,correctCount=correctCount-1 WHERE bank=? AND questionType=? AND chapter IS NULL",
						new Object[] { bankName, QUESTION_TYPES[questionType] });
			} else {
				db.execSQL(
						"UPDATE quiz_stat SET answeredCount=answeredCount-1 WHERE bank=? AND questionType=? AND chapter=?",
						new Object[] { bankName, QUESTION_TYPES[questionType],
								chapter });
				db.execSQL(
						"UPDATE quiz_stat SET answeredCount=answeredCount-1 WHERE bank=? AND questionType=? AND chapter IS NULL",
						new Object[] { bankName, QUESTION_TYPES[questionType] });
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	@SuppressLint("SimpleDateFormat")
	public void saveQuizAnswer(String bankName, List<QuizQuestion> questions,
			int correctAnswerCount) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATETIME_FORMAT);

		db.beginTransaction();

		for (int i = 0; i < questions.size(); i++) {
			QuizQuestion question = questions.get(i);

			// Whether a row exists decides between UPDATE and INSERT, and whether answeredCount
			// grows. Its correct value decides how a repeat answer changes correctCount.
			Cursor c = db
					.rawQuery(
							"SELECT correct FROM quiz WHERE questionId=? ORDER BY beginTime DESC LIMIT 1",
							new String[] { question.getQuestionId() });
			boolean quizExists = false;
			boolean wasCorrect = false;
			if (c.moveToNext()) {
				quizExists = true;
				// c.isNull(0) guards a NULL correct, which counts as not correct.
				wasCorrect = !c.isNull(0) && c.getInt(0) == 1;
			}
			c.close();

			if (question instanceof ChoiceQuestion) {
				ChoiceQuestion choiceQuestion = (ChoiceQuestion) question;

				// Selected option numbers are joined with commas in list order: selecting A and C
				// gives "A,C", and no selection gives the empty string.
				String answer = "";
				for (ChoiceItem choiceItem : choiceQuestion.getCandidateItems()) {
					if (choiceItem.isSelected()) {
						if (!"".equals(answer))
							answer += ",";
						answer += choiceItem.getNumber();
					}
				}

				if (quizExists) {
					db.execSQL(
							"UPDATE quiz set answer=?,correct=?,beginTime=?,answerTime=? WHERE questionId=?",
							new Object[] { answer,
									choiceQuestion.getCorrected(),
									sdf.format(choiceQuestion.getBeginTime()),
									choiceQuestion.getUsedTime(),
									choiceQuestion.getQuestionId() });
				} else {
					db.execSQL(
							"INSERT INTO quiz (questionId,answer,correct,beginTime,answerTime) VALUES (?,?,?,?,?)",
							new Object[] { choiceQuestion.getQuestionId(),
									answer, choiceQuestion.getCorrected(),
									sdf.format(choiceQuestion.getBeginTime()),
									choiceQuestion.getUsedTime() });
				}

				// 统计信息
				if (!quizExists) {
					if (choiceQuestion.getCorrected()) { // 答对
						// The chapter row is found through the chapter carried on the question
						// object, so it must equal the chapter stored for that question in
						// question.
						db.execSQL(
								"UPDATE quiz_stat SET answeredCount=answeredCount+1,correctCount=correctCount+1 WHERE bank=? AND questionType=? AND chapter=?",
								new Object[] { bankName, QUESTION_TYPES[0],
										choiceQuestion.getChapter() });
						db.execSQL(
								"UPDATE quiz_stat SET answeredCount=answeredCount+1,correctCount=correctCount+1 WHERE bank=? AND questionType=? AND chapter IS NULL",
								new Object[] { bankName, QUESTION_TYPES[0] });
					} else {
						// 答错
						db.execSQL(
								"UPDATE quiz_stat SET answeredCount=answeredCount+1 WHERE bank=? AND questionType=? AND chapter=?",
								new Object[] { bankName, QUESTION_TYPES[0],
										choiceQuestion.getChapter() });
						db.execSQL(
								"UPDATE quiz_stat SET answeredCount=answeredCount+1 WHERE bank=? AND questionType=? AND chapter IS NULL",
								new Object[] { bankName, QUESTION_TYPES[0] });
					}
				} else {
					// 重新答题
					if (choiceQuestion.getCorrected() && !wasCorrect) { // 答对
						// A repeat answer leaves answeredCount as it is; correctCount changes only
						// when the result differs from the last one.
						db.execSQL(
								"UPDATE quiz_stat SET correctCount=correctCount+1 WHERE bank=? AND questionType=? AND chapter=?",
								new Object[] { bankName, QUESTION_TYPES[0],
										choiceQuestion.getChapter() });
						db.execSQL(
								"UPDATE quiz_stat SET correctCount=correctCount+1 WHERE bank=? AND questionType=? AND chapter IS NULL",
								new Object[] { bankName, QUESTION_TYPES[0] });
					} else if (!choiceQuestion.getCorrected() && wasCorrect) { // 答错
						// Example: stored correct 1, new answer wrong. Both rows lose one
						// correctCount while answeredCount stays, so a chapter at 10 answered and
						// 8 correct becomes 10 and 7.
						db.execSQL(
								"UPDATE quiz_stat SET correctCount=correctCount-1 WHERE bank=? AND questionType=? AND chapter=?",
								new Object[] { bankName, QUESTION_TYPES[0],
										choiceQuestion.getChapter() });
						db.execSQL(
								"UPDATE quiz_stat SET correctCount=correctCount-1 WHERE bank=? AND questionType=? AND chapter IS NULL",
								new Object[] { bankName, QUESTION_TYPES[0] });
					}
				}
			} else if (question instanceof AnswerQuestion) {
			AnswerQuestion answerQuestion = (AnswerQuestion) question;

			// A short answer has no correct value, and it is left out of both statements, so
			// correctCount never moves for these questions here.
			String answer = answerQuestion.getUserAnswer();

			if (quizExists) {
				// A missing beginTime is replaced by the current time, so the stored column always
				// holds a formatted value.
				db.execSQL(
						"UPDATE quiz set answer=?,beginTime=?,answerTime=? WHERE questionId=?",
						new Object[] {
								answer,
								sdf.format(answerQuestion.getBeginTime() == null ? new Date()
										: answerQuestion.getBeginTime()),
								answerQuestion.getUsedTime(),
								answerQuestion.getQuestionId() });
			} else {
				db.execSQL(
						"INSERT INTO quiz (questionId,answer,beginTime,answerTime) VALUES (?,?,?,?)",
						new Object[] {
								answerQuestion.getQuestionId(),
								answer,
								sdf.format(answerQuestion.getBeginTime() == null ? new Date()
										: answerQuestion.getBeginTime()),
								answerQuestion.getUsedTime() });
			}

			// 统计信息
			if (!quizExists) {
				// Only a first answer raises answeredCount. A repeat answer overwrites the row and
				// leaves the counters as they are.
				db.execSQL(
						"UPDATE quiz_stat SET answeredCount=answeredCount+1 WHERE bank=? AND questionType=? AND chapter=?",
						new Object[] { bankName, QUESTION_TYPES[4],
								answerQuestion.getChapter() });
				db.execSQL(
						"UPDATE quiz_stat SET answeredCount=answeredCount+1 WHERE bank=? AND questionType=? AND chapter IS NULL",
						new Object[] { bankName, QUESTION_TYPES[4] });
			}
		}
		}

		// The commit happens once for the whole batch, after every question has been processed.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	@SuppressLint("SimpleDateFormat")
	public long saveActionLog(Date time, String action, String details) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATETIME_FORMAT);
		
		db.beginTransaction();

		db.execSQL(
				"INSERT INTO action_log (time,action,details) VALUES (?,?,?)",
				new Object[] { sdf.format(time), action, details });

		db.setTransactionSuccessful();
		db.endTransaction();
		
		Cursor c = db.rawQuery("SELECT last_insert_rowid() AS newid", new String[] { });
		c.moveToNext();
		// The id is read as text and parsed to a long.
		long newid = Long.parseLong(c.getString(c.getColumnIndex("newid")));
		c.close();
		
		return newid;
	}

	@SuppressLint("SimpleDateFormat")
	public List<ActionLog> queryActionLogsToUpload(int maxCount) {
		List<ActionLog> result = new ArrayList<ActionLog>();
		
		Cursor c = db.rawQuery("SELECT _id,time,action,details FROM action_log WHERE uploaded=0 ORDER BY time ASC " +
				" LIMIT ?", new String[] { Integer.toString(maxCount) } );
		
		SimpleDateFormat sdf = new SimpleDateFormat(DATETIME_FORMAT);
		while (c.moveToNext()) {
			try {
				// Each ActionLog carries its _id, which setActionLogUploaded takes once the entry
				// is sent.
				result.add(new ActionLog(Long.parseLong(c.getString(c.getColumnIndex("_id"))), sdf.parse(c.getString(c.getColumnIndex("time"))), 
						c.getString(c.getColumnIndex("action")), c.getString(c.getColumnIndex("details"))));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		c.close();
		
		return result;
	}
	
	/**
	 * Marks one entry so queryActionLogsToUpload no longer returns it. An unknown id changes
	 * nothing.
	 */
	public void setActionLogUploaded(long id) {
		db.beginTransaction();
		
		db.execSQL("UPDATE action_log SET uploaded=1 WHERE _id=?", new Object[] { id });
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	@SuppressLint("SimpleDateFormat")
	public void saveDiskCacheInfo(Date time, String remoteUrl, String localPath, String purpose, String fileType, long fileSize) {
		// 检查是否已有记录
		Cursor c = db.rawQuery("SELECT count(*) as fileCount FROM disk_cache WHERE localPath=?", 
				new String[] { localPath });
		c.moveToNext();
		// count(*) is read as text and parsed; any non-zero count means the path is already
		// recorded.
		boolean fileExists = Long.parseLong(c.getString(c.getColumnIndex("fileCount"))) != 0;
		c.close();
		
		SimpleDateFormat sdf = new SimpleDateFormat(DATETIME_FORMAT);
		
		db.beginTransaction();
		if (!fileExists)
			db.execSQL("INSERT INTO disk_cache (time,remoteUrl,localPath,purpose,fileType,fileSize) VALUES (?,?,?,?,?,?)", 
					new Object[] { sdf.format(time), remoteUrl, localPath, purpose, fileType, fileSize });
		else {
			db.execSQL("UPDATE disk_cache SET time=?,remoteUrl=?,purpose=?,fileType=?,fileSize=? WHERE localPath=?", 
					new Object[] { sdf.format(time), remoteUrl, purpose, fileType, fileSize, localPath });
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	@SuppressLint("SimpleDateFormat")
	public DiskCacheInfo findDiskCacheInfo(String purpose) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATETIME_FORMAT);
		
		DiskCacheInfo result = new DiskCacheInfo();
		// With a null purpose both the WHERE clause and its argument are dropped, so the argument
		// array must stay empty to match the statement.
		Cursor c = db.rawQuery("SELECT time,remoteUrl,localPath,purpose,fileType,fileSize FROM disk_cache" + 
					(purpose == null ? "" : " WHERE purpose=?"),
					purpose == null ? new String[] {} : new String[] { purpose });
		
		List<DiskCacheInfo.FileInfo> fileInfos = new ArrayList<DiskCacheInfo.FileInfo>();
		int fileTotalCount = 0;
		long fileTotalSize = 0;
		while (c.moveToNext()) {
			long fileSize = Long.parseLong(c.getString(c.getColumnIndex("fileSize")));
			fileTotalCount++;
			fileTotalSize += fileSize;

			try {
				// FileInfo is an inner class of DiskCacheInfo, so each one is created on the
				// result instance.
				fileInfos.add(result.new FileInfo(
						sdf.parse(c.getString(c.getColumnIndex("time"))), 
						c.getString(c.getColumnIndex("remoteUrl")), 
						c.getString(c.getColumnIndex("localPath")), 
						c.isNull(c.getColumnIndex("purpose")) ? null : c.getString(c.getColumnIndex("purpose")), 
						c.getString(c.getColumnIndex("fileType")), 
						fileSize));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		c.close();
		
		result.setFileInfos(fileInfos);
		result.setFileCount(fileTotalCount);
		result.setTotalSize(fileTotalSize);
		
		return result;
	}

	/**
	 * Deletes the cache records for one purpose, or every record when purpose is null. Only table
	 * rows are deleted here; no file is touched.
	 */
	public void removeDiskCacheInfo(String purpose) {
		db.beginTransaction();
		db.execSQL("DELETE FROM disk_cache" + (purpose == null ? "" : " WHERE purpose=?"),
				purpose == null ? new Object[] {} : new Object[] { purpose });
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Recomputes a bank's statistics from scratch: answered and correct counts come from its quiz
	 * rows grouped by type and chapter, question counts come from the question table, and
	 * saveQuizData then writes the result. A type or chapter with no answers forms no group, so
	 * this pass does not rewrite its stat rows.
	 */
	public void updateQuizStat(String bankName) {
		List<QuizData> result = new ArrayList<QuizData>();
		
		Cursor c;
		
		// -1 and "" mean no group has started yet, so the first row fills the initial objects
		// instead of creating new ones.
		int lastQuestionType = -1;
		String lastChapter = "";
		QuizData quizData = new QuizData();
		QuizData.ChapterData chapterData = new QuizData.ChapterData();
		// Sorting by type, then chapter, lets the loop start a new group whenever either value
		// differs from the previous row. Each group is added once, when it starts, and filled
		// through the same reference; a new type starts with a new chapter group.
		c = db.rawQuery("SELECT quiz.questionId,question.questionType,question.chapter,quiz.correct FROM quiz INNER JOIN question ON quiz.questionId=question.questionId " +
				"WHERE question.bank=? ORDER BY question.questionType,question.chapter", new String[] { bankName } );
		while (c.moveToNext()) {
			// The chapter comparison below needs a non-null chapter; saveQuestion never stores a
			// null one.
			int questionType = Integer.parseInt(c.getString(c.getColumnIndex("questionType")));
			String chapter = c.getString(c.getColumnIndex("chapter"));
			Boolean correct = null;
			if (!c.isNull(c.getColumnIndex("correct")))
				correct = Integer.parseInt(c.getString(c.getColumnIndex("correct"))) == 1;
			
			// Trace for rows (0,A), (0,A), (0,B), (4,A): type 0 gets chapter A with 2 answers and
			// chapter B with 1. Type 4 then resets lastChapter, so its chapter A becomes a new
			// group instead of continuing type 0's.
			if (questionType != lastQuestionType) {
				if (lastQuestionType == -1)
					quizData.setTypeName(QUESTION_TYPES[questionType]);
				else {
					quizData = new QuizData();
					quizData.setTypeName(QUESTION_TYPES[questionType]);
					chapterData = new QuizData.ChapterData();
					// Resetting lastChapter forces the chapter check below to start a group under
					// the new type, even when the chapter name repeats.
					lastChapter = "";
				}
				result.add(quizData);
				
				lastQuestionType = questionType;
			}
			
			// Each joined row is one answered question, so answeredCount is a row count. Only a
			// correct value of 1 adds to correctCount; 0 and NULL do not.
			quizData.incAnsweredCount();
			if (correct != null && correct)
				quizData.incCorrectCount();
			
			if (!chapter.equals(lastChapter)) {
				if (lastChapter.equals(""))
					chapterData.setChapterName(chapter);
				else {
					chapterData =  new QuizData.ChapterData();
					chapterData.setChapterName(chapter);
				}
				quizData.addChapterData(chapterData);
				
				lastChapter = chapter;
			}
			chapterData.incAnsweredCount();
			if (correct != null && correct)
				chapterData.incCorrectCount();
		}
		c.close();
				
		// Question counts include unanswered questions, so totalCount covers the whole type or
		// chapter and not only the answered questions.
		for (QuizData oneQuizData : result) {
			// The type name is mapped back to its integer code because question stores
			// questionType as a number.
			c = db.rawQuery("SELECT count(*) FROM question WHERE bank=? AND questionType=? ", 
							new String[] { bankName, Integer.toString(QUESTION_TYPE_IDS.get(oneQuizData.getTypeName())) } );
			c.moveToNext();
			oneQuizData.setQuestionCount(Integer.parseInt(c.getString(0)));
			c.close();
			
			for (QuizData.ChapterData oneChaperData : oneQuizData.getChapterData()) {
				c = db.rawQuery("SELECT count(*) FROM question WHERE bank=? AND questionType=? AND chapter=? ", 
								new String[] { bankName, Integer.toString(QUESTION_TYPE_IDS.get(oneQuizData.getTypeName())), oneChaperData.getChapterName() } );
				c.moveToNext();
				oneChaperData.setQuestionCount(Integer.parseInt(c.getString(0)));
				c.close();
			}
		}

		// saveQuizData inserts every group when the bank has no stat rows and otherwise overwrites
		// the matching existing rows.
		saveQuizData(bankName, result);
	}

	/**
	 * Closes the shared handle. db is never reopened, so this instance cannot be used afterwards.
	 */
	public void closeDB() {
		db.close();
	}
}
