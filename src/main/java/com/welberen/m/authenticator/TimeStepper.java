package com.welberen.m.authenticator;

/**
 * A utility class that converts between times and counters.
 */
public class TimeStepper {
	private final long stepSeconds;
	private final long startTime;

	/**
	 * @param stepSeconds
	 *            the length of each time step
	 */
	public TimeStepper(long stepSeconds) {
		this(stepSeconds, 0);
	}

	/**
	 * @param stepSeconds
	 *            the length of each time step
	 * @param startTimeSeconds
	 *            the relative moment to begin counting steps
	 */
	public TimeStepper(long stepSeconds, long startTimeSeconds) {
		if (stepSeconds < 1) {
			throw new IllegalArgumentException("Time step must be positive: " + stepSeconds);
		}
		checkNonNegative(startTimeSeconds);
		this.stepSeconds = stepSeconds;
		this.startTime = startTimeSeconds;
	}

	/**
	 * Validates non-negative time value.
	 * 
	 * @param seconds
	 *            the value to validate.
	 */
	private static void checkNonNegative(long seconds) {
		if (seconds < 0) {
			throw new IllegalArgumentException("Negative time: " + seconds);
		}
	}

	/**
	 * Returns the step count for a given time.
	 * 
	 * @param timeSeconds
	 *            the moment for which a step count should be computed
	 * @return the step count for the specified time
	 */
	public long toStepCount(long timeSeconds) {
		checkNonNegative(timeSeconds);
		long delta = timeSeconds - startTime;
		// Floors for times before the start. With start 100 and step 30, time 50 gives delta -50
		// and step -2, where plain division would give -1.
		return delta >= 0 ? delta / stepSeconds : (delta - stepSeconds + 1) / stepSeconds;
	}

	/**
	 * Gets the time for a given step count
	 * 
	 * @param stepCount
	 *            the step count
	 * @return the time of the first moment of the specified step
	 */
	public long toTime(long stepCount) {
		// Step n starts here. For t at or after the start, toTime(toStepCount(t)) <= t <
		// toTime(toStepCount(t) + 1).
		return startTime + stepSeconds * stepCount;
	}
}
