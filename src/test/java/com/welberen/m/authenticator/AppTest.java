package com.welberen.m.authenticator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welberen.m.authenticator.activity.MainActivity;
import com.welberen.m.authenticator.app.AppServices;
import com.welberen.mobile.authenticator.update.UpdateChecker;
import com.welberen.stubs.NtpStub;
import com.welberen.stubs.ServerStub;

import org.apache.commons.codec.binary.Base32;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runs the app with Robolectric as the device and the stand-ins from stubs/ as its servers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static ServerStub server;
	protected static NtpStub ntp;

	/**
	 * Every launched activity is closed after its test, so nothing from one test still runs in the
	 * next.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<>();

	@Before
	public void pointAtStandIns() throws Exception {
		if (server == null) {
			server = new ServerStub();
			ntp = new NtpStub(0);
		}
		// Reset before each test because tests change the version and the clock offset.
		server.setVersion("1.0.0");
		ntp.setOffset(0);
		// These are static fields in app classes that tests overwrite (ClockSyncTest changes
		// servers), so they are set again each time.
		UpdateChecker.configUrl = server.configUrl();
		SyncTask.servers = new String[]{"127.0.0.1"};
	}

	@After
	public void closeActivities() {
		for (ActivityController<?> controller : controllers) {
			controller.close();
		}
	}

	protected <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		settle();
		return controller.get();
	}

	protected MainActivity launchMain() {
		return launch(MainActivity.class, null);
	}

	/** Starts the activity that the given one started last, as Android would. */
	protected Activity followStart(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Runs what the main thread has due, and what the app's threads have posted by now. */
	protected static void settle() {
		// Runs only what falls due within 200 ms of looper time. Anything posted later needs
		// waitFor.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of a 20 ms sleep plus settle, about 10 s, before it gives up.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			settle();
		}
		// Checked once more so a condition met during the last settle still passes.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	protected static void store(String name, String secret) {
		// Old name equals new name, so this adds a fresh account or replaces one of that name.
		AppServices.getAccountStore().save(name, secret, name, AccountStore.OtpType.TOTP, AccountStore.DEFAULT_PERIOD);
	}

	/** The names that the account store holds. */
	protected static List<String> names() {
		List<String> names = new ArrayList<>();
		AppServices.getAccountStore().getAccountIds(names);
		return names;
	}

	protected static List<View> rows(Activity main) {
		RecyclerView list = main.findViewById(R.id.recyclerview);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The code that Hotp gives for the Base32 secret at the step of the given time. */
	protected static String code(String secret, long millis) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(new Base32().decode(secret), "HmacSHA1"));
		// The counter is whole seconds divided by the period. With a period of 30, 59999 ms gives
		// 59 s and counter 1.
		return new Hotp(mac).generateForCounter(millis / 1000 / AccountStore.DEFAULT_PERIOD);
	}

	/** Waits, where needed, so that the current step has at least five seconds left. */
	protected static void awayFromStepEnd() throws InterruptedException {
		// Example: 28500 ms into a step leaves 1500 ms, so it sleeps 1600 ms and lands 100 ms into
		// the next step.
		long left = 30000 - System.currentTimeMillis() % 30000;
		if (left < 5000) {
			Thread.sleep(left + 100);
		}
	}
}
