/*
 * Drives the main list through Robolectric, with accounts written straight into the store. The
 * tests check that rows, codes and countdown match the stored secrets, and that taps copy a code.
 * They check that deleting through two dialogs updates the list, the store and the empty view, and
 * that Hotp matches known counters.
 */
package com.welberen.m.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.welberen.m.authenticator.activity.MainActivity;
import com.welberen.m.authenticator.app.AppServices;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AccountListTest extends AppTest {

	/**
	 * 16 Base32 characters at 5 bits each decode to 10 bytes.
	 */
	private static final String SECRET_A = "JBFHX9CSUMMI2IFV";
	private static final String SECRET_B = "GEZDGNBVGY3TQOJQ";

	@Test
	public void storedAccountsShowWithTheirCodesAndCountdown() throws Exception {
		// Leaving at least five seconds in the step keeps the code shown at launch equal to the
		// one computed after it.
		awayFromStepEnd();
		store("alice,http://a.example", SECRET_A);
		// This secret fails the Base32 check, so its code can't be computed; the expected count of
		// two rows leaves it out.
		store("broken,http://a.example", "not base32!");
		store("bob,http://b.example", SECRET_B);
		long before = System.currentTimeMillis();
		Activity main = launchMain();

		List<View> rows = rows(main);
		assertEquals(2, rows.size());
		long now = System.currentTimeMillis();
		// Names join the user and the URL with a comma, and the row shows only the user part.
		assertEquals("Account: alice", text(rows.get(0), R.id.item_tv_count));
		assertEquals(code(SECRET_A, now), text(rows.get(0), R.id.item_authview));
		assertEquals("Account: bob", text(rows.get(1), R.id.item_tv_count));
		assertEquals(code(SECRET_B, now), text(rows.get(1), R.id.item_authview));
		String countdown = text(rows.get(0), R.id.item_tv_countdown);
		long shown = Long.parseLong(countdown.replaceAll("\\D", ""));
		// Bounds the countdown by the seconds left before launch and after it. For example, before
		// % 30000 = 12,400 allows at most 17, and now % 30000 = 12,900 requires at least 17 − 1 =
		// 16.
		assertTrue(countdown, shown <= (30000 - before % 30000) / 1000 && shown >= (30000 - now % 30000) / 1000 - 1);
	}

	@Test
	public void hotpGivesTheRfc4226Codes() throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec("12345678901234567890".getBytes("US-ASCII"), "HmacSHA1"));
		Hotp hotp = new Hotp(mac);
		assertEquals("755224", hotp.generateForCounter(0));
		assertEquals("520489", hotp.generateForCounter(9));
	}

	@Test
	public void savingUnderTheOriginalNameReplacesTheRow() {
		store("alice,http://a.example", SECRET_A);
		// originalName equals the name, so update matches the existing row and no second row is
		// inserted.
		AppServices.getAccountStore().save("alice,http://a.example", SECRET_B, "alice,http://a.example", AccountStore.OtpType.TOTP, 30);
		assertEquals(Collections.singletonList("alice,http://a.example"), names());
		assertEquals(SECRET_B, AppServices.getAccountStore().getSecret("alice,http://a.example"));
	}

	@Test
	public void tapCopiesTheCode() throws Exception {
		awayFromStepEnd();
		store("alice,http://a.example", SECRET_A);
		Activity main = launchMain();

		rows(main).get(0).performClick();

		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(code(SECRET_A, System.currentTimeMillis()), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(main.getString(R.string.copy_toclipbord), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteThroughBothDialogsRemovesTheAccount() throws Exception {
		store("alice,http://a.example", SECRET_A);
		store("bob,http://b.example", SECRET_B);
		Activity main = launchMain();

		delete(main, 0);
		assertEquals(1, rows(main).size());
		assertEquals("Account: bob", text(rows(main).get(0), R.id.item_tv_count));
		assertEquals(Collections.singletonList("bob,http://b.example"), names());

		delete(main, 0);
		assertTrue(names().isEmpty());
		assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_main_empty).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.recyclerview).getVisibility());
	}

	@Test
	public void aRowReusedForAnAccountWithNoUserShowsNone() {
		store("alice,http://a.example", SECRET_A);
		// This name has no comma and so no user part. After alice is deleted, the reused row must
		// clear its label.
		store("bob", SECRET_B);
		Activity main = launchMain();

		delete(main, 0);
		assertEquals("", text(rows(main).get(0), R.id.item_tv_count));
	}

	@Test
	public void aRecreatedMainScreenHoldsOneListAndOneMenu() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		try {
			controller.recreate();
			assertEquals(2, controller.get().getSupportFragmentManager().getFragments().size());
		} finally {
			// This controller wasn't made through launch, so it isn't in the list closed after
			// each test and is closed here.
			controller.close();
		}
	}

	private void delete(Activity main, int position) {
		// A long click opens the first dialog, its content view opens the second, and enter there
		// confirms; settle then runs the posted updates.
		rows(main).get(position).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.content_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.enter).performClick();
		settle();
	}
}
