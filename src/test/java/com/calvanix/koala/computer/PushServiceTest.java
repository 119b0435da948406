package com.calvanix.koala.computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvanix.koala.stub.PcClient;

import java.net.ConnectException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	private ServiceController<PushService> service;

	@Before
	public void startService() {
		service = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
	}

	@After
	public void stopService() {
		service.destroy();
	}

	/** Connects as the PC program does, once the service listens */
	static PcClient connect() throws Exception {
		for (int i = 0; ; i++) {
			try {
				return new PcClient("127.0.0.1", 8888);
			} catch (ConnectException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	private static void assertRefusedAndClosed(PcClient client, String action, String target, String reason)
			throws Exception {
		PcClient.Packet p = client.next();
		assertEquals(action + " " + target, p.action + " " + p.target);
		assertTrue(p.toString(), p.body.contains(reason));
		assertClosedWithin(client, 2000);
		client.close();
	}

	private static void assertClosedWithin(PcClient client, int millis) throws InterruptedException {
		for (int i = 0; i < millis / 20 && !client.isClosed(); i++) {
			Thread.sleep(20);
		}
		assertTrue(client.isClosed());
	}

	/** A new client answers GET APPID with this packet */
	private static PcClient answerAppId(String packet) throws Exception {
		PcClient client = connect();
		client.expect("GET", "APPID");
		client.sendRaw(packet);
		return client;
	}

	@Test
	public void wrongAppOrUserIsRefusedAndTheNextClientConnects() throws Exception {
		assertRefusedAndClosed(answerAppId("SET APPID\r\nLength: 19\r\n\r\nkoala-computer,bad!"),
				"SET", "APPID", "Invalid app password");
		assertRefusedAndClosed(answerAppId("SET APPID\r\nLength: 11\r\n\r\nother,x1234"),
				"SET", "APPID", "Invalid app id");
		assertRefusedAndClosed(answerAppId("HELLO\r\n\r\n"), "CLOSE", "CONN", "Invalid aciton line 'HELLO'");

		PcClient client = answerAppId("SET APPID\r\nLength: 47\r\n\r\nkoala-computer," + PcClient.md5(PcClient.APP_ID));
		client.expect("SET", "APPID");
		client.expect("GET", "USERNAME");
		client.sendRaw("SET USERNAME\r\nSecure: false\r\nPassword: true\r\nLength: 19\r\n\r\nkoala-computer,bad!");
		assertRefusedAndClosed(client, "SET", "USERNAME", "Invalid user password");

		// a user name with no Secure or Password field has no password
		client = answerAppId("SET APPID\r\nLength: 47\r\n\r\nkoala-computer," + PcClient.md5(PcClient.APP_ID));
		client.expect("SET", "APPID");
		client.expect("GET", "USERNAME");
		client.sendRaw("SET USERNAME\r\nLength: 14\r\n\r\nkoala-computer");
		assertRefusedAndClosed(client, "SET", "USERNAME", "Invalid user password");
	}

	@Test
	public void connectionThatNeverLogsInIsClosedAfterTheLoginTimeout() throws Exception {
		PcClient idle = connect();
		idle.expect("GET", "APPID");
		// the next PC program waits until the phone drops the first one
		PcClient next = new PcClient("127.0.0.1", 8888);
		assertClosedWithin(idle, 15000);
		next.expect("GET", "APPID");
		idle.close();
		next.close();
	}

	@Test
	public void keepAlivesHoldTheConnectionForMessagesAndForwardRefusal() throws Exception {
		PcClient client = connect();
		client.login();
		// longer than the alive interval (2 s) that the phone sets
		Thread.sleep(3000);
		client.sendMessage("7", "someone-else", "operate_done", "op01");
		PcClient.Packet refused = client.next();
		assertEquals("SEND MSG", refused.action + " " + refused.target);
		assertEquals("false", refused.fields.get("Success"));
		assertEquals("1,Forward prohibited", refused.body);
		client.sendMessage("8", null, "operate_done", "op01");
		assertEquals("8", client.expect("SEND", "MSG").fields.get("Id"));
		// a message with no Secure field is plain
		String json = "{\"title\":\"operate_done\",\"body\":\"op01\",\"time\":\"2026-01-01 10:00:00\"}";
		client.sendRaw("SEND MSG\r\nId: 9\r\nLength: " + json.length() + "\r\n\r\n" + json);
		assertEquals("9", client.expect("SEND", "MSG").fields.get("Id"));
		client.close();

		// the next PC is judged by its own login time, not by the first one's last data
		PcClient next = connect();
		Thread.sleep(3000);
		next.login();
		// a second operate quiz starts the service again: the running listener goes on
		service.startCommand(0, 2);
		next.sendMessage("10", null, "operate_done", "op01");
		assertEquals("10", next.expect("SEND", "MSG").fields.get("Id"));
		// the quiz ends: the PC program is told by the closed connection
		service.destroy();
		assertClosedWithin(next, 3000);
		next.close();
	}
}
