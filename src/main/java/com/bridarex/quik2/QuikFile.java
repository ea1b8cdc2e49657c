package com.bridarex.quik2;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A shared file, a message's attachment or image, built from the server's file JSON. filetype is
 * the lower-case extension, or "link" for a shared link.
 */
public class QuikFile implements Serializable {
	private String filename;
	private String filetype;
	private int filesize;
	private String downloadUrl;
	private String imageUrl;
	private String thumbUrl;
	private String link;

	public QuikFile(JSONObject json) {
		this.filename = read(json, "filename");
		this.filetype = read(json, "filetype");
		this.filesize = json.optInt("filesize");
		this.downloadUrl = read(json, "download_url");
		this.imageUrl = read(json, "image_url");
		this.thumbUrl = read(json, "thumb_url");
		this.link = read(json, "link");
	}

	private static String read(JSONObject json, String key) {
		return json.isNull(key) ? "" : json.optString(key);
	}

	public String getFilename() {
		return filename;
	}

	public String getFiletype() {
		return filetype;
	}

	public int getFilesize() {
		return filesize;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public String getLink() {
		return link;
	}
}
