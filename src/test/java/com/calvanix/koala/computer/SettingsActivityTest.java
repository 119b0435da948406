/*
 * Covers the settings screen, which every test reaches as a user does: it clicks MainActivity's
 * settings button and builds SettingsActivity from the Intent that click started. The tests check
 * that bank choices are saved to preferences and followed by an update and a new action bar title,
 * and that switches survive AppHarness.reset and a new start. They also cover the update check
 * against edited version.properties data, the cache size and its clearing, the contact, feedback
 * and about actions, and that exit login wipes the stored login and ends the app.
 */
package com.calvanix.koala.computer;

import static com.calvanix.koala.computer.AppHarness.nextStarted;
import static com.calvanix.koala.computer.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.calvanix.koala.core.service.KoalaServiceImpl;
import com.calvanix.koala.iexam.service.ExamServiceImpl;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTestBase {

	/** Opens the settings from the main screen's drawer */
	private SettingsActivity openSettings() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.settings).performClick();
		Intent intent = nextStarted(main);
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	private String text(SettingsActivity settings, int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	@Test
	public void chosenBanksAreSavedFollowedAndUpdated() throws Exception {
		MainActivityTest.logIn();
		SettingsActivity settings = openSettings();
		// One bank is chosen out of two.
		assertEquals("1个(共2个)", text(settings, R.id.questionBanksInfo));

		settings.findViewById(R.id.likeQuestionBanks).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dlg.findViewById(R.id.questionbank_list);
		// Clicking row 0 unticks the only chosen bank, so OK is refused with a toast and the
		// dialog stays open for the next click.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		dlg.findViewById(R.id.ok).performClick();
		assertEquals("请至少选择一个题库", ShadowToast.getTextOfLatestToast());

		// Ticking row 1 brings the count back to one, and its name is stored under
		// "question_banks".
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		dlg.findViewById(R.id.ok).performClick();
		assertEquals("1个(共2个)", text(settings, R.id.questionBanksInfo));
		SharedPreferences prefs = LoginActivity.getPreferences(settings);
		assertEquals("计算机网络技术", prefs.getString("question_banks", ""));
		// The update that follows the choice finishes in the background, so the test polls for its
		// toast and then for MainActivity's title to become the chosen bank.
		waitFor(() -> "本次更新：新增3道试题".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> "计算机网络技术".equals(String.valueOf(MainActivity.mainActivity.getActionBar().getTitle())));
	}

	@Test
	public void switchesAreKeptForTheNextStart() throws Exception {
		SettingsActivity settings = openSettings();
		((Switch) settings.findViewById(R.id.enableSkipOperateQuestion)).setChecked(true);
		((Switch) settings.findViewById(R.id.autoUpdateApp)).setChecked(false);
		// Reset followed by new Splash and Main starts reloads the settings from storage, so the
		// static flags prove the Switch changes were written when they were made.
		AppHarness.reset();
		Robolectric.buildActivity(SplashActivity.class).setup();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(QuizActivity.enableSkipOperateQuestion);
		assertFalse(SplashActivity.autoUpdateApp);
	}

	@Test
	public void checksForAnUpdate() throws Exception {
		SettingsActivity settings = openSettings();
		settings.findViewById(R.id.checkAppUpdate).performClick();
		waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

		// Raising latestVersion to 1.1 makes the check open a dialog whose prompt names 1.1.
		// Changing appid afterwards makes the check fail with an error toast naming the app id.
		editData("version.properties", "latestVersion=1.0", "latestVersion=1.1");
		settings.findViewById(R.id.checkAppUpdate).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(((TextView) dlg.getWindow().findViewById(R.id.prompt)).getText().toString().contains("1.1"));

		editData("version.properties", "appid=koala-computer", "appid=other");
		settings.findViewById(R.id.checkAppUpdate).performClick();
		waitFor(() -> "检查新版本出错：未知的应用: koala-computer(#1)".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void cacheSizeIsShownAndCleaned() throws Exception {
		MainActivityTest.logIn();
		// Opening a text attachment downloads it into the external cache under attachments/ plus
		// the local path.
		Intent intent = new Intent();
		intent.putExtra("type", "text/plain");
		intent.putExtra("name", "说明");
		intent.putExtra("remoteUrl", "http://127.0.0.1:18080/upload/bank1/6K-05piO.txt");
		intent.putExtra("localPath", "/bank1/6K-05piO.txt");
		final AttachmentActivity attachment = Robolectric.buildActivity(AttachmentActivity.class, intent).setup().get();
		final File cached = new File(attachment.getExternalCacheDir(), "attachments/bank1/6K-05piO.txt");
		// The test waits for both the file and the service's cache listing, so that the settings
		// screen opens with a cache that is not empty.
		waitFor(() -> cached.exists() && !KoalaServiceImpl.getInstance(attachment).findDiskCacheInfo(null).getFileInfos().isEmpty());

		final SettingsActivity settings = openSettings();
		// The size is shown in bytes with a "B" suffix: a 12-byte file shows "12B".
		assertEquals(cached.length() + "B", text(settings, R.id.cacheInfo));
		settings.findViewById(R.id.clearCache).performClick();
		waitFor(() -> "无".equals(text(settings, R.id.cacheInfo)));
		assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
		assertFalse(cached.exists());
		assertEquals(0, KoalaServiceImpl.getInstance(settings).findDiskCacheInfo(null).getTotalSize());
		// A second clear with nothing cached only shows a toast.
		settings.findViewById(R.id.clearCache).performClick();
		assertEquals("没有缓存", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contactFeedbackAndAbout() throws Exception {
		SettingsActivity settings = openSettings();
		settings.findViewById(R.id.contactUs).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("联系我们", ((TextView) dlg.getWindow().findViewById(R.id.title)).getText().toString());

		settings.findViewById(R.id.feedback).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// Feedback is refused until logged in, and setting the static mLogon flag is enough to
		// pass the screen's check.
		LoginActivity.mLogon = true;
		settings.findViewById(R.id.feedback).performClick();
		assertEquals(FeedbackActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
		settings.findViewById(R.id.about).performClick();
		assertEquals(AboutActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
	}

	@Test
	public void exitLoginClearsTheSavedLoginAndEndsTheApp() throws Exception {
		MainActivityTest.logIn();
		SharedPreferences prefs = LoginActivity.getPreferences(org.robolectric.RuntimeEnvironment.getApplication());
		// These remembered login fields are seeded so exit login can be seen resetting the
		// remember flag, blanking the password and removing qq_openid.
		prefs.edit().putBoolean("login_remember_password", true).putString("login_username", "alice")
				.putString("login_password", "secret123").putString("qq_openid", "open-1").commit();
		SettingsActivity settings = openSettings();
		// exitStatusOf runs the click and returns the exit status it caught, which must be 0.
		assertEquals(0, AppHarness.exitStatusOf(() -> settings.findViewById(R.id.exitLogin).performClick()));
		assertFalse(prefs.getBoolean("login_remember_password", true));
		assertEquals("", prefs.getString("login_password", null));
		assertFalse(prefs.contains("qq_openid"));
		assertTrue(settings.isFinishing());
		assertTrue(MainActivity.mainActivity.isFinishing());
		try {
			// After exit, the exam service refuses calls with "Not login yet!", which shows the
			// session was dropped.
			ExamServiceImpl.getInstance().listQuestionBanks();
			fail("still logged on");
		} catch (Exception e) {
			assertEquals("Not login yet!", e.getMessage());
		}
	}
}
