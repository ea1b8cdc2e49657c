/*
 * Holds one direct message between two members: an id, the text, a numeric date, a read flag, and
 * for both sender and recipient an id, name, profile image URL, department and position. A DM is
 * built from three ids, or parsed from a JSON object whose "sender" and "recipient" values are
 * read as strings and parsed a second time into nested objects, and can then be changed through
 * plain setters. Being Serializable lets it travel as an Intent extra, which is how DMListActivity
 * receives the "lastDM" back from the conversation screen.
 */
package com.bridarex.quik2;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DM implements Serializable {
	private String DMId;
	private String text;
	/**
	 * DMAdapter treats this as seconds since the epoch and multiplies it by 1000 before handing it
	 * to Calendar.
	 */
	private int date;
	
	private String senderId;
	private String senderName;
	private String senderProfileUrl;
	/**
	 * Department and position start as "" rather than null because DMListAdapter calls equals("")
	 * on them directly, and a null here would throw there.
	 */
	private String senderDepartment = "";
	private String senderPosition = "";
	
	private String recipientId;
	private String recipientName;
	private String recipientProfileUrl;
	private String recipientDepartment = "";
	private String recipientPosition = "";
	
	/**
	 * Decides the text colour of the row in DMListAdapter; DMListActivity sets it to true once the
	 * conversation has been opened.
	 */
	private boolean read;
	
	/**
	 * Only the ids are set. text and the name and profile fields stay null, department and
	 * position stay empty, date is 0 and read is false.
	 */
	public DM(String _DMId, String _senderId, String _recipientId) {
		this.DMId = _DMId;
		this.senderId = _senderId;
		this.recipientId = _recipientId;
	}
	
	/**
	 * Every key is optional. A missing key or JSON null leaves the field at its default (null, an
	 * empty department or position, 0 or false). A JSONException is caught here, so parsing stops
	 * at the failing key, later fields stay unset, and the caller gets a partly filled DM.
	 */
	public DM(JSONObject object) {
		try {
			
			// isNull is true both for a missing key and for a JSON null, so either case leaves the
			// field at its default.
			if (!object.isNull("id")) {
				this.DMId = object.getString("id");
			}
			
			if (!object.isNull("text")) {
				this.text = object.getString("text");
			}
			
			if (!object.isNull("date")) {
				// getInt throws JSONException for a value that is not numeric, which ends parsing
				// here and leaves every later field unset.
				this.date = object.getInt("date");
			}
			
			if (!object.isNull("sender")) {
				// The sender value is fetched as a string and parsed again as its own object; text
				// that is not a JSON object throws JSONException, so no sender or recipient field
				// is filled after that point.
				JSONObject sender = new JSONObject(object.getString("sender"));
				
				if (!sender.isNull("id")) {
					this.senderId = sender.getString("id");
				}
				if (!sender.isNull("name")) {
					this.senderName = sender.getString("name");
				}
				if (!sender.isNull("department")) {
					this.senderDepartment = sender.getString("department");
				}
				if (!sender.isNull("position")) {
					this.senderPosition = sender.getString("position");
				}
				
				if (!sender.isNull("profile_image_url")) {
					this.senderProfileUrl = sender.getString("profile_image_url");
				}				
			}
			
			if (!object.isNull("recipient")) {
				// Handled exactly like the sender block above, so a DM may end up with a sender
				// but no recipient if only this parse fails.
				JSONObject recipient = new JSONObject(object.getString("recipient"));
				
				if (!recipient.isNull("id")) {
					this.recipientId = recipient.getString("id");
				}
				if (!recipient.isNull("name")) {
					this.recipientName = recipient.getString("name");
				}				
				if (!recipient.isNull("department")) {
					this.recipientDepartment = recipient.getString("department");
				}
				if (!recipient.isNull("position")) {
					this.recipientPosition = recipient.getString("position");
				}
				if (!recipient.isNull("profile_image_url")) {
					this.recipientProfileUrl = recipient.getString("profile_image_url");
				}
			}
			
			if (!object.isNull("read")) {
				this.read = object.getBoolean("read");
			}
			
		} catch (JSONException e) {
			// The error is only printed, so callers cannot tell a partial DM from a complete one;
			// getSenderId may still be null afterwards.
			e.printStackTrace();
		}
	}
	
	public String getDMId() {
		return DMId;
	}
	public void setDMId(String _DMId) {
		this.DMId = _DMId;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public int getDate() {
		return date;
	}
	public void setDate(int date) {
		this.date = date;
	}
	public String getSenderId() {
		return senderId;
	}
	public void setSenderId(String _senderId) {
		this.senderId = _senderId;
	}
	public String getSenderName() {
		return senderName;
	}
	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}
	public String getSenderProfileUrl() {
		return senderProfileUrl;
	}
	public void setSenderProfileUrl(String senderProfileUrl) {
		this.senderProfileUrl = senderProfileUrl;
	}
	public String getSenderDepartment() {
		return senderDepartment;
	}

	public void setSenderDepartment(String senderDepartment) {
		this.senderDepartment = senderDepartment;
	}

	public String getSenderPosition() {
		return senderPosition;
	}

	public void setSenderPosition(String senderPosition) {
		this.senderPosition = senderPosition;
	}

	public String getRecipientId() {
		return recipientId;
	}

	public void setRecipientId(String recipientId) {
		this.recipientId = recipientId;
	}

	public String getRecipientName() {
		return recipientName;
	}

	public void setRecipientName(String recipientName) {
		this.recipientName = recipientName;
	}

	public String getRecipientProfileUrl() {
		return recipientProfileUrl;
	}

	public void setRecipientProfileUrl(String recipientProfileUrl) {
		this.recipientProfileUrl = recipientProfileUrl;
	}

	public String getRecipientDepartment() {
		return recipientDepartment;
	}

	public void setRecipientDepartment(String recipientDepartment) {
		this.recipientDepartment = recipientDepartment;
	}

	public String getRecipientPosition() {
		return recipientPosition;
	}

	public void setRecipientPosition(String recipientPosition) {
		this.recipientPosition = recipientPosition;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
