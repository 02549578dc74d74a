/*
 * Maps file suffixes to MIME types and sorts files into the TYPE_ categories. init() builds the
 * shared static typeMap keyed by lower-case suffixes, and getType looks a suffix up in it.
 * getFileType classifies a MIME type plus a suffix, first by MIME prefix and then by suffix, and
 * does not use the map. init() must run before getType, because typeMap stays null until then and
 * the lookup would throw a NullPointerException.
 */
package com.obvetro.safebox.utils;

import java.util.HashMap;

public class FileTypeUtil {
	/**
	 * Shared by all callers and null until init() runs.
	 */
	public static HashMap<String, String> typeMap;

	public static final int TYPE_IMG = 1;
	public static final int TYPE_NOTE = 2;
	public static final int TYPE_AUDIO = 3;
	public static final int TYPE_VIDEO = 4;
	public static final int TYPE_ZIP = 5;
	public static final int TYPE_PDF = 6;
	public static final int TYPE_TXT = 7;
	public static final int TYPE_WORD = 8;
	public static final int TYPE_FILE = 9;

	/**
	 * Not final, so assigning a new value here changes which MIME type getFileType treats as a
	 * note.
	 */
	public static String MINETYPE_NOTE = "obvetro/note";

	/**
	 * Checks run in order and mineType must not be null. postFix is only read after the image,
	 * video, note and audio checks, so those types work even with a null postFix.
	 */
	public static int getFileType(String mineType, String postFix) {
		// An empty or unknown MIME type misses all four prefix checks and is classified by suffix
		// alone.
		if (mineType.startsWith("image")) {
			return TYPE_IMG;
		} else if (mineType.startsWith("video")) {
			return TYPE_VIDEO;
		} else if (mineType.equals(MINETYPE_NOTE)) {
			return TYPE_NOTE;
		} else if (mineType.startsWith("audio")) {
			return TYPE_AUDIO;
		} else if (mineType.startsWith("text") || postFix.equalsIgnoreCase("pdf")
				|| postFix.equalsIgnoreCase("doc") || postFix.equalsIgnoreCase("docx")) {
			// Text types, and PDF and Word files whatever their MIME type (an application type from
			// the table below), are split by suffix, ignoring case: "PDF" gives TYPE_PDF, "docx"
			// gives TYPE_WORD, and anything else gives TYPE_TXT.
			if (postFix.equalsIgnoreCase("pdf")) {
				// For example, text/html with suffix html gives TYPE_TXT, and application/pdf with
				// suffix PDF gives TYPE_PDF.
				return TYPE_PDF;
			} else if (postFix.equalsIgnoreCase("doc") || postFix.equalsIgnoreCase("docx")) {
				return TYPE_WORD;
			} else {
				return TYPE_TXT;
			}
		} else {
			// Archive suffixes match ignoring case, so application/zip with "ZIP" gives TYPE_ZIP;
			// gz and gtar are not in this list and give TYPE_FILE.
			if (postFix.equalsIgnoreCase("zip") || postFix.equalsIgnoreCase("rar") || postFix.equalsIgnoreCase("tgz")
					|| postFix.equalsIgnoreCase("z") || postFix.equalsIgnoreCase("tar")) {
				return TYPE_ZIP;
			} else {
				return TYPE_FILE;
			}
		}
	}

	/**
	 * Each call replaces typeMap with a new map, so repeated calls rebuild the same table instead
	 * of adding to it.
	 */
	public static void init() {
		// {后缀名，MIME类型}这种方式声明

		typeMap = new HashMap<String, String>();

		typeMap.put("bmp", "image/bmp");
		typeMap.put("jpeg", "image/jpeg");
		typeMap.put("jpg", "image/jpeg");
		typeMap.put("gif", "image/gif");
		typeMap.put("png", "image/png");

		typeMap.put("c", "text/plain");
		typeMap.put("conf", "text/plain");
		typeMap.put("cpp", "text/plain");
		typeMap.put("h", "text/plain");
		typeMap.put("htm", "text/html");
		typeMap.put("html", "text/html");
		typeMap.put("java", "text/plain");
		typeMap.put("log", "text/plain");
		typeMap.put("txt", "text/plain");
		typeMap.put("xml", "text/plain");
		typeMap.put("prop", "text/plain");
		typeMap.put("rc", "text/plain");
		typeMap.put("sh", "text/plain");

		typeMap.put("3gp", "video/3gpp");
		typeMap.put("asf", "video/x-ms-asf");
		typeMap.put("avi", "video/x-msvideo");
		typeMap.put("m4u", "video/vnd.mpegurl");
		typeMap.put("m4v", "video/x-m4v");
		typeMap.put("mov", "video/quicktime");
		typeMap.put("mp4", "video/mp4");
		typeMap.put("mpe", "video/mpeg");
		typeMap.put("mpeg", "video/mpeg");
		typeMap.put("mpg", "video/mpeg");
		typeMap.put("mpg4", "video/mp4");

		typeMap.put("m3u", "audio/x-mpegurl");
		typeMap.put("m4a", "audio/mp4a-latm");
		typeMap.put("m4b", "audio/mp4a-latm");
		typeMap.put("m4p", "audio/mp4a-latm");
		typeMap.put("mp2", "audio/x-mpeg");
		typeMap.put("mp3", "audio/x-mpeg");
		typeMap.put("ogg", "audio/ogg");
		typeMap.put("mpga", "audio/mpeg");
		typeMap.put("rmvb", "audio/x-pn-realaudio");

		typeMap.put("apk", "application/vnd.android.package-archive");
		typeMap.put("bin", "application/octet-stream");
		typeMap.put("class", "application/octet-stream");
		typeMap.put("doc", "application/msword");
		typeMap.put("exe", "application/octet-stream");
		typeMap.put("gtar", "application/x-gtar");
		typeMap.put("gz", "application/x-gzip");
		typeMap.put("jar", "application/java-archive");
		typeMap.put("js", "application/x-javascript");
		typeMap.put("mpc", "application/vnd.mpohun.certificate");
		typeMap.put("msg", "application/vnd.ms-outlook");
		typeMap.put("pdf", "application/pdf");
		typeMap.put("pps", "application/vnd.ms-powerpoint");
		typeMap.put("ppt", "application/vnd.ms-powerpoint");
		typeMap.put("rar", "application/x-rar-compressed");
		typeMap.put("rtf", "application/rtf");
		typeMap.put("tar", "application/x-tar");
		typeMap.put("tgz", "application/x-compressed");
		typeMap.put("z", "application/x-compress");
		typeMap.put("zip", "application/zip");
		typeMap.put("", "*/*");
	}

	public static String getType(String postFix) {
		// The lookup is exact and case-sensitive: "jpg" gives image/jpeg, but "JPG" is not a key
		// and gives an empty string.
		if (typeMap.containsKey(postFix)) {
			return typeMap.get(postFix);
		} else {
			return "";
		}
	}

}
