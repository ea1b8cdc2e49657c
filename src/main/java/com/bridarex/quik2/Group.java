package com.bridarex.quik2;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group the member has joined, built from the server's group JSON or from its id and name.
 */
public class Group implements Serializable {
	private String groupId;
	private String name;

	public Group(String groupId, String name) {
		this.groupId = groupId;
		this.name = name;
	}

	public Group(JSONObject json) throws JSONException {
		this(json.getString("id"), json.getString("name"));
	}

	public String getGroupId() {
		return groupId;
	}

	public String getName() {
		return name;
	}
}
