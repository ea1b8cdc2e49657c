/*
 * Turns one user JSON object into a serializable member record. The constructor fills each string
 * field through read, which maps a missing or JSON-null key to "", so getters never return null
 * for data taken from the JSON. getNumbers builds the list of numbers to offer from phone and
 * mobile, and the other members get or set single fields.
 */
package com.bridarex.quik2;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A member built from the server's user JSON. Every getter returns "" for a field the JSON did not
 * hold, so callers can call equals on it.
 */
public class Person implements Serializable {
	private String memberId;
	private String name;
	private String department;
	private String position;
	private String profile;
	private String profileM;
	private String profileL;
	private String profileO;
	private String email;
	private String email1;
	private String phone;
	private String mobile;
	private String birthday;
	private String bio;
	private boolean admin;

	public Person(JSONObject json) {
		this.memberId = read(json, "id");
		this.name = read(json, "name");
		this.department = read(json, "department");
		this.position = read(json, "position");
		this.profile = read(json, "profile_image_url");
		this.profileM = read(json, "profile_image_url_medium");
		this.profileL = read(json, "profile_image_url_large");
		this.profileO = read(json, "profile_image_url_original");
		this.email = read(json, "email");
		this.email1 = read(json, "email1");
		this.phone = read(json, "phone");
		this.mobile = read(json, "mobile");
		this.birthday = read(json, "birthday");
		this.bio = read(json, "bio");
		// admin does not go through read; optBoolean gives false when the key is missing.
		this.admin = json.optBoolean("admin");
	}

	/**
	 * The isNull check must come first, because optString alone would return the text "null" for a
	 * JSON null.
	 */
	private static String read(JSONObject json, String key) {
		return json.isNull(key) ? "" : json.optString(key);
	}

	/**
	 * The non-empty numbers among phone and mobile, in that order.
	 */
	public ArrayList<String> getNumbers() {
		// Example: phone "02-555-1004" and mobile "" give a one-element list; both empty give an
		// empty list, not null.
		ArrayList<String> numbers = new ArrayList<String>();
		if (!phone.equals(""))
			numbers.add(phone);
		if (!mobile.equals(""))
			numbers.add(mobile);
		return numbers;
	}

	public boolean isAdmin() {
		return admin;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public String getProfileM() {
		return profileM;
	}

	public String getProfileL() {
		return profileL;
	}

	public String getProfileO() {
		return profileO;
	}

	public String getEmail() {
		return email;
	}

	public String getEmail1() {
		return email1;
	}

	public String getPhone() {
		return phone;
	}

	public String getMobile() {
		return mobile;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getBio() {
		return bio;
	}
}
