package com.welberen.m.authenticator;

import android.os.Handler;

/**
 * A task for executing another task periodically that fires immediately when
 * the step changes, as opposed to delaying until the next step.
 */
public class CountdownTimer implements Runnable {
	private boolean stopped;

	private final TimeStepper stepper;
	/**
	 * Bound to the constructing thread's Looper, so the timer must be created on a looper thread.
	 */
	private final Handler handler = new Handler();
	private final TimeCorrection timeSource;
	/**
	 * Starts at MIN_VALUE so that the first run always reports a step change.
	 */
	private long lastValue = Long.MIN_VALUE;
	private final long periodMillis;
	private CountdownListener listener;

	public interface CountdownListener {
		void onStepChanged();

		void onTick(long remainingTime);
	}

	public CountdownTimer(TimeStepper stepper, TimeCorrection timeSource, long periodMillis) {
		this.stepper = stepper;
		this.timeSource = timeSource;
		this.periodMillis = periodMillis;
	}

	private void notifyTick(long remainingTime) {
		if (listener != null && !stopped) {
			listener.onTick(remainingTime);
		}
	}

	private long counterAt(long time) {
		return stepper.toStepCount(TimeUnits.toSeconds(time));
	}

	/**
	 * With 30-second steps, time 65,000 ms is in step 2, which ends at 90,000 ms, so the result is
	 * 25,000.
	 */
	private long timeUntilNextStep(long time) {
		long nextStep = counterAt(time) + 1L;
		return TimeUnits.toMillis(stepper.toTime(nextStep)) - time;
	}

	private void scheduleNext() {
		long time = timeSource.currentTimeMillis();
		long elapsedInStep = millisIntoStep(time);
		// Keeps ticks aligned to the step start. For example, 5,300 ms into the step with a 1,000
		// ms period gives a delay of 700.
		long millisUntilNext = periodMillis - elapsedInStep % periodMillis;
		handler.postDelayed(this, millisUntilNext);
	}

	/**
	 * @param time
	 *            in milliseconds since epoch
	 * @return number of milliseconds that have "elapsed" for the current time
	 *         step
	 */
	private long millisIntoStep(long time) {
		return time - TimeUnits.toMillis(stepper.toTime(counterAt(time)));
	}

	private void notifyStepChanged() {
		if (listener != null && !stopped) {
			listener.onStepChanged();
		}
	}

	/**
	 * Runs this task on the current thread.
	 */
	public void runNow() {
		// A stopped timer cannot be restarted.
		if (stopped) {
			throw new IllegalStateException("Task already stopped and cannot be restarted.");
		}
		run();
	}

	public void setListener(CountdownListener listener) {
		this.listener = listener;
	}

	/**
	 * Executes this task and schedules it again after the appropriate
	 * interval.
	 */
	@Override
	public void run() {
		// Once stopped, nothing is rescheduled, so a pending post runs once more and the chain
		// ends.
		if (!stopped) {
			long time = timeSource.currentTimeMillis();
			long counter = counterAt(time);
			if (lastValue != counter) {
				lastValue = counter;
				notifyStepChanged();
			}
			notifyTick(timeUntilNextStep(time));
			scheduleNext();
		}
	}

	/**
	 * Stops this task.
	 */
	public void stop() {
		this.stopped = true;
	}
}
