/*
 * Checks that the app's time correction follows a shifted network clock. After launch the ticker
 * must settle on system time plus OFFSET and keep running, and the shown code must match that
 * shifted time. A server list whose first three entries are unusable must still sync, and querying
 * an address with nothing listening must report failure.
 */
package com.welberen.m.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welberen.m.authenticator.app.AppServices;

import org.junit.Test;

public class ClockSyncTest extends AppTest {

	private static final long OFFSET = 90_000;
	private static final String SECRET = "JBFHX9CSUMMI2IFV";

	@Test
	public void resumingSyncsTheCodesToTheNtpServersClock() throws Exception {
		ntp.setOffset(OFFSET);
		awayFromStepEnd();
		store("alice,http://a.example", SECRET);
		Activity main = launchMain();
		TimeCorrection ticker = AppServices.getOtpServices().getTicker();

		// The ticker must land within a second of the shifted clock. It must then advance by at
		// least the 300 ms slept, so it runs on rather than holding one sample.
		waitFor(() -> Math.abs(ticker.currentTimeMillis() - (System.currentTimeMillis() + OFFSET)) < 1000);
		long synced = ticker.currentTimeMillis();
		Thread.sleep(300);
		long later = ticker.currentTimeMillis();
		assertTrue(later - synced >= 300);
		assertTrue(Math.abs(later - (System.currentTimeMillis() + OFFSET)) < 1000);

		settle();
		assertEquals(code(SECRET, System.currentTimeMillis() + OFFSET), text(rows(main).get(0), R.id.item_authview));
	}

	@Test
	public void aServerAnsweringAfterThreeFailedQueriesStillSyncs() throws Exception {
		// The three "[" entries are meant to fail, so the task has to carry on to the fourth
		// address.
		SyncTask.servers = new String[]{"[", "[", "[", "127.0.0.1"};
		long[] synced = {0};
		SyncTask task = new SyncTask();
		task.start(time -> synced[0] = time);
		try {
			waitFor(() -> synced[0] != 0);
		} finally {
			task.cancel();
		}
	}

	@Test
	public void ntpClientWithNoServerThereFails() {
		assertFalse(new SyncTask.NtpClient().requestTime("127.0.0.2", 500));
	}
}
