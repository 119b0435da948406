/*
 * Tests of the feedback form after a login. submit() opens FeedbackActivity, clicks the hint,
 * fills the text box and presses submit. Empty text or text with markup is refused with a toast
 * and the form stays open. Plain text must reach the server user's feedback list and close the
 * form, while a stopped server leaves the form open with its text.
 */
package com.calvanix.koala.computer;

import static com.calvanix.koala.computer.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FeedbackActivityTest extends AppTestBase {

	private FeedbackActivity submit(String text) throws Exception {
		final FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		feedback.findViewById(R.id.feedbackHint).performClick();
		// Robolectric does not track the window's focus: hand it the focused view
		shadowOf(feedback).setCurrentFocus(feedback.getWindow().getDecorView().findFocus());
		((EditText) feedback.findViewById(R.id.feedback)).setText(text);
		feedback.findViewById(R.id.submit).performClick();
		return feedback;
	}

	@Test
	public void refusesEmptyOrMarkedUpTextAndSendsPlainText() throws Exception {
		MainActivityTest.logIn();
		// The validation toasts are checked without waiting, so the refusals happen on the click
		// itself.
		assertFalse(submit("").isFinishing());
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(submit("<b>好</b>").isFinishing());
		assertEquals("反馈内容只能是纯文本", ShadowToast.getTextOfLatestToast());

		final FeedbackActivity sent = submit("题目很有用，谢谢！");
		// Sending plain text finishes only after the server call, so the test runs the looper
		// until the activity is finishing.
		waitFor(() -> sent.isFinishing());
		assertEquals("反馈已提交，谢谢！", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("题目很有用，谢谢！"), server.users.get("alice").feedback);
	}

	@Test
	public void aFailureKeepsTheText() throws Exception {
		MainActivityTest.logIn();
		// Stopping the server after logIn makes the submit fail.
		server.stop();
		final FeedbackActivity feedback = submit("服务器不在时");
		waitFor(() -> "反馈提交失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(feedback.isFinishing());
		assertTrue(((EditText) feedback.findViewById(R.id.feedback)).getText().toString().equals("服务器不在时"));
	}
}
