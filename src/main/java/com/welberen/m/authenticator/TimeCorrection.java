/*
 * Supplies a corrected wall-clock time: plain system time until sync is called, then the synced
 * time advanced by the system time elapsed since. It also listens to the default preferences and
 * drops its cached minute value when that key changes.
 */
package com.welberen.m.authenticator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TimeCorrection implements SharedPreferences.OnSharedPreferenceChangeListener {
	private final Object lock = new Object();
	private final SharedPreferences preferences;
	private Integer cachedCorrectionMinutes;
	private long syncedTime = 0;
	private long systemTimeAtSync;

	public TimeCorrection(Context context) {
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Returns the current time in milliseconds, adjusted by the synced time
	 * when one has been set.
	 * 
	 * @return correct time
	 */
	public long currentTimeMillis() {
		// A syncedTime of 0 means unsynced. After sync(1000000, 999000), a system time of 1002000
		// gives 1003000. A later system clock change shifts the result by the same amount.
		if (syncedTime != 0) {
			long systemTime = System.currentTimeMillis();
			long sinceSync = systemTime - systemTimeAtSync;
			return syncedTime + sinceSync;
		} else {
			return System.currentTimeMillis();
		}
	}

	/**
	 * 设置同步时间
	 * 
	 * @param time
	 */
	public void sync(long time, long systemTime) {
		// systemTime must be a System.currentTimeMillis value taken when time was obtained, since
		// elapsed time is measured against it.
		this.syncedTime = time;
		this.systemTimeAtSync = systemTime;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("timeCorrectionMinutes")) {
			cachedCorrectionMinutes = null;
		}
	}
}
