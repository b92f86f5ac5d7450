package com.welberen.m.authenticator;

public class TimeUnits {

	/**
	 * 将毫秒转换成秒
	 * @param millis The number of milliseconds
	 * @return The number of seconds
	 */
	public static final long toSeconds(long millis) {
		// Truncates toward zero, so 1,999 gives 1 and -1 gives 0.
		return millis / 1000;
	}

	/**
	 * 将秒数转换成毫秒
	 * @param seconds The number of seconds
	 * @return The number of milliseconds
	 */
	public static final long toMillis(long seconds) {
		return seconds * 1000;
	}
}
