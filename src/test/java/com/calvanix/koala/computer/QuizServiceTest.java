/*
 * Tests QuizServiceImpl directly, on the bank that logIn downloads before each test. Helpers save
 * choice answers as right or wrong at a chosen time, find one chapter's statistics and build past
 * dates. The tests cover drawing questions, queries of done, wrong and favourite questions,
 * statistics per day, undo, repeat answers, and how statistics follow questions that are moved or
 * removed when the bank is downloaded again.
 */
package com.calvanix.koala.computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvanix.koala.core.model.AnswerQuestion;
import com.calvanix.koala.core.model.ChoiceItem;
import com.calvanix.koala.core.model.ChoiceQuestion;
import com.calvanix.koala.core.model.QuestionBankUpdateStat;
import com.calvanix.koala.core.model.QuestionStatItem;
import com.calvanix.koala.core.model.QuizData;
import com.calvanix.koala.core.model.QuizQuestion;
import com.calvanix.koala.core.service.KoalaServiceImpl;
import com.calvanix.koala.core.service.QuizService;
import com.calvanix.koala.core.service.QuizServiceImpl;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class QuizServiceTest extends AppTestBase {
	private static final String BANK = QuizActivityTest.BANK;
	private QuizService quiz;

	@Before
	public void loadBank() throws Exception {
		MainActivityTest.logIn();
		quiz = QuizServiceImpl.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Saves choice answers, right or wrong, begun at the given time */
	private void answer(List<QuizQuestion> questions, boolean right, Date time) {
		// A wrong answer selects the option after the key, wrapping over four options; saveAnswer
		// gets the list size when all are right and 0 otherwise.
		for (QuizQuestion question : questions) {
			ChoiceQuestion q = (ChoiceQuestion) question;
			int option = QuizActivityTest.rightOption(q);
			for (int i = 0; i < q.getCandidateItems().size(); i++) {
				q.getCandidateItems().get(i).setSelected(i == (right ? option : (option + 1) % 4));
			}
			q.setCorrected(right);
			q.setBeginTime(time);
		}
		quiz.saveAnswer(BANK, questions, right ? questions.size() : 0);
	}

	/** A chapter's statistics among the choice questions */
	private QuizData.ChapterData chapter(String name) {
		// Only entry 0 of the statistics, the choice questions, is searched; null means that
		// chapter has no choice questions.
		for (QuizData.ChapterData c : quiz.getQuizData(BANK).get(0).getChapterData()) {
			if (c.getChapterName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	private Date daysAgo(int days) {
		// Calendar keeps the current time of day, so daysAgo(2) is exactly two days before now.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -days);
		return c.getTime();
	}

	@Test
	public void generateQuestionsDrawsAtMostSixUndoneOfTheChapterAsked() {
		assertTrue(quiz.hasAnyQuestion(BANK));
		assertFalse(quiz.hasAnyQuestion("没有的题库"));
		List<QuizQuestion> first = quiz.generateQuestions(BANK, null, 0);
		// Twelve choice questions are split six and six; a second draw repeats none of the first,
		// since ids.add returns false on a repeat, and a third draw finds none left.
		assertEquals(6, first.size());
		answer(first, true, new Date());
		List<QuizQuestion> second = quiz.generateQuestions(BANK, null, 0);
		assertEquals(6, second.size());
		Set<String> ids = new HashSet<String>();
		for (QuizQuestion q : first) {
			ids.add(q.getQuestionId());
		}
		for (QuizQuestion q : second) {
			assertTrue(ids.add(q.getQuestionId()));
		}
		answer(second, true, new Date());
		assertTrue(quiz.generateQuestions(BANK, null, 0).isEmpty());

		// The chapter argument matches part of a name, so "xcel" gives the Excel chapter; with 4
		// as the third argument the question drawn is an AnswerQuestion.
		List<QuizQuestion> operate = quiz.generateQuestions(BANK, "xcel", 4);
		assertEquals(1, operate.size());
		assertTrue(operate.get(0) instanceof AnswerQuestion);
		assertEquals("Excel的使用", operate.get(0).getChapter());
	}

	@Test
	public void doneQuestionsFilterWrongOnesTimeAndAnswers() {
		List<QuizQuestion> old = quiz.generateQuestions(BANK, "计算机", 0);
		answer(old, false, daysAgo(2));
		List<QuizQuestion> recent = quiz.generateQuestions(BANK, "ord", 0);
		answer(recent, true, new Date());

		// Two answers from two days ago are wrong and two from today are right, so: all 4, wrong
		// 2, since one day ago 2, up to one day ago 2.
		assertEquals(4, quiz.queryDoneQuestions(BANK, null, null, false, false).size());
		assertEquals(2, quiz.queryDoneQuestions(BANK, null, null, true, false).size());
		assertEquals(2, quiz.queryDoneQuestions(BANK, daysAgo(1), null, false, false).size());
		assertEquals(2, quiz.queryDoneQuestions(BANK, null, daysAgo(1), false, false).size());
		ChoiceQuestion shown = (ChoiceQuestion) quiz.queryDoneQuestions(BANK, null, null, true, false).get(0);
		assertFalse(shown.getCorrected());
		// With the last argument true the answer is stripped: getCorrected is null and no item is
		// selected or has a known answer.
		ChoiceQuestion ignored = (ChoiceQuestion) quiz.queryDoneQuestions(BANK, null, null, true, true).get(0);
		assertNull(ignored.getCorrected());
		for (ChoiceItem item : ignored.getCandidateItems()) {
			assertFalse(item.isSelected() || item.isAnswerKnown());
		}

		// an answer with no option chosen reads back, done and favourite, with none selected
		ChoiceQuestion blank = (ChoiceQuestion) quiz.generateQuestions(BANK, "indows", 0).get(0);
		blank.setCorrected(false);
		blank.setBeginTime(new Date());
		// Saved as wrong with no option selected, which makes three wrong answers in all.
		quiz.saveAnswer(BANK, Arrays.<QuizQuestion>asList(blank), 0);
		quiz.favoriteQuestion(blank.getQuestionId(), true);
		assertEquals(3, quiz.queryDoneQuestions(BANK, null, null, true, false).size());
		for (ChoiceItem item : ((ChoiceQuestion) quiz.queryFavoriteQuestions(BANK).get(0)).getCandidateItems()) {
			assertFalse(item.isSelected());
		}
	}

	@Test
	public void statisticsPerDayAndEarliestAnswer() {
		// Null before any answer is saved.
		assertNull(quiz.queryEarliestAnswerQuestionTime(BANK));
		answer(quiz.generateQuestions(BANK, "计算机", 0), false, daysAgo(2));
		answer(quiz.generateQuestions(BANK, "ord", 0), true, new Date());
		List<QuizQuestion> operate = quiz.generateQuestions(BANK, "ord", 4);
		((AnswerQuestion) operate.get(0)).setUserAnswer("<未提交>");
		quiz.saveAnswer(BANK, operate, 0);

		Date earliest = quiz.queryEarliestAnswerQuestionTime(BANK);
		// Compared in whole seconds with a tolerance of 2 s.
		assertEquals(daysAgo(2).getTime() / 1000, earliest.getTime() / 1000, 2);
		List<QuestionStatItem> days = quiz.statDoneQuestions(BANK, earliest, new Date());
		// Only days with answers appear, oldest first: two days ago 2 answered and 0 right, then
		// today.
		assertEquals(2, days.size());
		assertEquals(2, days.get(0).getAnsweredCount());
		assertEquals(0, days.get(0).getCorrectCount());
		assertEquals(3, days.get(1).getAnsweredCount());
		assertEquals(2, days.get(1).getCorrectCount());
		assertEquals(1, days.get(1).getUnknownCount());
	}

	@Test
	public void favouritesAndUndo() {
		quiz.favoriteQuestion("q005", true);
		quiz.favoriteQuestion("op02", true);
		assertEquals(2, quiz.queryFavoriteQuestions(BANK).size());
		// Removing a favourite leaves only the other one.
		quiz.favoriteQuestion("op02", false);
		assertEquals(Arrays.asList("q005"), Arrays.asList(quiz.queryFavoriteQuestions(BANK).get(0).getQuestionId()));

		List<QuizQuestion> word = quiz.generateQuestions(BANK, "ord", 0);
		answer(word, true, new Date());
		assertEquals(2, chapter("Word的使用").getCorrectCount());
		// Undo removes one saved answer, so the chapter drops to 1 answered and 1 right and that
		// question can be drawn again.
		quiz.undoQuestion(word.get(0).getQuestionId());
		assertEquals(1, chapter("Word的使用").getAnsweredCount());
		assertEquals(1, chapter("Word的使用").getCorrectCount());
		assertEquals(1, quiz.generateQuestions(BANK, "ord", 0).size());
	}

	@Test
	public void statisticsFollowReansweredMovedAndRemovedQuestions() throws Exception {
		List<QuizQuestion> word = quiz.generateQuestions(BANK, "ord", 0);
		// a repeat answer counts once, by its latest result
		answer(word, true, new Date());
		answer(word, false, new Date());
		assertEquals(0, quiz.getQuizData(BANK).get(0).getCorrectCount());
		answer(word, true, new Date());
		answer(word, true, new Date());
		QuizData choice = quiz.getQuizData(BANK).get(0);
		assertEquals(2, choice.getAnsweredCount());
		assertEquals(2, choice.getCorrectCount());
		assertEquals(12, choice.getQuestionCount());

		// q007 moves from Word to Excel with a later author date; q008 is removed
		editData("questions.csv", "Word的使用知识点,Word的使用,1,2025/09/01 10:00:00",
				"Word的使用知识点,Excel的使用,1,2026/01/01 10:00:00");
		// The q008 row is cut out by keeping the text before it and from the q009 row on.
		String text = new String(java.nio.file.Files.readAllBytes(new java.io.File(folder.getRoot(), "questions.csv").toPath()), "UTF-8");
		int q008 = text.indexOf("计算机应用基础,0,q008");
		writeData("questions.csv", text.substring(0, q008) + text.substring(text.indexOf("计算机应用基础,0,q009")));
		// The names are listed again before the update, as logIn does before downloading.
		KoalaServiceImpl.getInstance(RuntimeEnvironment.getApplication()).listQuestionBankNames();
		assertEquals(0, KoalaServiceImpl.getInstance(RuntimeEnvironment.getApplication())
				.updateQuestionBank(BANK, new QuestionBankUpdateStat()));
		// The Word chapter disappears from the choice statistics, Excel grows to 3 questions and
		// the type total drops from 12 to 11; both Word answers were on the moved and removed
		// questions, so none are counted.
		assertNull(chapter("Word的使用"));
		assertEquals(3, chapter("Excel的使用").getQuestionCount());
		assertEquals(0, chapter("Excel的使用").getAnsweredCount());
		choice = quiz.getQuizData(BANK).get(0);
		assertEquals(11, choice.getQuestionCount());
		assertEquals(0, choice.getAnsweredCount());
		assertEquals(0, choice.getCorrectCount());

		answer(quiz.generateQuestions(BANK, "xcel", 0), true, new Date());
		// an operate answer in a chapter that the choice questions also have
		List<QuizQuestion> internet = quiz.generateQuestions(BANK, "nternet", 4);
		((AnswerQuestion) internet.get(0)).setUserAnswer("<未提交>");
		quiz.saveAnswer(BANK, internet, 0);
		// Statistics are rebuilt after the saves so that the counts below include them.
		quiz.updateQuizStat(BANK);
		assertEquals(3, chapter("Excel的使用").getAnsweredCount());
		assertEquals(3, quiz.getQuizData(BANK).get(0).getCorrectCount());
		// The operate answer is not counted in the choice statistics of the same chapter.
		assertEquals(0, chapter("Internet基础").getAnsweredCount());
		// chapters with no answers keep their own counts
		assertEquals(2, chapter("PowerPoint的使用").getQuestionCount());
		assertEquals(0, chapter("PowerPoint的使用").getAnsweredCount());
	}
}
