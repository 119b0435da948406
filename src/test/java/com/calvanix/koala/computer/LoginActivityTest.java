/*
 * Tests LoginActivity by filling the username and password, setting the remember-password box and
 * pressing login. Missing fields are refused at once with a toast and no next screen. A wrong
 * password waits for the server's reason and leaves mLogon false. A good login must start
 * MainActivity, set mLogon, save the three preference values and make the banks' names and
 * questions available.
 */
package com.calvanix.koala.computer;

import static com.calvanix.koala.computer.AppHarness.nextStarted;
import static com.calvanix.koala.computer.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calvanix.koala.core.service.QuizServiceImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

	private LoginActivity login(String username, String password, boolean remember) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.username)).setText(username);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		((CheckBox) activity.findViewById(R.id.remember_password)).setChecked(remember);
		activity.findViewById(R.id.login).performClick();
		return activity;
	}

	@Test
	public void refusesEmptyFieldsAndShowsTheServersReason() throws Exception {
		// An empty password is enough for the refusal, and the toast is checked without waiting.
		LoginActivity activity = login("alice", "", true);
		assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		login("alice", "wrong", true);
		// A wrong password is refused by the server, so the test runs the looper until that reason
		// shows as the toast.
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!LoginActivity.mLogon);
	}

	@Test
	public void goodLoginIsRememberedAndBringsTheBanksUpToDate() throws Exception {
		LoginActivity activity = login("alice", "secret123", true);
		// nextStarted waits until the login has finished and started MainActivity; the checks
		// below read state set by that login.
		assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		assertTrue(LoginActivity.mLogon);
		SharedPreferences prefs = LoginActivity.getPreferences(activity);
		assertTrue(prefs.getBoolean("login_remember_password", false));
		assertEquals("alice", prefs.getString("login_username", ""));
		// With remember ticked, the password is stored exactly as entered.
		assertEquals("secret123", prefs.getString("login_password", ""));
		assertTrue(LoginActivity.ALL_QUESTION_BANKS.contains("计算机网络技术"));
		// The login must also have filled the local questions of 计算机应用基础.
		assertTrue(QuizServiceImpl.getInstance(activity).hasAnyQuestion("计算机应用基础"));
	}
}
