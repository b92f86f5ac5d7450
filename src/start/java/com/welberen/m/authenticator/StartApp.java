package com.welberen.m.authenticator;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welberen.m.authenticator.activity.MainActivity;
import com.welberen.mobile.authenticator.update.UpdateChecker;
import com.welberen.stubs.NtpStub;
import com.welberen.stubs.ServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start: launches MainActivity as Android does, with Robolectric as the device, the stand-ins
 * from stubs/ running on this machine and the app's settings pointed at them, and prints what the
 * main screen shows. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ServerStub server = new ServerStub();
		NtpStub ntp = new NtpStub(0);
		UpdateChecker.configUrl = server.configUrl();
		SyncTask.servers = new String[]{"127.0.0.1"};
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The real sleep lets the app's threads get their socket answers. idleFor then runs what
		// they posted to the main looper.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		Toolbar toolbar = activity.findViewById(R.id.fragment_main_toolbar);
		System.out.println("[toolbar] " + activity.getString(R.string.app_name)
				+ " (" + toolbar.getNavigationContentDescription() + ")");
		View empty = activity.findViewById(R.id.fragment_main_empty);
		if (empty.getVisibility() == View.VISIBLE) {
			System.out.println("[empty] " + ((TextView) ((ViewGroup) empty).getChildAt(0)).getText());
		}
		RecyclerView list = activity.findViewById(R.id.recyclerview);
		// Only rows that are laid out are printed.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("[row] " + text(row, R.id.item_tv_count) + " | " + text(row, R.id.item_authview)
					+ " | " + text(row, R.id.item_tv_countdown));
		}
		ntp.stop();
		server.stop();
	}

	private static CharSequence text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}
}
