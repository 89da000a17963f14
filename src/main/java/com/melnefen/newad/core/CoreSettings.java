/*
 * Holds one shared instance over the private "core_settings" preferences file. getInstance creates
 * it lazily, refresh replaces it, and put writes a long value.
 */
package com.melnefen.newad.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The ad package's persisted settings. getInstance keeps one instance until refresh.
 */
public class CoreSettings {

	private static CoreSettings instance;

	private final SharedPreferences preferences;

	private CoreSettings(Context context) {
		preferences = context.getSharedPreferences("core_settings", Context.MODE_PRIVATE);
	}

	public static synchronized CoreSettings getInstance(Context context) {
		if (instance == null) {
			instance = new CoreSettings(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Unlike getInstance, this replaces any existing instance, so later getInstance calls return
	 * an object opened on the given context's application.
	 */
	public static synchronized void refresh(Context context) {
		instance = new CoreSettings(context.getApplicationContext());
	}

	public void put(String key, long value) {
		// commit writes to disk before returning, so a value put here can be read at once.
		preferences.edit().putLong(key, value).commit();
	}
}
