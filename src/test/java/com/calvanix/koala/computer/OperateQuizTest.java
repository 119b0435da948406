/*
 * Tests for the quiz type whose answers are made in a program on a PC, which talks to the phone
 * through PushService. Opening that quiz only records a start request for the service; the test
 * builds the service from that intent, and a PcClient stub logs in, asks for the question bodies,
 * gets one push per question and reports each as done. The quiz then offers the reference answers
 * and logs one action per question. A second test checks the hint dialog text, which depends on
 * whether the device has a WiFi address and on a static skip flag.
 */
package com.calvanix.koala.computer;

import static com.calvanix.koala.computer.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvanix.koala.computer.util.HotSpotManager;
import com.calvanix.koala.core.model.ActionLog;
import com.calvanix.koala.core.model.QuizQuestion;
import com.calvanix.koala.core.service.KoalaServiceImpl;
import com.calvanix.koala.core.service.QuizServiceImpl;
import com.calvanix.koala.stub.PcClient;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

public class OperateQuizTest extends AppTestBase {
	private ServiceController<PushService> service;

	@After
	public void stopPushService() {
		if (service != null) {
			service.destroy();
		}
	}

	private PcClient.Packet nextPush(final PcClient client) throws Exception {
		// A one-element array holds the polled packet because a lambda can only assign into an
		// effectively final holder.
		final PcClient.Packet[] got = new PcClient.Packet[1];
		waitFor(() -> (got[0] = client.poll()) != null);
		assertEquals("PUSH MSG", got[0].action + " " + got[0].target);
		return got[0];
	}

	@Test
	public void pcProgramGetsEachQuestionAndReportsItDone() throws Exception {
		MainActivityTest.logIn();
		QuizActivity quiz = QuizActivityTest.startQuiz("操作题", null);
		// Robolectric records the start request without running the service, so the service is
		// built here from that same intent.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PushService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
		List<QuizQuestion> questions = QuizActivityTest.fragment(quiz).mQuestions;
		assertEquals(3, questions.size());

		PcClient pc = PushServiceTest.connect();
		pc.login();
		// The request is answered with a SEND MSG acknowledgement before any pushes arrive.
		pc.sendMessage("1", null, "push_questionbody", "");
		pc.expect("SEND", "MSG");
		List<String> pushed = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			PcClient.Packet push = nextPush(pc);
			String id = questions.get(i).getQuestionId();
			// The Id field of each push is the question id followed by ",0".
			assertEquals(id + ",0", push.fields.get("Id"));
			JsonObject body = push.json();
			assertEquals("questionbody", body.get("title").getAsString());
			assertEquals(questions.get(i).getQuestion(), body.get("body").getAsString());
			assertEquals("http://127.0.0.1:18080/upload/bank1/5rqQ5paH5Lu2.rar", body.get("url").getAsString());
			assertTrue(body.getAsJsonArray("attachments").get(0).getAsJsonObject().get("title").getAsString()
					.endsWith("_操作结果"));
			pushed.add(id);
			// After each done report the page's hint button must either read "已完成" or be hidden
			// before the next question is checked.
			pc.sendMessage("d" + i, null, "operate_done", id);
			pc.expect("SEND", "MSG");
			final int page = i;
			Button hint = (Button) QuizActivityTest.fragment(quiz).viewList.get(page).findViewById(R.id.operateHint);
			waitFor(() -> "已完成".equals(hint.getText().toString()) || hint.getVisibility() == View.GONE);
		}
		// Only after all three reports is submit shown, with "查看参考答案" as its label, and clicking
		// it pushes a message titled "viewanswers".
		Button submit = (Button) quiz.findViewById(R.id.submit);
		assertEquals(View.VISIBLE, submit.getVisibility());
		assertEquals("查看参考答案", submit.getText().toString());
		submit.performClick();
		JsonObject answers = nextPush(pc).json();
		assertEquals("viewanswers", answers.get("title").getAsString());

		List<String> actions = new ArrayList<String>();
		// Logs are flattened to "action:details"; the connect entry has empty details and each
		// pushed question has its own entry.
		for (ActionLog log : KoalaServiceImpl.getInstance(quiz).queryActionLogsToUpload(10)) {
			actions.add(log.getAction() + ":" + log.getDetails());
		}
		assertTrue(actions.toString(), actions.contains("PC端已连接:"));
		for (String id : pushed) {
			assertTrue(actions.toString(), actions.contains("做操作题:" + id));
		}
		// Entry 1 of the bank's statistics is expected to hold these three answers.
		assertEquals(3, QuizServiceImpl.getInstance(quiz).getQuizData(QuizActivityTest.BANK).get(1).getAnsweredCount());
		pc.close();
	}

	@Test
	public void operateHintNeedsWifiUnlessSkippingIsAllowed() throws Exception {
		MainActivityTest.logIn();
		// The address may be null when the device has no WiFi; the test checks whichever case it
		// finds instead of setting up the network.
		String ip = HotSpotManager.getWifiIpAddress();
		QuizActivity quiz = QuizActivityTest.startQuiz("操作题", null);
		View hint = QuizActivityTest.fragment(quiz).viewList.get(0).findViewById(R.id.operateHint);
		hint.performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		if (ip == null) {
			assertEquals("没有WiFi", ((TextView) dlg.getWindow().findViewById(R.id.title)).getText().toString());
		} else {
			assertTrue(((TextView) dlg.getWindow().findViewById(R.id.operateHintContent)).getText().toString().contains(ip));
		}

		// With skipping allowed, the dialog text and its button label change, as checked next.
		QuizActivity.enableSkipOperateQuestion = true;
		hint.performClick();
		dlg = ShadowAlertDialog.getLatestAlertDialog();
		String content = ((TextView) dlg.getWindow().findViewById(R.id.operateHintContent)).getText().toString();
		// Without WiFi the text is fixed; with WiFi it is the operateHintContent2 string with the
		// address filled in.
		assertEquals(ip == null ? "本机没有连接WiFi，可跳过本题。" : String.format(quiz.getString(R.string.operateHintContent2), ip), content);
		assertEquals("跳过", ((Button) dlg.getWindow().findViewById(R.id.hideOperateHint)).getText().toString());
	}
}
