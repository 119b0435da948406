/*
 * Calls the app's KoalaService and ExamService directly against the local StubServer.
 * assertRefused runs a call and requires it to throw an exception whose message is exactly the
 * given reason. The tests cover the account lifecycle, repeated logins through logonAs, uploads,
 * feedback and action logs, question bank updates with their result codes and counts, and
 * examination papers.
 */
package com.calvanix.koala.computer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvanix.koala.core.model.ActionLog;
import com.calvanix.koala.core.model.QuestionBankUpdateStat;
import com.calvanix.koala.core.service.KoalaService;
import com.calvanix.koala.core.service.KoalaServiceImpl;
import com.calvanix.koala.iexam.model.Examination;
import com.calvanix.koala.iexam.model.ExaminationQuestion;
import com.calvanix.koala.iexam.service.ExamService;
import com.calvanix.koala.iexam.service.ExamServiceImpl;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class KoalaServiceTest extends AppTestBase {
	private static final String BANK = "计算机应用基础";

	/**
	 * getInstance returns the singleton that AppHarness.reset clears before each test, so its
	 * state lasts for one test only.
	 */
	private KoalaService service() {
		return KoalaServiceImpl.getInstance(RuntimeEnvironment.getApplication());
	}

	private static void assertRefused(String reason, ThrowingCall call) {
		try {
			call.run();
			// fail throws AssertionError, which the catch of Exception below does not catch, so a
			// call that succeeds fails the test.
			fail("not refused: " + reason);
		} catch (Exception e) {
			assertEquals(reason, e.getMessage());
		}
	}

	private interface ThrowingCall {
		void run() throws Exception;
	}

	@Test
	public void accountLifecycle() throws Exception {
		final KoalaService service = service();
		// Registering carol succeeds once; a second register with the same name must be refused.
		service.register("carol", "pw1", "卡罗", "123", "c@example.com");
		assertRefused("用户名已被使用", () -> service.register("carol", "x", "x", "x", "x"));
		assertEquals("卡罗", service.login("carol", "pw1").getNickname());
		assertRefused("原密码错误", () -> service.changePassword("bad", "pw2"));
		service.changePassword("pw1", "pw2");
		service.updateInfo("district", "珠海");
		assertRefused("未知的字段: age", () -> service.updateInfo("age", "20"));
		service.logout();
		// After the password change, the old password must be refused, and the new one must log in
		// with the district set earlier.
		assertRefused("用户名或密码错误", () -> service.login("carol", "pw1"));
		assertEquals("珠海", service.login("carol", "pw2").getDistrict());

		String code = service.requestResetPwd("carol");
		// The wrong code is chosen to differ from the issued one: 111111 if the issued code is
		// 000000, otherwise 000000.
		assertRefused("验证码错误", () -> service.resetPwd("carol", "000000".equals(code) ? "111111" : "000000", "pw3"));
		service.resetPwd("carol", code, "pw3");
		// The account never set a portrait, so the login after the reset returns it as null.
		assertNull(service.login("carol", "pw3").getPortrait());
	}

	@Test
	public void logonAsFindsTheSameAccountAgain() throws Exception {
		// The first logonAs creates an account for login type 1 and open id open-1 with its
		// profile; the second passes nulls and must still get the stored district back.
		service().logonAs(1, "open-1", "企鹅", "男", "北京", "学生", "http://127.0.0.1:18080/portrait/alice.png");
		assertEquals("北京", service().logonAs(1, "open-1", null, null, null, null, null).getDistrict());
		// Server keys for these accounts start with the type and a colon, so exactly one such key
		// means the second call found the same account.
		assertEquals(1, server.users.keySet().stream().filter(k -> k.startsWith("1:")).count());
	}

	@Test
	public void uploadsFeedbackAndActionLogsReachTheServer() throws Exception {
		KoalaService service = service();
		service.login("alice", "secret123");
		File file = folder.newFile("photo.png");
		Files.write(file.toPath(), new byte[] { 1, 2, 3, 4 });
		// uploadFile returns a path on the server, and reading that path back must yield exactly
		// the four bytes written.
		String url = service.uploadFile(file, "image/png");
		InputStream in = new URL("http://127.0.0.1:18080" + url).openStream();
		byte[] fetched = new byte[8];
		assertEquals(4, in.read(fetched));
		in.close();
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Arrays.copyOf(fetched, 4));

		service.submitFeedback("很好用");
		assertEquals(Arrays.asList("很好用"), server.users.get("alice").feedback);

		// saveActionLog stores the log locally and returns its id; the log is listed for upload
		// until uploadActionLog sends it, and after that it is no longer listed.
		long id = service.saveActionLog(new Date(), "收藏试题", "q001,true");
		List<ActionLog> logs = service.queryActionLogsToUpload(10);
		assertEquals(1, logs.size());
		assertEquals(id, logs.get(0).getId());
		service.uploadActionLog(id, logs.get(0).getTime(), logs.get(0).getAction(), logs.get(0).getDetails());
		assertTrue(service.queryActionLogsToUpload(10).isEmpty());
		// The details are the third element of the log stored on the server.
		assertEquals("q001,true", server.users.get("alice").actionLogs.get(0)[2]);
	}

	@Test
	public void updateQuestionBankCountsNewRemovedAndChangedQuestions() throws Exception {
		KoalaService service = service();
		service.login("alice", "secret123");
		assertEquals(Arrays.asList(BANK, "计算机网络技术"), service.listQuestionBankNames());
		QuestionBankUpdateStat stat = new QuestionBankUpdateStat();
		// Result 0 means the bank was updated, and on the first update all 15 of its questions
		// count as new; an unknown bank name returns 2.
		assertEquals(0, service.updateQuestionBank(BANK, stat));
		assertEquals(15, stat.getNewCount());
		assertEquals(2, service.updateQuestionBank("没有的题库", stat));

		editData("questions.csv", "q001,世界上第一台电子计算机诞生于哪一年？", "q001,第一台电子计算机诞生于哪一年？");
		editData("questions.csv", "计算机基础知识,1,2025/09/01 10:00:00", "计算机基础知识,1,2026/01/01 10:00:00");
		String text = new String(Files.readAllBytes(new File(folder.getRoot(), "questions.csv").toPath()), "UTF-8");
		int q002 = text.indexOf("计算机应用基础,0,q002");
		int q003 = text.indexOf("计算机应用基础,0,q003");
		// Cuts q002's rows out and appends them renamed q099, so q002 counts as deleted and q099
		// as new, while the two text edits above are expected to give the one modified question.
		writeData("questions.csv", text.substring(0, q002) + text.substring(q003)
				+ text.substring(q002, q003).replace("q002", "q099"));
		// The bank list is fetched again before updating; without a fetched list the update
		// returns 1, as the next test shows.
		service.listQuestionBankNames();
		stat = new QuestionBankUpdateStat();
		assertEquals(0, service.updateQuestionBank(BANK, stat));
		assertEquals(1, stat.getNewCount());
		assertEquals(1, stat.getDeletedCount());
		assertEquals(1, stat.getModifiedCount());
	}

	@Test
	public void updateQuestionBankFailsWithoutListOrQuestions() throws Exception {
		// With no bank list fetched, the update returns 1; with the list fetched but after logout,
		// it returns 3.
		assertEquals(1, service().updateQuestionBank(BANK, new QuestionBankUpdateStat()));
		service().login("alice", "secret123");
		service().listQuestionBankNames();
		service().logout();
		assertEquals(3, service().updateQuestionBank(BANK, new QuestionBankUpdateStat()));
	}

	@Test
	public void examinationsPapersAndAnswers() throws Exception {
		ExamService exam = ExamServiceImpl.getInstance();
		exam.login("alice", "secret123");
		List<Examination> examinations = exam.listExaminations();
		assertEquals(1, examinations.size());
		assertEquals("p001", examinations.get(0).getPaperId());
		// Paper p001 must hold two questions, the first with no response yet; submitting B for e01
		// must show B as the first question's response on the next view.
		List<ExaminationQuestion> paper = exam.viewExaminationPaper("p001");
		assertEquals(2, paper.size());
		assertNull(paper.get(0).getResponse());
		exam.submitAnswer("p001", "e01", "B");
		assertEquals("B", exam.viewExaminationPaper("p001").get(0).getResponse());
		// An unknown paper id is refused with that id in the message.
		assertRefused("试卷不存在: p404", () -> exam.viewExaminationPaper("p404"));
	}
}
