package com.obvetro.safebox.client;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;

/**
 * Formatter collection. All Formatters should be in this class. All Formatters
 * used multi-thread are in this class.
 *
 */
public class O {

	public static SimpleDateFormat dateFormat;

	public static Gson gson;

	/**
	 * Perform initialization.
	 */
	public static void init() {
		gson = new Gson();
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	}
}
