/*
 * Drives the review screen under Robolectric against answers seeded by answerSix, which fills in
 * and saves a finished quiz through the quiz service singleton. Each test logs in first, then
 * builds ReviewActivity from an Intent whose extras pick the source: no extras for wrong answers,
 * "date" with errorOnly false for one day's quiz, or "favorite" for favourited questions. The
 * helpers read the PlaceholderFragment that currently sits in R.id.container, so a delete shows up
 * either as a new fragment in the container or as the activity finishing.
 */
package com.calvanix.koala.computer;

import static com.calvanix.koala.computer.AppHarness.nextStarted;
import static com.calvanix.koala.computer.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvanix.koala.core.model.ActionLog;
import com.calvanix.koala.core.model.ChoiceQuestion;
import com.calvanix.koala.core.model.QuizQuestion;
import com.calvanix.koala.core.service.KoalaServiceImpl;
import com.calvanix.koala.core.service.QuizService;
import com.calvanix.koala.core.service.QuizServiceImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ReviewActivityTest extends AppTestBase {
	/**
	 * Shared with QuizActivityTest, so the questions seeded here come from the same bank the quiz
	 * tests use.
	 */
	private static final String BANK = QuizActivityTest.BANK;

	/** Answers six choice questions, the first ones wrong, as a finished quiz saves them */
	static List<QuizQuestion> answerSix(int wrong) {
		QuizService quiz = QuizServiceImpl.getInstance(RuntimeEnvironment.getApplication());
		List<QuizQuestion> questions = quiz.generateQuestions(BANK, null, 0);
		// Every question is cast to ChoiceQuestion, so this relies on the generated quiz holding
		// only choice questions. For index i below wrong it selects the option after the right
		// one, wrapping with % 4: a right option of 3 selects option 0.
		for (int i = 0; i < questions.size(); i++) {
			ChoiceQuestion q = (ChoiceQuestion) questions.get(i);
			int option = QuizActivityTest.rightOption(q);
			q.getCandidateItems().get(i < wrong ? (option + 1) % 4 : option).setSelected(true);
			// The corrected flag agrees with the selection, so the saved result matches the
			// options chosen.
			q.setCorrected(i >= wrong);
			q.setBeginTime(new Date());
		}
		// The score passed is the number answered right: six questions with wrong = 3 saves 3.
		quiz.saveAnswer(BANK, questions, questions.size() - wrong);
		return questions;
	}

	private ReviewActivity review(Intent intent) {
		// setup() runs create, start and resume, so the views and the fragment exist before a test
		// reads them.
		return Robolectric.buildActivity(ReviewActivity.class, intent).setup().get();
	}

	private ReviewActivity.PlaceholderFragment fragment(ReviewActivity review) {
		// A delete replaces this fragment, so callers fetch it again after each change instead of
		// keeping a reference.
		return (ReviewActivity.PlaceholderFragment) review.getFragmentManager().findFragmentById(R.id.container);
	}

	@Test
	public void wrongAnswersFavouriteAndDelete() throws Exception {
		MainActivityTest.logIn();
		// With nothing answered yet, an Intent with no extras finds no wrong questions, and the
		// activity toasts and finishes at once.
		ReviewActivity empty = review(new Intent());
		assertEquals("哇，您没有错题需要复习~~~", ShadowToast.getTextOfLatestToast());
		assertTrue(empty.isFinishing());

		answerSix(3);
		ReviewActivity review = review(new Intent());
		assertEquals("错题复习", ((TextView) review.findViewById(R.id.reviewTitle)).getText().toString());
		// Copied so the three ids stay available after deletes shrink the fragment's own list.
		List<QuizQuestion> wrongs = new ArrayList<QuizQuestion>(fragment(review).mQuestions);
		assertEquals(3, wrongs.size());
		String wrongId = wrongs.get(0).getQuestionId();

		// The favourite button acts on the current page, index 0, so both the favourite list and
		// the uploaded action log must name the first wrong question, with details "id,true".
		review.findViewById(R.id.favorite).performClick();
		assertEquals(wrongId, QuizServiceImpl.getInstance(review).queryFavoriteQuestions(BANK).get(0).getQuestionId());
		ActionLog log = KoalaServiceImpl.getInstance(review).queryActionLogsToUpload(10).get(0);
		assertEquals("收藏试题", log.getAction());
		assertEquals(wrongId + ",true", log.getDetails());

		// the middle one is deleted: the next one shows in its place, once
		fragment(review).viewPager.setCurrentItem(1);
		delete(review);
		// After removing index 1 the list holds the first and third wrong questions. Only
		// wrongs.get(0) was favourited, and it is expected with R.drawable.heart, while the
		// unfavourited one shows R.drawable.favorite.
		assertShown(review, 1, wrongs.get(2), R.drawable.favorite);
		// the last one is deleted: the one before it shows
		delete(review);
		assertShown(review, 0, wrongs.get(0), R.drawable.heart);
		delete(review);
		// Deleting the only question left ends the activity rather than swapping the fragment.
		waitFor(() -> review.isFinishing());
		assertEquals("已没有试题可以复习了~~~", ShadowToast.getTextOfLatestToast());
		QuizService quiz = QuizServiceImpl.getInstance(review);
		// Removing questions from the review is expected to leave the bank's done questions and
		// answered count at three.
		assertEquals(3, quiz.queryDoneQuestions(BANK, null, null, false, false).size());
		assertEquals(3, quiz.getQuizData(BANK).get(0).getAnsweredCount());
	}

	/**
	 * Opens the "more" popup, clicks its first entry, and then polls. The wait accepts either
	 * outcome because the last delete finishes the activity instead of placing a new fragment.
	 */
	private void delete(ReviewActivity review) throws Exception {
		final ReviewActivity.PlaceholderFragment shown = fragment(review);
		review.findViewById(R.id.more).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = (ListView) popup.getContentView();
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		waitFor(() -> review.isFinishing() || fragment(review) != shown);
	}

	/**
	 * Checks that the container holds exactly one child, so the old page is not left behind. It
	 * also checks the pager position, the question id at that position, the 1-based number shown,
	 * and which drawable the favourite button was created from.
	 */
	private void assertShown(ReviewActivity review, int index, QuizQuestion question, int favoriteIcon) {
		assertEquals(1, ((ViewGroup) review.findViewById(R.id.container)).getChildCount());
		ReviewActivity.PlaceholderFragment fragment = fragment(review);
		assertEquals(index, fragment.viewPager.getCurrentItem());
		assertEquals(question.getQuestionId(), fragment.mQuestions.get(index).getQuestionId());
		View page = fragment.getView();
		assertEquals(Integer.toString(index + 1), ((TextView) page.findViewById(R.id.questionIndex)).getText().toString());
		ImageButton favorite = (ImageButton) page.findViewById(R.id.favorite);
		assertEquals(favoriteIcon, shadowOf(favorite.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void oneDaysQuizWithItsAnswerSheet() throws Exception {
		MainActivityTest.logIn();
		answerSix(1);
		Intent intent = new Intent();
		// Today's date in yyyyMMdd matches the day answerSix saved, and errorOnly false asks for
		// the whole quiz, so all six questions come back even though only one was wrong.
		intent.putExtra("date", new SimpleDateFormat("yyyyMMdd").format(new Date()));
		intent.putExtra("errorOnly", false);
		ReviewActivity review = review(intent);
		assertEquals(String.format("随机测验(%s)", new SimpleDateFormat("yyyy年MM月dd日").format(new Date())),
				((TextView) review.findViewById(R.id.reviewTitle)).getText().toString());
		ReviewActivity.PlaceholderFragment fragment = fragment(review);
		assertEquals(6, fragment.mQuestions.size());

		review.findViewById(R.id.answerSheet).performClick();
		AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
		ListView rows = (ListView) sheet.getWindow().findViewById(R.id.answerSheet);
		assertEquals(6, rows.getAdapter().getCount());
		// Picking row 2 of the answer sheet moves the pager to index 2, which is shown as number
		// "3".
		rows.performItemClick(null, 2, 2);
		assertEquals(2, fragment.viewPager.getCurrentItem());
		assertEquals("3", ((TextView) review.findViewById(R.id.questionIndex)).getText().toString());

		// turning the phone recreates the screen with the same review
		ReviewActivity turned = Robolectric.buildActivity(ReviewActivity.class, intent).setup().recreate().get();
		assertEquals(6, fragment(turned).mQuestions.size());
	}

	@Test
	public void favouriteOperateQuestionOpensItsAttachment() throws Exception {
		MainActivityTest.logIn();
		// Favourites "op01" before MainActivity is set up, so that the "favorite" extra has a
		// question to open.
		QuizServiceImpl.getInstance(RuntimeEnvironment.getApplication()).favoriteQuestion("op01", true);
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent intent = new Intent();
		intent.putExtra("favorite", true);
		ReviewActivity review = review(intent);
		View page = fragment(review).viewList.get(0);
		Gallery gallery = (Gallery) page.findViewById(R.id.attachments);
		// the source file is left out: the picture and the text remain
		assertEquals(2, gallery.getAdapter().getCount());
		// Tapping the first attachment must start AttachmentActivity with its type, name, remote
		// URL and local path. The local path is the part of the URL that follows /upload.
		gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
		Intent open = nextStarted(review);
		assertEquals(AttachmentActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("image/png", open.getStringExtra("type"));
		assertEquals("示意图", open.getStringExtra("name"));
		assertEquals("http://127.0.0.1:18080/upload/bank1/56S65oSP5Zu-.png", open.getStringExtra("remoteUrl"));
		assertEquals("/bank1/56S65oSP5Zu-.png", open.getStringExtra("localPath"));
	}
}
