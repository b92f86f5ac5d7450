package com.welberen.m.authenticator;

/**
 * A utility class that converts between times and counters.
 */
public class TimeStepper {
	private final long stepMillis;
	private final long startTime;

	/**
	 * @param stepMillis
	 *            the length of each time step
	 */
	public TimeStepper(long stepMillis) {
		this(stepMillis, 0);
	}

	/**
	 * @param stepMillis
	 *            the length of each time step
	 * @param startTimeMillis
	 *            the relative moment to begin counting steps
	 */
	public TimeStepper(long stepMillis, long startTimeMillis) {
		if (stepMillis < 1) {
			throw new IllegalArgumentException("Time step must be positive: " + stepMillis);
		}
		checkNonNegative(startTimeMillis);
		this.stepMillis = stepMillis;
		this.startTime = startTimeMillis;
	}

	/**
	 * Validates non-negative time value.
	 * 
	 * @param millis
	 *            the value to validate.
	 */
	private static void checkNonNegative(long millis) {
		if (millis < 0) {
			throw new IllegalArgumentException("Negative time: " + millis);
		}
	}

	/**
	 * Returns the step count for a given time.
	 * 
	 * @param timeMillis
	 *            the moment for which a step count should be computed
	 * @return the step count for the specified time
	 */
	public long toStepCount(long timeMillis) {
		checkNonNegative(timeMillis);
		long delta = timeMillis - startTime;
		return delta >= 0 ? delta / stepMillis : (delta - stepMillis + 1) / stepMillis;
	}

	/**
	 * Gets the time for a given step count
	 * 
	 * @param stepCount
	 *            the step count
	 * @return the time of the first moment of the specified step
	 */
	public long toTime(long stepCount) {
		return startTime + stepMillis * stepCount;
	}
}
