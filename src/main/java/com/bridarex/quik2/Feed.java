/*
 * Holds one feed message along with its author, its optional group, its images and attachments,
 * and its nested comments. It is built either from an id alone or from a JSON object. The JSON
 * constructor reads each key only when it is present and non-null, and it parses comments
 * recursively as further Feed objects. Author details are read and written through the held
 * Person. addComments and removeComment change the comment list and its count together.
 */
package com.bridarex.quik2;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feed implements Serializable {
	private String messageId;
	private String threadId;
	private String text;
	private String plaintext;
	private int date;
	private boolean notice;
	private boolean liked;
	private int likedCount;
	private boolean favorited;
	private boolean deletable;
	private Person user;
	private Group group;
	/**
	 * Filled from the "attachments" key, while images comes from the "images" key.
	 */
	private ArrayList<QuikFile> files = new ArrayList<QuikFile>();
	private ArrayList<QuikFile> images = new ArrayList<QuikFile>();
	/**
	 * Holds only the comments embedded in the JSON, so it can be shorter than commentsCount, which
	 * is read from its own key.
	 */
	private ArrayList<Feed> comments = new ArrayList<Feed>();
	private int commentsCount;

	/**
	 * Leaves user null, so the author getters and setters such as getName throw
	 * NullPointerException on a Feed built this way.
	 */
	public Feed(String messageId) {
		this.messageId = messageId;
	}

	/**
	 * A single outer try covers every key. A JSONException outside the array loops stops parsing
	 * at that key, keeps the fields already read and leaves the rest at their defaults.
	 */
	public Feed(JSONObject json) {
		try {
			if (!json.isNull("id")) {
				this.messageId = json.getString("id");
			}
			if (!json.isNull("plaintext")) {
				this.plaintext = json.getString("plaintext");
			}
			if (!json.isNull("text")) {
				this.text = json.getString("text");
			}
			if (!json.isNull("date")) {
				this.date = json.getInt("date");
			}
			if (!json.isNull("notice")) {
				this.notice = json.getBoolean("notice");
			}
			if (!json.isNull("liked")) {
				this.liked = json.getBoolean("liked");
			}
			if (!json.isNull("liked_count")) {
				this.likedCount = json.getInt("liked_count");
			}
			if (!json.isNull("favorited")) {
				this.favorited = json.getBoolean("favorited");
			}
			if (!json.isNull("deletable")) {
				this.deletable = json.getBoolean("deletable");
			}
			if (!json.isNull("thread_id")) {
				this.threadId = json.getString("thread_id");
			}
			if (!json.isNull("comments_count")) {
				this.commentsCount = json.getInt("comments_count");
			} else {
				this.commentsCount = 0;
			}

			if (!json.isNull("user")) {
				this.user = new Person(json.getJSONObject("user"));
			}

			if (!json.isNull("group")) {
				this.group = new Group(json.getJSONObject("group"));
			} else {
				this.group = null;
			}

			if (!json.isNull("images")) {
				JSONArray images = json.getJSONArray("images");
				if (images.length() > 0) {
					// A bad element is printed and skipped, and the rest of the array is still
					// read.
					for (int i = 0; i < images.length(); i++) {
						try {
							JSONObject obj = images.getJSONObject(i);
							this.images.add(new QuikFile(obj));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

			if (!json.isNull("attachments")) {
				JSONArray files = json.getJSONArray("attachments");
				if (files.length() > 0) {
					for (int i = 0; i < files.length(); i++) {
						try {
							JSONObject obj = files.getJSONObject(i);
							this.files.add(new QuikFile(obj));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

			if (!json.isNull("comments")) {
				JSONArray comments = json.getJSONArray("comments");
				if (comments.length() > 0) {
					for (int i = 0; i < comments.length(); i++) {
						try {
							JSONObject obj = comments.getJSONObject(i);
							// Each comment goes through this same constructor, so comments nested
							// inside comments are parsed too.
							this.comments.add(new Feed(obj));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getThreadId() {
		return threadId;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getPlaintext() {
		// Decodes four HTML entities. "&amp;" is replaced last, so "&amp;gt;" becomes "&gt;", not
		// ">". Throws NullPointerException when plaintext was never set.
		return plaintext.replace("&gt;", ">").replace("&lt;", "<")
				.replace("&amp;", "&").replace("&quot;", "\"");
	}

	public void setPlaintext(String plaintext) {
		this.plaintext = plaintext;
	}

	public int getDate() {
		return date;
	}

	public void setDate(int date) {
		this.date = date;
	}

	public boolean isNotice() {
		return notice;
	}

	public void setNotice(boolean notice) {
		this.notice = notice;
	}

	public boolean isLiked() {
		return liked;
	}

	public void setLiked(boolean liked) {
		this.liked = liked;
	}

	public int getLikedCount() {
		return likedCount;
	}

	public void setLikedCount(int likedCount) {
		this.likedCount = likedCount;
	}

	public boolean isFavorited() {
		return favorited;
	}

	public void setFavorited(boolean favorited) {
		this.favorited = favorited;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	/**
	 * Delegates to user, so this and the other author accessors throw NullPointerException when
	 * the JSON had no "user" key.
	 */
	public String getMemberId() {
		return this.user.getMemberId();
	}

	public void setMemberId(String memberId) {
		this.user.setMemberId(memberId);
	}

	public String getName() {
		return this.user.getName();
	}

	public void setName(String name) {
		this.user.setName(name);
	}

	public String getProfile() {
		return this.user.getProfile();
	}

	public void setProfile(String profile) {
		this.user.setProfile(profile);
	}

	public String getDepartment() {
		return this.user.getDepartment();
	}

	public void setDepartment(String department) {
		this.user.setDepartment(department);
	}

	public String getPosition() {
		return this.user.getPosition();
	}

	public void setPosition(String position) {
		this.user.setPosition(position);
	}

	public int getCommentsCount() {
		return commentsCount;
	}

	public void setCommentsCount(int commentsCount) {
		this.commentsCount = commentsCount;
	}

	/**
	 * Appends and adds one to the count, so any gap between the count and the list stays the same.
	 * For example, a count of 5 with 2 comments held becomes 6 with 3.
	 */
	public void addComments(Feed comment) {
		this.comments.add(comment);
		setCommentsCount(getCommentsCount() + 1);
	}

	/**
	 * Removes only the first comment with a matching id among the comments held, which may be
	 * fewer than getCommentsCount(). The count drops by one whether or not a match was found.
	 */
	public void removeComment(String messageId) {
		for (int i = 0; i < comments.size(); i++) {
			if (comments.get(i).getMessageId().equals(messageId)) {
				comments.remove(i);
				break;
			}
		}
		setCommentsCount(getCommentsCount() - 1);
	}

	public Group getGroup() {
		return group;
	}

	/**
	 * Returns an empty string rather than null when the message has no group, and getGroupName
	 * does the same.
	 */
	public String getGroupId() {
		if (group == null) {
			return "";
		} else {
			return group.getGroupId();
		}
	}

	public String getGroupName() {
		if (group == null) {
			return "";
		} else {
			return group.getName();
		}
	}

	/**
	 * The held list itself is returned, so changes made by the caller change this Feed.
	 */
	public ArrayList<QuikFile> getImages() {
		return images;
	}

	public ArrayList<QuikFile> getFiles() {
		return files;
	}

	public ArrayList<Feed> getComments() {
		return comments;
	}

}
