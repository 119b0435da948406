/*
 * A message with a title, body, time, optional URL and optional attachments, carried as a JSON
 * object. makeText writes a message to JSON text and extractMessage reads it back, so the same
 * fields survive the round trip. The time is written in the default time zone at one-second
 * resolution, so milliseconds are lost.
 */
package com.calvanix.koala.computer.model;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message exchanged with the PC program, carried as JSON text.
 */
public class MyMessage {
	/**
	 * The same pattern is used to write and to parse the time, so the two methods must stay in
	 * step.
	 */
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private String title;
	private String body;
	private Date time;
	private String url;
	private Attachment[] attachments;

	public MyMessage(String title, String body, Date time) {
		this.title = title;
		this.body = body;
		this.time = time;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setAttachments(Attachment[] attachments) {
		this.attachments = attachments;
	}

	/**
	 * 附件
	 */
	public static class Attachment {
		/**
		 * These fields have no getters; only MyMessage's static methods read them.
		 */
		private String title;
		private String type;
		private String filename;
		private String url;

		public Attachment(String title, String type, String filename, String url) {
			this.title = title;
			this.type = type;
			this.filename = filename;
			this.url = url;
		}
	}

	@SuppressLint("SimpleDateFormat")
	public static String makeText(MyMessage msg) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("title", msg.title);
		json.put("body", msg.body);
		json.put("time", new SimpleDateFormat(TIME_FORMAT).format(msg.time));
		// The url key is omitted when null, and extractMessage leaves url null when the key is
		// absent.
		if (msg.url != null)
			json.put("url", msg.url);
		if (msg.attachments != null) {
			JSONArray array = new JSONArray();
			for (Attachment a : msg.attachments) {
				JSONObject item = new JSONObject();
				item.put("title", a.title);
				item.put("type", a.type);
				item.put("filename", a.filename);
				item.put("url", a.url);
				array.put(item);
			}
			json.put("attachments", array);
		}
		return json.toString();
	}

	@SuppressLint("SimpleDateFormat")
	public static MyMessage extractMessage(String text) throws JSONException, ParseException {
		JSONObject json = new JSONObject(text);
		// Title and time are required, and a missing key throws JSONException; body defaults to an
		// empty string. A time not in the TIME_FORMAT pattern throws ParseException.
		MyMessage msg = new MyMessage(json.getString("title"), json.optString("body", ""),
				new SimpleDateFormat(TIME_FORMAT).parse(json.getString("time")));
		if (json.has("url"))
			msg.url = json.getString("url");
		JSONArray array = json.optJSONArray("attachments");
		if (array != null) {
			// Each attachment must have all four keys; one missing key fails the whole message
			// with JSONException.
			msg.attachments = new Attachment[array.length()];
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				msg.attachments[i] = new Attachment(item.getString("title"), item.getString("type"),
						item.getString("filename"), item.getString("url"));
			}
		}
		return msg;
	}
}
