/*
 * Wraps one private SharedPreferences file. Reads return false, 0 or "" for absent keys, so
 * keyExists is the only way to tell a stored default from a missing key.
 */
package com.syvitia.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Key-value storage over the SharedPreferences file of the given name.
 */
public class LocalStorage {
	private SharedPreferences preferences;

	public LocalStorage(Context context, String name) {
		this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public Map<String, ?> getAll() {
		return preferences.getAll();
	}

	public boolean keyExists(String key) {
		return preferences.contains(key);
	}

	public boolean readBoolean(String key) {
		return preferences.getBoolean(key, false);
	}

	public int readInt(String key) {
		return preferences.getInt(key, 0);
	}

	/**
	 * Returns "" when the key is absent, never null.
	 */
	public String readString(String key) {
		return preferences.getString(key, "");
	}

	public void writeBoolean(String key, boolean value) {
		// Each write is its own synchronous commit, and its success result is dropped.
		preferences.edit().putBoolean(key, value).commit();
	}

	public void writeInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public void writeString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}
}
