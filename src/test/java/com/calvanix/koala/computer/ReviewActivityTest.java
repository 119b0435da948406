package com.calvanix.koala.computer;

import static com.calvanix.koala.computer.AppHarness.nextStarted;
import static com.calvanix.koala.computer.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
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
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ReviewActivityTest extends AppTestBase {
	private static final String BANK = QuizActivityTest.BANK;

	/** Answers six choice questions, the first one wrong, as a finished quiz saves them */
	static List<QuizQuestion> answerSix() {
		QuizService quiz = QuizServiceImpl.getInstance(RuntimeEnvironment.getApplication());
		List<QuizQuestion> questions = quiz.generateQuestions(BANK, null, 0);
		for (int i = 0; i < questions.size(); i++) {
			ChoiceQuestion q = (ChoiceQuestion) questions.get(i);
			int option = QuizActivityTest.rightOption(q);
			q.getCandidateItems().get(i == 0 ? (option + 1) % 4 : option).setSelected(true);
			q.setCorrected(i != 0);
			q.setBeginTime(new Date());
		}
		quiz.saveAnswer(BANK, questions, questions.size() - 1);
		return questions;
	}

	private ReviewActivity review(Intent intent) {
		return Robolectric.buildActivity(ReviewActivity.class, intent).setup().get();
	}

	private ReviewActivity.PlaceholderFragment fragment(ReviewActivity review) {
		return (ReviewActivity.PlaceholderFragment) review.getFragmentManager().findFragmentById(R.id.container);
	}

	@Test
	public void wrongAnswersFavouriteAndDelete() throws Exception {
		MainActivityTest.logIn();
		ReviewActivity empty = review(new Intent());
		assertEquals("哇，您没有错题需要复习~~~", ShadowToast.getTextOfLatestToast());
		assertTrue(empty.isFinishing());

		String wrongId = answerSix().get(0).getQuestionId();
		ReviewActivity review = review(new Intent());
		assertEquals("错题复习", ((TextView) review.findViewById(R.id.reviewTitle)).getText().toString());
		assertEquals(1, fragment(review).mQuestions.size());
		assertEquals(wrongId, fragment(review).mQuestions.get(0).getQuestionId());

		review.findViewById(R.id.favorite).performClick();
		assertEquals(wrongId, QuizServiceImpl.getInstance(review).queryFavoriteQuestions(BANK).get(0).getQuestionId());
		ActionLog log = KoalaServiceImpl.getInstance(review).queryActionLogsToUpload(10).get(0);
		assertEquals("收藏试题", log.getAction());
		assertEquals(wrongId + ",true", log.getDetails());

		review.findViewById(R.id.more).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = (ListView) popup.getContentView();
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		waitFor(() -> review.isFinishing());
		assertEquals("已没有试题可以复习了~~~", ShadowToast.getTextOfLatestToast());
		QuizService quiz = QuizServiceImpl.getInstance(review);
		assertEquals(5, quiz.queryDoneQuestions(BANK, null, null, false, false).size());
		assertEquals(5, quiz.getQuizData(BANK).get(0).getAnsweredCount());
	}

	@Test
	public void oneDaysQuizWithItsAnswerSheet() throws Exception {
		MainActivityTest.logIn();
		answerSix();
		Intent intent = new Intent();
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
		rows.performItemClick(null, 2, 2);
		assertEquals(2, fragment.viewPager.getCurrentItem());
		assertEquals("3", ((TextView) review.findViewById(R.id.questionIndex)).getText().toString());
	}

	@Test
	public void favouriteOperateQuestionOpensItsAttachment() throws Exception {
		MainActivityTest.logIn();
		QuizServiceImpl.getInstance(RuntimeEnvironment.getApplication()).favoriteQuestion("op01", true);
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent intent = new Intent();
		intent.putExtra("favorite", true);
		ReviewActivity review = review(intent);
		View page = fragment(review).viewList.get(0);
		Gallery gallery = (Gallery) page.findViewById(R.id.attachments);
		// the source file is left out: the picture and the text remain
		assertEquals(2, gallery.getAdapter().getCount());
		gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
		Intent open = nextStarted(review);
		assertEquals(AttachmentActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("image/png", open.getStringExtra("type"));
		assertEquals("示意图", open.getStringExtra("name"));
		assertEquals("http://127.0.0.1:18080/upload/bank1/56S65oSP5Zu-.png", open.getStringExtra("remoteUrl"));
		assertEquals("/bank1/56S65oSP5Zu-.png", open.getStringExtra("localPath"));
	}
}
