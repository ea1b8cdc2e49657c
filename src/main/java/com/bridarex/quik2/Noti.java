/*
 * Holds one notification read from JSON with opt getters, so a missing key becomes "" for the
 * strings, 0 for date and false for read, and the constructor never throws.
 */
package com.bridarex.quik2;

import org.json.JSONObject;

/**
 * One notification. type "1" points at a message thread (threadId), type "2" at a colleague
 * (colleagueId).
 */
public class Noti {
	private String text;
	private int date;
	private String type;
	private boolean read;
	private String threadId;
	private String colleagueId;

	public Noti(JSONObject json) {
		this.text = json.optString("text");
		// date is kept as an int; a missing or non-numeric value gives 0.
		this.date = json.optInt("date");
		this.type = json.optString("type");
		this.read = json.optBoolean("read");
		this.threadId = json.optString("thread_id");
		this.colleagueId = json.optString("colleague_id");
	}

	public String getText() {
		return text;
	}

	public int getDate() {
		return date;
	}

	public String getType() {
		return type;
	}

	public boolean isRead() {
		return read;
	}

	public String getThreadId() {
		return threadId;
	}

	public String getColleagueId() {
		return colleagueId;
	}
}
