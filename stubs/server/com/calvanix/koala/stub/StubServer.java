/*
 * Stand-in for the app's servers, which can't be had here: the iexam REST service (users,
 * question banks, examinations), the app-version service, and the plain HTTP files (attachments,
 * portraits, the APK). One JDK HTTP server on 127.0.0.1:18080, the address that strings.xml gives
 * the app. Banks, questions, examinations and the version record are read from the data folder
 * (stubs/data) at every request; users are loaded from it at start, and what the app changes
 * (accounts, tokens, uploads, feedback, action logs, answers) is kept in memory.
 */
package com.calvanix.koala.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;

import org.supercsv.io.CsvListReader;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class StubServer implements HttpHandler {
	public static final int PORT = 18080;
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	private static final String[] QUESTION_COLUMNS = { "questionId", "questionStem", "questionAttachmentUrls",
			"answerOptions", "objective", "answer", "answerAttachmentUrls", "degreeOfDifficulty", "knowledgePoints",
			"tags", "proposedAnswerTime", "authorDate", "author" };
	private static final String[] PAPER_COLUMNS = { "questionId", "questionStem", "questionAttachmentUrls",
			"answerOptions", "questionType", "answer", "answerAttachmentUrls", "maxScore", "response", "score" };
	private static final String[] USER_FIELDS = { "nickname", "gender", "district", "occupation", "portrait" };

	/** An account, keyed by user name or by "type:openid" for a third-party account */
	public static class User {
		public String password;
		public final Map<String, String> info = new HashMap<String, String>();
		public String verifyCode;
		public final List<String> feedback = new ArrayList<String>();
		public final List<String[]> actionLogs = new ArrayList<String[]>();
		public final Map<String, String> responses = new HashMap<String, String>();
	}

	private final File dataDir;
	private final HttpServer server;
	private final Gson gson = new Gson();
	private final Random random = new Random();
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();

	public StubServer(File dataDir, int port) throws IOException {
		this.dataDir = dataDir;
		for (List<String> row : readCsv("users.csv")) {
			User user = new User();
			user.password = row.get(1);
			for (int i = 0; i < USER_FIELDS.length; i++) {
				user.info.put(USER_FIELDS[i], row.get(2 + i));
			}
			users.put(row.get(0), user);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
	}

	public StubServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new StubServer(new File(args.length > 0 ? args[0] : "stubs/data"), PORT).start();
		System.out.println("Stand-in server on http://127.0.0.1:" + PORT);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
			String method = ex.getRequestMethod();
			String contentType = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] body = readAll(ex.getRequestBody());
			if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
				params.putAll(parseForm(new String(body, "UTF-8")));
			}
			String[] seg = path.substring(1).split("/");
			if (path.equals("/api/checkVersion")) {
				sendJson(ex, checkVersion(params));
			} else if (seg[0].equals("user")) {
				sendJson(ex, user(method, seg, params, contentType, body));
			} else if (seg[0].equals("question") || seg[0].equals("examination")) {
				String username = tokens.get(params.get("token"));
				sendJson(ex, username == null ? result(1, "无效的访问令牌", null)
						: seg[0].equals("question") ? question(seg[1], params) : examination(username, seg[1], params));
			} else if (seg[0].equals("upload") || seg[0].equals("portrait") || seg[0].equals("download")) {
				sendFile(ex, path);
			} else {
				send(ex, 404, "text/plain", "Not found".getBytes("UTF-8"), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"), 0);
		}
	}

	private Map<String, Object> result(int code, String message, String extra) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("code", code);
		r.put("message", message);
		r.put("extra", extra);
		return r;
	}

	private Map<String, Object> checkVersion(Map<String, String> params) throws IOException {
		Properties version = new Properties();
		Reader in = new InputStreamReader(new FileInputStream(new File(dataDir, "version.properties")), "UTF-8");
		version.load(in);
		in.close();
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		if (!version.getProperty("appid").equals(params.get("appid"))) {
			r.put("errno", 1);
			r.put("errmsg", "未知的应用: " + params.get("appid"));
			return r;
		}
		r.put("errno", 0);
		for (String key : new String[] { "latestVersion", "publishTime", "updateContent", "downloadUrl" }) {
			r.put(key, version.getProperty(key));
		}
		r.put("importance", Integer.parseInt(version.getProperty("importance")));
		return r;
	}

	private Map<String, Object> user(String method, String[] seg, Map<String, String> params, String contentType,
			byte[] body) throws IOException {
		String arg = seg.length > 1 ? seg[seg.length - 1] : "";
		if (seg.length == 3 && seg[1].equals("logonas")) {
			String key = arg + ":" + params.get("openid");
			User user = users.get(key);
			if (user == null) {
				user = new User();
				users.put(key, user);
			}
			for (String field : USER_FIELDS) {
				if (params.get(field) != null) {
					user.info.put(field, params.get(field));
				}
			}
			return login(key, user);
		}
		if (seg.length == 3 && seg[1].equals("resetpwd")) {
			User user = users.get(arg);
			if (user == null) {
				return result(1, "用户不存在", null);
			}
			if (method.equals("GET")) {
				user.verifyCode = String.format("%06d", random.nextInt(1000000));
				return result(0, "验证码已发送", user.verifyCode);
			}
			if (user.verifyCode == null || !user.verifyCode.equals(params.get("verifyCode"))) {
				return result(1, "验证码错误", null);
			}
			user.password = params.get("newPassword");
			user.verifyCode = null;
			return result(0, "密码已重置", null);
		}
		if (seg.length == 2 && method.equals("POST")) {
			if (users.containsKey(arg)) {
				return result(1, "用户名已被使用", null);
			}
			User user = new User();
			user.password = params.get("password");
			user.info.put("nickname", params.get("realname"));
			users.put(arg, user);
			return result(0, "注册成功", null);
		}
		if (seg.length == 2 && method.equals("GET")) {
			User user = users.get(arg);
			if (user == null || user.password == null || !user.password.equals(params.get("password"))) {
				return result(1, "用户名或密码错误", null);
			}
			return login(arg, user);
		}
		// the remaining calls name the access token
		String username = tokens.get(arg);
		if (username == null) {
			return result(1, "无效的访问令牌", null);
		}
		User user = users.get(username);
		if (seg.length == 2 && method.equals("DELETE")) {
			tokens.remove(arg);
			return result(0, "已登出", null);
		}
		String action = seg[1];
		if (action.equals("passwd")) {
			if (user.password == null || !user.password.equals(params.get("oldPassword"))) {
				return result(1, "原密码错误", null);
			}
			user.password = params.get("newPassword");
			return result(0, "密码已修改", null);
		} else if (action.equals("info")) {
			if (!Arrays.asList(USER_FIELDS).contains(params.get("field"))) {
				return result(1, "未知的字段: " + params.get("field"), null);
			}
			user.info.put(params.get("field"), params.get("value"));
			return result(0, "已修改", null);
		} else if (action.equals("feedback")) {
			user.feedback.add(params.get("feedback"));
			return result(0, "已收到反馈", null);
		} else if (action.equals("action_log")) {
			user.actionLogs.add(new String[] { params.get("time"), params.get("action"), params.get("details") });
			return result(0, "已记录", null);
		} else if (action.equals("upload")) {
			Multipart part = Multipart.parse(contentType, body, "file");
			if (part == null) {
				return result(1, "没有文件", null);
			}
			String url = "/upload/" + username + "/" + part.filename;
			uploads.put(url, part.content);
			return result(0, url, null);
		}
		return result(1, "未知的请求", null);
	}

	private Map<String, Object> login(String key, User user) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, key);
		StringBuilder extra = new StringBuilder();
		for (String field : USER_FIELDS) {
			String value = user.info.get(field);
			extra.append(extra.length() == 0 ? "" : "\n").append(value == null || value.isEmpty() ? "null" : value);
		}
		return result(0, token, extra.toString());
	}

	/** The questions of the data folder: bank, type, then the columns Question reads */
	private List<List<String>> questions(String bank) throws IOException {
		List<List<String>> rows = new ArrayList<List<String>>();
		for (List<String> row : readCsv("questions.csv")) {
			if (bank == null || row.get(0).equals(bank)) {
				rows.add(row);
			}
		}
		return rows;
	}

	private Map<String, Object> question(String action, Map<String, String> params) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		List<List<String>> out = new ArrayList<List<String>>();
		if (action.equals("banks")) {
			for (List<String> bank : readCsv("banks.csv")) {
				int[] counts = new int[5];
				Date importDate = sdf.parse(bank.get(1));
				for (List<String> q : questions(bank.get(0))) {
					counts[Integer.parseInt(q.get(1))]++;
					Date authorDate = sdf.parse(q.get(13));
					if (authorDate.after(importDate)) {
						importDate = authorDate;
					}
				}
				out.add(Arrays.asList(bank.get(0), "" + counts[0], "" + counts[1], "" + counts[2], "" + counts[3],
						"" + counts[4], sdf.format(importDate), bank.get(2)));
			}
			return result(0, writeCsv(new String[] { "questionBankName", "singleChoiceQuestionCount",
					"multilpeChoiceQuestionCount", "judgeQuestionCount", "fillInQuestionCount", "answerQuestionCount",
					"importDate", "importer" }, out), null);
		}
		boolean known = false;
		for (List<String> bank : readCsv("banks.csv")) {
			known |= bank.get(0).equals(params.get("bank"));
		}
		if (!known) {
			return result(1, "题库不存在: " + params.get("bank"), null);
		}
		for (List<String> q : questions(params.get("bank"))) {
			if (q.get(1).equals(params.get("type"))
					&& (params.get("difficulty") == null || q.get(9).equals(params.get("difficulty")))) {
				out.add(q.subList(2, q.size()));
			}
		}
		return result(0, writeCsv(QUESTION_COLUMNS, out), null);
	}

	private Map<String, Object> examination(String username, String action, Map<String, String> params)
			throws IOException {
		User user = users.get(username);
		if (action.equals("schedules")) {
			List<List<String>> rows = readCsv("examinations.csv");
			return result(0, writeCsv(readHeader("examinations.csv"), rows), null);
		}
		String paperId = params.get("paperId");
		List<List<String>> out = new ArrayList<List<String>>();
		for (List<String> q : readCsv("exam_questions.csv")) {
			if (q.get(0).equals(paperId)) {
				List<String> row = new ArrayList<String>(q.subList(1, 9));
				row.add(user.responses.get(paperId + "/" + q.get(1)));
				row.add(q.get(9));
				out.add(row);
			}
		}
		if (out.isEmpty()) {
			return result(1, "试卷不存在: " + paperId, null);
		}
		if (action.equals("answer")) {
			user.responses.put(paperId + "/" + params.get("questionId"), params.get("answer"));
			return result(0, "已保存", null);
		}
		return result(0, writeCsv(PAPER_COLUMNS, out), null);
	}

	private void sendFile(HttpExchange ex, String path) throws IOException {
		byte[] content = uploads.get(path);
		File file = new File(new File(dataDir, "files"), path);
		if (content == null && file.isFile()) {
			content = Files.readAllBytes(file.toPath());
		}
		if (content == null) {
			send(ex, 404, "text/plain", "Not found".getBytes("UTF-8"), 0);
			return;
		}
		String name = path.toLowerCase();
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".txt") ? "text/plain; charset=UTF-8"
				: name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
		send(ex, 200, type, content, file.isFile() ? file.lastModified() : 0);
	}

	private void sendJson(HttpExchange ex, Object value) throws IOException {
		send(ex, 200, "application/json; charset=UTF-8", gson.toJson(value).getBytes("UTF-8"), 0);
	}

	private void send(HttpExchange ex, int status, String type, byte[] content, long lastModified) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (lastModified != 0) {
			SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US);
			http.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
			ex.getResponseHeaders().set("Last-Modified", http.format(new Date(lastModified)));
		}
		ex.sendResponseHeaders(status, content.length);
		OutputStream out = ex.getResponseBody();
		out.write(content);
		out.close();
	}

	private String[] readHeader(String name) throws IOException {
		CsvListReader reader = new CsvListReader(new InputStreamReader(
				new FileInputStream(new File(dataDir, name)), "UTF-8"), CsvPreference.STANDARD_PREFERENCE);
		String[] header = reader.getHeader(true);
		reader.close();
		return header;
	}

	private List<List<String>> readCsv(String name) throws IOException {
		CsvListReader reader = new CsvListReader(new InputStreamReader(
				new FileInputStream(new File(dataDir, name)), "UTF-8"), CsvPreference.STANDARD_PREFERENCE);
		reader.getHeader(true);
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> row;
		while ((row = reader.read()) != null) {
			rows.add(row);
		}
		reader.close();
		return rows;
	}

	private static String writeCsv(String[] header, List<List<String>> rows) throws IOException {
		StringWriter text = new StringWriter();
		CsvListWriter writer = new CsvListWriter(text, CsvPreference.STANDARD_PREFERENCE);
		writer.writeHeader(header);
		for (List<String> row : rows) {
			writer.write(row);
		}
		writer.close();
		return text.toString();
	}

	private static Map<String, String> parseForm(String text) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		if (text == null || text.isEmpty()) {
			return form;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
