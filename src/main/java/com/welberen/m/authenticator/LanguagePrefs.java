/*
 * Stores the chosen language index in the private "UserPreferences" file, writing synchronously
 * with commit. getLanguage returns -1 until an index is set.
 */
package com.welberen.m.authenticator;

import android.content.Context;
import android.content.SharedPreferences;

public class LanguagePrefs {
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	public LanguagePrefs(Context context) {
		prefs = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	
	public int getLanguage(){
		return getInt("key_multilingual", -1);
	}
	
	public void setLanguage(int index){
		putInt("key_multilingual", index);
	}

	public void putInt(String key, int value) {
		editor.putInt(key, value);
		editor.commit();
	}

	public int getInt(String key, int defaultVal) {
		return prefs.getInt(key, defaultVal);
	}

}
