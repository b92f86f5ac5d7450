/*
 * Drives the main screen's menu rows under Robolectric. Picking each language and saving restarts
 * the main activity with the About label translated, and the choice survives a fresh launch and a
 * save with no new pick. The protocol row loads a bundled HTML asset into a WebView. The about row
 * and its screen both show the package's version name.
 */
package com.welberen.m.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.welberen.m.authenticator.activity.AboutActivity;
import com.welberen.m.authenticator.activity.MainActivity;
import com.welberen.m.authenticator.activity.MultilingualActivity;
import com.welberen.m.authenticator.activity.SystemProtocolActivity;

import org.junit.Test;

import java.io.InputStream;

public class MenuTest extends AppTest {

	private static String about(Activity main) {
		return ((TextView) main.findViewById(R.id.tv_about)).getText().toString();
	}

	/** Opens the menu's row and starts the activity that it asks for. */
	private Activity open(Activity main, int row, Class<?> expected) throws Exception {
		main.findViewById(row).performClick();
		Activity opened = followStart(main);
		assertEquals(expected, opened.getClass());
		return opened;
	}

	@Test
	public void aSavedLanguageRestartsMainInItAndHolds() throws Exception {
		Activity main = launchMain();
		assertEquals("About", about(main));
		int[] choices = {R.id.english, R.id.chinese, R.id.complex};
		String[] abouts = {"About", "关于", "關於"};
		// Each pass reopens the language screen from the latest main, so choices[i] pairs with the
		// label abouts[i] expected after that restart.
		for (int i = 0; i < choices.length; i++) {
			Activity languages = open(main, R.id.tv_multilingual, MultilingualActivity.class);
			languages.findViewById(choices[i]).performClick();
			languages.findViewById(R.id.save).performClick();
			Intent restart = shadowOf(languages).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
			main = launch(MainActivity.class, restart);
			assertEquals(abouts[i], about(main));
		}
		assertEquals("關於", about(launchMain()));

		// Saving without a new pick must keep the choice last saved (R.id.complex, label 關於)
		// rather than falling back to English.
		Activity languages = open(main, R.id.tv_multilingual, MultilingualActivity.class);
		languages.findViewById(R.id.save).performClick();
		assertEquals("關於", about(launch(MainActivity.class, shadowOf(languages).getNextStartedActivity())));
	}

	@Test
	public void protocolRowLoadsTheAppsProtocolPage() throws Exception {
		Activity page = open(launchMain(), R.id.tv_protocol, SystemProtocolActivity.class);

		WebView webView = page.findViewById(R.id.webview);
		assertEquals("file:///android_asset/sysprotocol.html", shadowOf(webView).getLastLoadedUrl());
		// The URL check alone would pass even if the asset were absent, so the file is also opened
		// and must have at least one byte.
		try (InputStream asset = page.getAssets().open("sysprotocol.html")) {
			assertTrue(asset.read() != -1);
		}
	}

	@Test
	public void aboutRowShowsTheVersion() throws Exception {
		Activity main = launchMain();
		String versionName = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
		assertEquals("1.0.0", versionName);
		assertEquals(versionName, ((TextView) main.findViewById(R.id.tv_version_code)).getText().toString());

		Activity about = open(main, R.id.tv_about, AboutActivity.class);
		assertEquals("Current version: v1.0.0", ((TextView) about.findViewById(R.id.version_info_textview)).getText().toString());
	}
}
