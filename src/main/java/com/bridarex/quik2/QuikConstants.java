package com.bridarex.quik2;

public class QuikConstants {
	/** Logs each request URL and reply when true. */
	public static final boolean DEBUG = false;
}
