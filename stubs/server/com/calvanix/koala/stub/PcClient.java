/*
 * Stand-in for the PC program that does operate questions with the phone, which can't be had
 * here. It speaks PushService's protocol on port 8888: packets are an action line, "Name: value"
 * field lines and an empty line, then a body of Length characters. It answers GET APPID with the
 * app id and its md5 password, GET USERNAME with the user and password, acknowledges SET
 * ALIVEINT, then sends a SET ALIVE keep-alive every half of that interval while connected. It
 * sends SEND MSG messages (JSON with title, body and time) and reads the PUSH MSG packets the
 * phone sends. A reader thread queues what arrives, less the acks of its keep-alives.
 */
package com.calvanix.koala.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.Socket;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PcClient {
	public static final String APP_ID = "koala-computer";
	public static final String USERNAME = "koala-computer";

	/** One packet: action, target, fields (names as sent) and body */
	public static class Packet {
		public String action;
		public String target;
		public final Map<String, String> fields = new LinkedHashMap<String, String>();
		public String body = "";

		/** The body of a PUSH MSG as JSON */
		public JsonObject json() {
			return new JsonParser().parse(body).getAsJsonObject();
		}

		@Override
		public String toString() {
			return action + " " + target + " " + fields + " " + body;
		}
	}

	private final Socket socket;
	private final OutputStream out;
	private final BlockingQueue<Packet> packets = new LinkedBlockingQueue<Packet>();
	private volatile boolean closed = false;

	public PcClient(String host, int port) throws IOException {
		socket = new Socket(host, port);
		out = socket.getOutputStream();
		final Reader in = new InputStreamReader(socket.getInputStream(), "UTF-8");
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Packet p;
					while ((p = read(in)) != null) {
						if (!(p.action.equals("SET") && p.target.equals("ALIVE"))) {
							packets.add(p);
						}
					}
				} catch (IOException e) {
					// the connection ended
				}
				closed = true;
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	public static String md5(String s) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
	}

	/**
	 * Logs in with the given app id and user, each with the md5 of its name as password, then
	 * keeps the connection alive
	 */
	public void login(String appId, String username) throws Exception {
		expect("GET", "APPID");
		send("SET APPID", null, appId + "," + md5(appId));
		expect("SET", "APPID");
		expect("GET", "USERNAME");
		send("SET USERNAME", new String[] { "Secure: false", "Password: true" }, username + "," + md5(username));
		expect("SET", "USERNAME");
		final long interval = Long.parseLong(expect("SET", "ALIVEINT").body);
		send("SET ALIVEINT", null, null);
		// the phone takes one packet per network read, so the next one must not join this one
		Thread.sleep(200);
		Thread keeper = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!closed) {
						Thread.sleep(interval / 2);
						send("SET ALIVE", null, null);
					}
				} catch (Exception e) {
					// the connection ended
				}
			}
		});
		keeper.setDaemon(true);
		keeper.start();
	}

	public void login() throws Exception {
		login(APP_ID, USERNAME);
	}

	/** Sends a message (JSON title, body, time), to the phone or, with an account, forwarded */
	public void sendMessage(String id, String account, String title, String body) throws IOException {
		JsonObject json = new JsonObject();
		json.addProperty("title", title);
		json.addProperty("body", body);
		json.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		send("SEND MSG", account == null ? new String[] { "Id: " + id, "Secure: false", "Format: json" }
				: new String[] { "Id: " + id, "Account: " + account, "Secure: false", "Format: json" }, json.toString());
	}

	/** Sends raw text, as a broken program might */
	public synchronized void sendRaw(String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
		out.flush();
	}

	private void send(String actionLine, String[] fields, String body) throws IOException {
		StringBuilder sb = new StringBuilder(actionLine).append("\r\n");
		if (fields != null) {
			for (String f : fields) {
				sb.append(f).append("\r\n");
			}
		}
		if (body != null) {
			sb.append("Length: ").append(body.length()).append("\r\n");
		}
		sb.append("\r\n").append(body == null ? "" : body);
		sendRaw(sb.toString());
	}

	/** The next packet, waiting up to five seconds; null if none came */
	public Packet next() throws InterruptedException {
		return packets.poll(5, TimeUnit.SECONDS);
	}

	/** The next packet if one has come, else null */
	public Packet poll() {
		return packets.poll();
	}

	/** The next packet, which must be this action and target with no failure */
	public Packet expect(String action, String target) throws Exception {
		Packet p = next();
		if (p == null || !p.action.equals(action) || !p.target.equals(target) || "false".equals(p.fields.get("Success"))) {
			throw new IOException("expected " + action + " " + target + " but got " + p);
		}
		return p;
	}

	/** Whether the phone has closed the connection and every packet has been taken */
	public boolean isClosed() {
		return closed && packets.isEmpty();
	}

	public void close() throws IOException {
		socket.close();
	}

	private static Packet read(Reader in) throws IOException {
		Packet p = new Packet();
		String line = readLine(in);
		if (line == null) {
			return null;
		}
		String[] words = line.split(" ", 2);
		p.action = words[0];
		p.target = words.length > 1 ? words[1] : "";
		while (!(line = readLine(in)).isEmpty()) {
			int colon = line.indexOf(':');
			p.fields.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		int length = p.fields.containsKey("Length") ? Integer.parseInt(p.fields.get("Length")) : 0;
		StringBuilder body = new StringBuilder();
		while (body.length() < length) {
			int c = in.read();
			if (c == -1) {
				throw new IOException("body cut short");
			}
			body.append((char) c);
		}
		p.body = body.toString();
		return p;
	}

	private static String readLine(Reader in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n' && sb.length() > 0 && sb.charAt(sb.length() - 1) == '\r') {
				return sb.substring(0, sb.length() - 1);
			}
			sb.append((char) c);
		}
		if (sb.length() == 0) {
			return null;
		}
		throw new IOException("line cut short");
	}
}
