/*
 * Robolectric tests of the main screen, run against the app's service singletons and the static
 * login fields of LoginActivity. The static logIn helper fills those fields and downloads the
 * banks, so it must run before MainActivity is built; QuizActivityTest, OperateQuizTest and
 * QuizServiceTest reuse it. Each test then builds MainActivity and checks one thing it shows or
 * starts: the portrait download and the action log upload, the question list and the bank drawer,
 * chart taps, the more menu, and exit with logout. Work that the screen runs off the main thread
 * is awaited with AppHarness.waitFor, not assumed done.
 */
package com.calvanix.koala.computer;

import static com.calvanix.koala.computer.AppHarness.nextStarted;
import static com.calvanix.koala.computer.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvanix.koala.core.model.QuizQuestion;
import com.calvanix.koala.core.service.QuizService;
import com.calvanix.koala.core.service.QuizServiceImpl;
import com.calvanix.koala.iexam.service.ExamServiceImpl;

import com.calvanix.koala.core.model.QuestionBankUpdateStat;
import com.calvanix.koala.core.service.KoalaService;
import com.calvanix.koala.core.service.KoalaServiceImpl;
import com.calvanix.koala.iexam.model.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTestBase {

	/** Logs in as the splash screen does and downloads the default bank */
	static void logIn() throws Exception {
		// This is the same singleton the screens use, so answers and downloads made here are what
		// the activities later read.
		KoalaService service = KoalaServiceImpl.getInstance(RuntimeEnvironment.getApplication());
		UserInfo info = service.login("alice", "secret123");
		LoginActivity.mLogon = true;
		LoginActivity.mLoginType = 0;
		LoginActivity.mUsername = "alice";
		LoginActivity.mNickname = info.getNickname();
		LoginActivity.mPortrait = info.getPortrait();
		// ALL_QUESTION_BANKS gets every name the server lists, while only the names in
		// QUESTION_BANKS are downloaded below; a test can replace QUESTION_BANKS before calling
		// this, as the drawer test does.
		LoginActivity.ALL_QUESTION_BANKS.addAll(service.listQuestionBankNames());
		for (String bank : LoginActivity.QUESTION_BANKS) {
			service.updateQuestionBank(bank, new QuestionBankUpdateStat());
		}
	}

	@Test
	public void downloadsThePortraitAndUploadsQueuedActionLogs() throws Exception {
		logIn();
		final KoalaService service = KoalaServiceImpl.getInstance(RuntimeEnvironment.getApplication());
		// Queued before the screen opens so that its upload has one entry to send; the waits below
		// check that the server received it and that the local queue is empty afterwards.
		service.saveActionLog(new Date(), "收藏试题", "q001,true");
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ImageView portrait = (ImageView) main.findViewById(R.id.portrait);
		// Both must hold: the file is saved and the view shows a bitmap, not a placeholder
		// drawable.
		waitFor(() -> UserInfoActivity.getPortraitFile().exists() && portrait.getDrawable() instanceof BitmapDrawable);
		waitFor(() -> !server.users.get("alice").actionLogs.isEmpty());
		waitFor(() -> service.queryActionLogsToUpload(10).isEmpty());
		assertTrue(AppHarness.toastTexts().contains("头像下载成功"));

		// a changed portrait sent with no length fails, and the one downloaded stays
		writeData("files/portrait/alice.png", "");
		// 86400000 ms is 24 hours, so the server file now looks newer than the saved copy and the
		// next screen tries to download it again.
		new java.io.File(folder.getRoot(), "files/portrait/alice.png").setLastModified(System.currentTimeMillis() + 86400000L);
		// Only the toast and the file on disk are checked, so the second activity is not kept.
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> AppHarness.toastTexts().contains("头像下载失败"));
		assertTrue(UserInfoActivity.getPortraitFile().length() > 0);
	}

	@Test
	public void drawerSwitchesBanksAndTheListShowsCountsAndMarks() throws Exception {
		// Set before logIn so that both banks are downloaded; the first entry becomes the action
		// bar title, as asserted below.
		LoginActivity.QUESTION_BANKS = new String[] { "计算机应用基础", "计算机网络技术" };
		logIn();
		QuizService quiz = QuizServiceImpl.getInstance(RuntimeEnvironment.getApplication());
		// Every question drawn from the chapter matched by "ord" is marked right with its first
		// option selected, then saved.
		List<QuizQuestion> questions = quiz.generateQuestions("计算机应用基础", "ord", 0);
		for (QuizQuestion q : questions) {
			q.setBeginTime(new Date());
			q.setCorrected(true);
			((com.calvanix.koala.core.model.ChoiceQuestion) q).getCandidateItems().get(0).setSelected(true);
		}
		quiz.saveAnswer("计算机应用基础", questions, 2);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> main.findViewById(R.id.quizListView) != null);
		assertEquals("计算机应用基础", main.getActionBar().getTitle().toString());
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.quizListView);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		View group = list.getExpandableListAdapter().getGroupView(0, false, null, list);
		assertEquals("选择题", ((TextView) group.findViewById(R.id.typeName)).getText().toString());
		// Two of the twelve questions of this type are answered, so the group reads "2/12"; the
		// chapter row reads "2/2", and 2 of 2 gives a progress of 100.
		assertEquals("2/12", ((TextView) group.findViewById(R.id.questionCount)).getText().toString());
		// A null convertView makes the adapter build a fresh row; child 3 of group 0 is expected
		// to be the chapter answered above.
		View word = list.getExpandableListAdapter().getChildView(0, 3, false, null, list);
		assertEquals("Word的使用", ((TextView) word.findViewById(R.id.chapterName)).getText().toString());
		assertEquals("2/2", ((TextView) word.findViewById(R.id.questionCount)).getText().toString());
		assertEquals(R.drawable.yeah, shadowOf(((ImageView) word.findViewById(R.id.yeah5)).getDrawable()).getCreatedFromResId());
		assertEquals(100, ((android.widget.ProgressBar) word.findViewById(R.id.answeredPercent)).getProgress());
		word.findViewById(R.id.generateByRandom).performClick();
		Intent quizIntent = nextStarted(main);
		assertEquals("Word的使用", quizIntent.getStringExtra("chapter"));

		ListView banks = (ListView) main.findViewById(R.id.banks);
		assertEquals(2, banks.getAdapter().getCount());
		// Position 1 picks the second bank; the title changes only after the switch completes,
		// hence the wait.
		banks.performItemClick(null, 1, 1);
		waitFor(() -> "计算机网络技术".equals(String.valueOf(main.getActionBar().getTitle())));
		ExpandableListView list2 = (ExpandableListView) main.findViewById(R.id.quizListView);
		assertEquals(1, list2.getExpandableListAdapter().getGroupCount());
		assertEquals(2, list2.getExpandableListAdapter().getChildrenCount(0));
	}

	@Test
	public void tappingAChartPointReviewsThatDay() throws Exception {
		logIn();
		QuizService quiz = QuizServiceImpl.getInstance(RuntimeEnvironment.getApplication());
		// All questions are saved as wrong with today's begin time, so the chart has a point for
		// today.
		List<QuizQuestion> questions = quiz.generateQuestions("计算机应用基础", null, 0);
		for (QuizQuestion q : questions) {
			q.setBeginTime(new Date());
			q.setCorrected(false);
		}
		quiz.saveAnswer("计算机应用基础", questions, 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		FrameLayout container = (FrameLayout) main.findViewById(R.id.answerHistoryContainer);
		View chart = container.getChildAt(0);
		// Laid out by hand at 480 by 300 so that the chart has a size onto which touch coordinates
		// map.
		chart.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		chart.layout(0, 0, 480, 300);
		Intent review = null;
		// tap the chart on a grid until a tap falls on a point
		for (int x = 0; x < 480 && review == null; x += 8) {
			for (int y = 0; y < 300 && review == null; y += 8) {
				long now = SystemClock.uptimeMillis();
				// A down and an up at the same place and time make one tap.
				chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
				chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
				review = shadowOf(main).getNextStartedActivity();
			}
		}
		assertNotNull(review);
		assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
		// The date extra is today's date in yyyyMMdd, and errorOnly is false; its default of true
		// makes a missing extra fail.
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), review.getStringExtra("date"));
		assertEquals(false, review.getBooleanExtra("errorOnly", true));
	}

	@Test
	public void moreMenuOpensReviewRedoAndFavourites() throws Exception {
		logIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String[] expected = { "review", "redo", "favorite" };
		// Positions map to targets: 0 opens ReviewActivity, 1 opens QuizActivity with redo set, 2
		// opens ReviewActivity with the "favorite" extra set.
		for (int position = 0; position < 3; position++) {
			shadowOf(main).clickMenuItem(R.id.action_more);
			// The popup is looked up again on each pass, as the latest one the application has
			// shown.
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			ListView items = (ListView) popup.getContentView();
			assertEquals(3, items.getAdapter().getCount());
			items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
			Intent intent = nextStarted(main);
			assertEquals(position == 1 ? QuizActivity.class.getName() : ReviewActivity.class.getName(),
					intent.getComponent().getClassName());
			assertEquals(position == 1, intent.getBooleanExtra("redo", false));
			assertEquals(position == 2, intent.getBooleanExtra(expected[2], false));
		}
	}

	/** The threads that run MainActivity's background work */
	private static Set<Thread> backgroundThreads() {
		// Each thread with any frame from a nested or synthetic class of MainActivity (names
		// starting with "MainActivity$") is collected; the set keeps a thread once even when
		// several of its frames match.
		Set<Thread> threads = new HashSet<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().startsWith(MainActivity.class.getName() + "$")) {
					threads.add(thread.getKey());
				}
			}
		}
		return threads;
	}

	@Test
	public void backTwiceExitsAndClosingLogsOut() throws Exception {
		logIn();
		// Threads left by earlier screens are recorded so that they are not taken for this
		// screen's work.
		Set<Thread> before = backgroundThreads();
		org.robolectric.android.controller.ActivityController<MainActivity> controller =
				Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		final Set<Thread> started = new HashSet<Thread>();
		// The set grows over the retries until at least one new thread shows up.
		waitFor(() -> {
			started.addAll(backgroundThreads());
			started.removeAll(before);
			return !started.isEmpty();
		});
		main.onBackPressed();
		// The first back press only warns with a toast; the second is expected to end the process
		// with status 0, which AppHarness.exitStatusOf captures.
		assertEquals("再按一次退出程序", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(0, AppHarness.exitStatusOf(() -> main.onBackPressed()));
		controller.pause().stop().destroy();
		// the background work ends with the screen
		waitFor(() -> !started.iterator().next().isAlive());
		try {
			// With the screen closed the exam service must refuse calls with "Not login yet!",
			// which shows that closing also logged out.
			ExamServiceImpl.getInstance().listQuestionBanks();
			fail("still logged on");
		} catch (Exception e) {
			assertEquals("Not login yet!", e.getMessage());
		}
	}
}
