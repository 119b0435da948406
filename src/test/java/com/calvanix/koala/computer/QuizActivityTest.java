/*
 * Tests of the quiz screen for choice questions, plus static helpers that the other test classes
 * call. startQuiz opens the main screen if none exists, then a QuizActivity built from type and
 * chapter extras; fragment returns its pager fragment, choose taps an option as a user would, and
 * rightOption finds the key. The tests answer six drawn questions and check grading, what is
 * saved, the info panel, time per page, favourites, the answer sheet, the pace warning, back
 * confirmation and redoing wrong answers. They read results both from the screen's views and from
 * QuizServiceImpl.
 */
package com.calvanix.koala.computer;

import static com.calvanix.koala.computer.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.calvanix.koala.computer.adapter.ChoiceQuestionsAdapter;
import com.calvanix.koala.core.model.ChoiceItem;
import com.calvanix.koala.core.model.ChoiceQuestion;
import com.calvanix.koala.core.model.QuizData;
import com.calvanix.koala.core.model.QuizQuestion;
import com.calvanix.koala.core.service.QuizService;
import com.calvanix.koala.core.service.QuizServiceImpl;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class QuizActivityTest extends AppTestBase {
	/**
	 * The bank that these quizzes and QuizServiceTest read answers and statistics from.
	 */
	static final String BANK = "计算机应用基础";

	/** Opens a quiz from the main screen, which is opened first as in the app */
	static QuizActivity startQuiz(String type, String chapter) {
		// A quiz is always opened with a main screen behind it, as in the app; an existing one is
		// reused.
		if (MainActivity.mainActivity == null) {
			Robolectric.buildActivity(MainActivity.class).setup();
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuizActivity.class);
		intent.putExtra("type", type);
		// Without a chapter extra the quiz draws from the whole bank.
		if (chapter != null) {
			intent.putExtra("chapter", chapter);
		}
		return Robolectric.buildActivity(QuizActivity.class, intent).setup().get();
	}

	static QuizActivity.PlaceholderFragment fragment(QuizActivity quiz) {
		return (QuizActivity.PlaceholderFragment) quiz.getFragmentManager().findFragmentById(R.id.container);
	}

	/** Taps an option of a choice question's page, as the user does */
	static void choose(QuizActivity quiz, int page, int option) {
		QuizActivity.PlaceholderFragment fragment = fragment(quiz);
		ListView list = (ListView) fragment.viewList.get(page).findViewById(R.id.choiceItems);
		// A ListView makes its row views only during layout, so without this measure and layout
		// getChildAt would return null; height is capped at 800 px.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, list.getMeasuredHeight());
		// The tap goes through the list's item click handling, which records the answer and moves
		// the pager on.
		list.performItemClick(list.getChildAt(option), option, option);
	}

	/** The option number that is right for a choice question */
	static int rightOption(QuizQuestion question) {
		ChoiceQuestion choice = (ChoiceQuestion) question;
		// Returns the index of the first candidate whose number is in the key; a question with no
		// such item fails with AssertionError.
		for (int i = 0; i < choice.getCandidateItems().size(); i++) {
			if (choice.getCorrectedItemNumbers().contains(choice.getCandidateItems().get(i).getNumber())) {
				return i;
			}
		}
		throw new AssertionError();
	}

	@Test
	public void choiceQuizIsAnsweredGradedSavedAndShown() throws Exception {
		MainActivityTest.logIn();
		QuizActivity quiz = startQuiz("选择题", null);
		QuizActivity.PlaceholderFragment fragment = fragment(quiz);
		List<QuizQuestion> questions = fragment.mQuestions;
		assertEquals(6, questions.size());
		View submit = quiz.findViewById(R.id.submit);
		for (int i = 0; i < 6; i++) {
			// the first question is answered wrong, the others right
			choose(quiz, i, i == 0 ? (rightOption(questions.get(0)) + 1) % 4 : rightOption(questions.get(i)));
			// The pager advances after each answer until it stays on the last page, 5, and submit
			// appears only once the sixth is answered.
			assertEquals(i < 5 ? i + 1 : 5, fragment.viewPager.getCurrentItem());
			assertEquals(i == 5, submit.getVisibility() == View.VISIBLE);
		}
		// the page on screen at submit keeps its seconds too
		Thread.sleep(1100);
		// Sleeping past one second makes the last page's seconds at least 1, as checked below.
		submit.performClick();

		ChoiceQuestion wrong = (ChoiceQuestion) questions.get(0);
		assertFalse(wrong.getCorrected());
		assertTrue(((ChoiceQuestion) questions.get(1)).getCorrected());
		for (ChoiceItem item : wrong.getCandidateItems()) {
			// After grading, an item is marked right when its selection matches the key: the
			// chosen wrong option and the unchosen right option are both not right.
			assertEquals(item.isSelected() == wrong.getCorrectedItemNumbers().contains(item.getNumber()), item.isCorrected());
		}
		ListView options = (ListView) fragment.viewList.get(0).findViewById(R.id.choiceItems);
		assertTrue(((ChoiceQuestionsAdapter) options.getAdapter()).getItem(0).isAnswerKnown());

		QuizService quizService = QuizServiceImpl.getInstance(quiz);
		// With the fourth argument false all six saved answers come back; with it true only the
		// one wrong answer does.
		List<QuizQuestion> done = quizService.queryDoneQuestions(BANK, null, null, false, false);
		assertEquals(6, done.size());
		int lastSeconds = -1;
		for (QuizQuestion question : done) {
			if (question.getQuestionId().equals(questions.get(5).getQuestionId())) {
				lastSeconds = question.getUsedTime();
			}
		}
		assertTrue(lastSeconds >= 1);
		List<QuizQuestion> wrongOnes = quizService.queryDoneQuestions(BANK, null, null, true, false);
		assertEquals(1, wrongOnes.size());
		assertEquals(wrong.getQuestionId(), wrongOnes.get(0).getQuestionId());
		// Entry 0 of the statistics holds the choice questions: six answered, five right.
		QuizData choiceStat = quizService.getQuizData(BANK).get(0);
		assertEquals(6, choiceStat.getAnsweredCount());
		assertEquals(5, choiceStat.getCorrectCount());

		View info = quiz.findViewById(R.id.questionInfo);
		assertEquals(View.VISIBLE, info.getVisibility());
		String points = ((TextView) info.findViewById(R.id.knowledgePoints)).getText().toString();
		// The info panel shown after submit gives knowledge points, author and a used time other
		// than "不到1秒".
		assertTrue(points, points.startsWith("知识点：") && points.endsWith("知识点"));
		assertTrue(((TextView) info.findViewById(R.id.author)).getText().toString().contains("张老师"));
		assertFalse(((TextView) info.findViewById(R.id.usedTime)).getText().toString().contains("不到1秒"));
	}

	@Test
	public void chapterQuizDrawsOnlyThatChapter() throws Exception {
		MainActivityTest.logIn();
		QuizActivity quiz = startQuiz("选择题", "Word的使用");
		List<QuizQuestion> questions = fragment(quiz).mQuestions;
		assertEquals(2, questions.size());
		for (QuizQuestion q : questions) {
			assertEquals("Word的使用", q.getChapter());
		}
		// the seconds spent on a page are kept on that page's question
		Thread.sleep(1100);
		choose(quiz, 0, 0);
		assertTrue(questions.get(0).getUsedTime() >= 1);
		assertEquals(0, questions.get(1).getUsedTime());
	}

	@Test
	public void favouriteAnswerSheetPaceAndBack() throws Exception {
		MainActivityTest.logIn();
		QuizActivity quiz = startQuiz("选择题", null);
		QuizActivity.PlaceholderFragment fragment = fragment(quiz);
		ImageButton favorite = (ImageButton) quiz.findViewById(R.id.favorite);
		// The first question is saved as a favourite and the button switches to the heart image.
		favorite.performClick();
		String id = fragment.mQuestions.get(0).getQuestionId();
		assertEquals(id, QuizServiceImpl.getInstance(quiz).queryFavoriteQuestions(BANK).get(0).getQuestionId());
		assertEquals(R.drawable.heart, shadowOf(favorite.getDrawable()).getCreatedFromResId());

		quiz.findViewById(R.id.answerSheet).performClick();
		AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
		GridView grid = (GridView) sheet.findViewById(R.id.gridView);
		// Picking cell 3 of the answer sheet moves the pager to page 3.
		grid.performItemClick(null, 3, 3);
		assertEquals(3, fragment.viewPager.getCurrentItem());

		choose(quiz, 3, 0);
		choose(quiz, 4, 0);
		// Two answers given at once, then one second of main-looper time, bring up the pace
		// warning toast; the elapsed clock reads as two digits, a colon and two digits.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(AppHarness.toastTexts().contains("答题速度偏快，请仔细审题"));
		String elapsed = ((TextView) quiz.findViewById(R.id.elapsedTime)).getText().toString();
		assertTrue(elapsed, elapsed.matches("\\d\\d:\\d\\d"));

		// on a screen too short for all options, the last one is changed for the first
		choose(quiz, 5, 3);
		ListView list = (ListView) fragment.viewList.get(5).findViewById(R.id.choiceItems);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 50);
		list.performItemClick(list.getChildAt(0), 0, 0);
		ChoiceQuestionsAdapter options = (ChoiceQuestionsAdapter) list.getAdapter();
		assertTrue(options.getItem(0).isSelected());
		assertFalse(options.getItem(3).isSelected());

		quiz.onBackPressed();
		// Back does not finish right away but shows a confirmation dialog; its yes button finishes
		// the quiz.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("取消测验", ((TextView) confirm.getWindow().findViewById(R.id.title)).getText().toString());
		confirm.getWindow().findViewById(R.id.yes).performClick();
		assertTrue(quiz.isFinishing());
	}

	@Test
	public void redoRetakesTheWrongAnswers() throws Exception {
		MainActivityTest.logIn();
		QuizActivity quiz = startQuiz("选择题", null);
		List<QuizQuestion> questions = fragment(quiz).mQuestions;
		for (int i = 0; i < 6; i++) {
			// All six are answered wrong so that the redo quiz has six questions to draw.
			choose(quiz, i, (rightOption(questions.get(i)) + 1) % 4);
		}
		quiz.findViewById(R.id.submit).performClick();

		// The intent carries only the redo flag, with no type or chapter; the quiz draws the six
		// wrong answers.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuizActivity.class);
		intent.putExtra("redo", true);
		QuizActivity redo = Robolectric.buildActivity(QuizActivity.class, intent).setup().get();
		questions = fragment(redo).mQuestions;
		assertEquals(6, questions.size());
		for (int i = 0; i < 6; i++) {
			choose(redo, i, rightOption(questions.get(i)));
		}
		redo.findViewById(R.id.submit).performClick();
		QuizService quizService = QuizServiceImpl.getInstance(redo);
		// Once redone right, no wrong answers are left and the choice statistics read six of six.
		assertTrue(quizService.queryDoneQuestions(BANK, null, null, true, false).isEmpty());
		QuizData choiceStat = quizService.getQuizData(BANK).get(0);
		assertEquals(6, choiceStat.getAnsweredCount());
		assertEquals(6, choiceStat.getCorrectCount());
	}
}
