/*
 * Runs SplashActivity's start-up path: a version check driven by version.properties data, then a
 * login from a remembered password or a saved QQ sign-in, ending by starting LoginActivity or
 * MainActivity. The helpers seed the login preferences shared with LoginActivity and wait for
 * dialogs that appear after background work. Where a test starts the splash more than once,
 * AppHarness.reset comes between the starts, and the later starts rely on preferences and saved
 * banks from the earlier ones.
 */
package com.calvanix.koala.computer;

import static com.calvanix.koala.computer.AppHarness.nextStarted;
import static com.calvanix.koala.computer.AppHarness.toastTexts;
import static com.calvanix.koala.computer.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.TextView;

import com.calvanix.koala.core.service.QuizServiceImpl;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SplashActivityTest extends AppTestBase {

	private SplashActivity start() {
		return Robolectric.buildActivity(SplashActivity.class).setup().get();
	}

	private SharedPreferences prefs() {
		return LoginActivity.getPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * The dialog appears only after background work, so this polls before reading it.
	 */
	private AlertDialog waitForDialog() throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void rememberLogin(String password) {
		prefs().edit().putBoolean("login_remember_password", true).putString("login_username", "alice")
				.putString("login_password", password).commit();
	}

	@Test
	public void newerVersionAsksAndNoEntersTheApp() throws Exception {
		editData("version.properties", "latestVersion=1.0", "latestVersion=1.1");
		SplashActivity splash = start();
		AlertDialog dlg = waitForDialog();
		assertEquals("版本更新", ((TextView) dlg.getWindow().findViewById(R.id.title)).getText().toString());
		assertTrue(((TextView) dlg.getWindow().findViewById(R.id.prompt)).getText().toString().contains("1.1"));
		// Declining the update continues the start, and with no remembered login it goes on to
		// LoginActivity.
		dlg.getWindow().findViewById(R.id.no).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
	}

	@Test
	public void importantVersionDownloadsAndInstallsTheApk() throws Exception {
		editData("version.properties", "latestVersion=1.0", "latestVersion=2.0");
		// Version 2.0 with importance 2 gives the dialog the important-update title. OK downloads
		// KoalaDownload/update.apk to external storage and starts an ACTION_VIEW install Intent
		// with the package-archive type that points at that file.
		editData("version.properties", "importance=1", "importance=2");
		SplashActivity splash = start();
		AlertDialog dlg = waitForDialog();
		assertEquals("重要更新", ((TextView) dlg.getWindow().findViewById(R.id.title)).getText().toString());
		dlg.getWindow().findViewById(R.id.ok).performClick();
		Intent install = nextStarted(splash);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(Environment.getExternalStorageDirectory(), "KoalaDownload/update.apk");
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		// Reading the file back as UTF-8 checks that the download wrote the bytes served.
		assertTrue(new String(Files.readAllBytes(apk.toPath()), "UTF-8").startsWith("Stand-in APK"));
	}

	@Test
	public void autoUpdateOffSkipsTheVersionCheck() throws Exception {
		editData("version.properties", "latestVersion=1.0", "latestVersion=1.1");
		// With autoUpdateApp off in preferences, the newer version is ignored and no dialog
		// appears.
		prefs().edit().putBoolean("autoUpdateApp", false).commit();
		SplashActivity splash = start();
		assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void rememberedPasswordLogsInAndDownloadsTheBanks() throws Exception {
		rememberLogin("secret123");
		SplashActivity splash = start();
		// A correct remembered password logs on, goes to MainActivity, reports the new bank and
		// its questions in toasts, and stores the bank's questions.
		assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertTrue(LoginActivity.mLogon);
		assertEquals("小艾", LoginActivity.mNickname);
		assertTrue(toastTexts().toString(), toastTexts().contains("发现新题库：计算机网络技术"));
		assertTrue(toastTexts().toString(), toastTexts().contains("本次更新：新增15道试题"));
		assertTrue(QuizServiceImpl.getInstance(splash).hasAnyQuestion("计算机应用基础"));

		AppHarness.reset();
		nextStarted(start());
		assertTrue(toastTexts().toString(), toastTexts().contains("题库没有变化"));
		// the new bank was saved at the first start, so it is not reported again
		assertEquals(1, Collections.frequency(toastTexts(), "发现新题库：计算机网络技术"));
	}

	@Test
	public void wrongSavedPasswordOpensLoginOrTheFailedDialog() throws Exception {
		rememberLogin("wrong");
		// Three starts: on a fresh install a wrong saved password opens LoginActivity. After one
		// start that logged in, a wrong password instead shows a failed-login dialog, and its No
		// button continues to MainActivity.
		assertEquals(LoginActivity.class.getName(), nextStarted(start()).getComponent().getClassName());

		rememberLogin("secret123");
		AppHarness.reset();
		nextStarted(start());

		rememberLogin("wrong");
		AppHarness.reset();
		SplashActivity splash = start();
		AlertDialog dlg = waitForDialog();
		assertEquals("登录失败", ((TextView) dlg.getWindow().findViewById(R.id.title)).getText().toString());
		assertTrue(((TextView) dlg.getWindow().findViewById(R.id.prompt)).getText().toString().contains("用户名或密码错误"));
		dlg.getWindow().findViewById(R.id.no).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
	}

	@Test
	public void qqSignInIsSavedAndTheNextStartLogsOnWithIt() throws Exception {
		Intent loginIntent = nextStarted(start());
		assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		login.findViewById(R.id.qq_login).performClick();
		// Before QQ is installed, the QQ button only shows a failure toast.
		assertEquals("QQ账号登录失败：QQ未安装", ShadowToast.getTextOfLatestToast());

		AboutActivityTest.installQQ(Tencent.ACTION_LOGIN);
		login.findViewById(R.id.qq_login).performClick();
		Intent request = shadowOf(login).getNextStartedActivity();
		assertEquals(Tencent.QQ_PACKAGE, request.getPackage());
		// The login result is handed back as QQ would return it: the openid, the token, expires_in
		// in seconds and the nickname.
		shadowOf(login).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("openid", "openid-42")
				.putExtra("access_token", "token").putExtra("expires_in", 7200L).putExtra("nickname", "企鹅"));
		assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		assertEquals(1, LoginActivity.mLoginType);
		assertEquals("企鹅", server.users.get("1:openid-42").info.get("nickname"));
		// An expires_in of 7200 seconds stores an expiry about 7,200,000 ms from now, and the
		// 7,100,000 bound leaves 100 seconds of slack.
		assertTrue(prefs().getLong("qq_expires_at", 0) > System.currentTimeMillis() + 7100000);

		AppHarness.reset();
		SplashActivity splash = start();
		// The next start logs on with the saved openid as login type 1, without showing
		// LoginActivity, and downloads the bank.
		assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertTrue(LoginActivity.mLogon);
		assertEquals(1, LoginActivity.mLoginType);
		assertEquals("openid-42", LoginActivity.mOpenId);
		assertTrue(QuizServiceImpl.getInstance(splash).hasAnyQuestion("计算机应用基础"));
	}
}
