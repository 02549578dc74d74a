package com.obvetro.safebox.client;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;

/**
 * Formatter collection. All Formatters should be in this class. All Formatters
 * used multi-thread are in this class.
 *
 */
public class O {

	public static ThreadLocal<SimpleDateFormat> dateFormat;

	public static Gson gson;

	/**
	 * Perform initialization.
	 */
	public static void init() {
		gson = new Gson();
		// SimpleDateFormat is not thread-safe, so each thread gets its own.
		dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm"));
	}
}
