/*
 * Covers the update flow. At launch the app fetches the server's version and shows a release-notes
 * dialog only when that version is newer. After confirmation and a storage grant, it downloads the
 * APK through DownloadManager, reports progress, and starts an install through a FileProvider URI.
 * Static fields of UpdateChecker and ApkDownloader carry state between tests, so noEarlierDownload
 * and forgetDownload reset them around each one. confirmNewerVersion is the shared way into the
 * download stage.
 */
package com.welberen.m.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.TextView;

import com.welberen.mobile.authenticator.update.ApkDownloader;
import com.welberen.mobile.authenticator.update.UpdateChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class UpdateTest extends AppTest {

	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

	/**
	 * latestVersion is emptied so waiting on it reflects this test's own fetch. downloadId -1 and
	 * a null filePath mean no download yet, and mounted storage gives the download an external
	 * path.
	 */
	@Before
	public void noEarlierDownload() {
		UpdateChecker.latestVersion = "";
		ApkDownloader.downloadId = -1;
		ApkDownloader.filePath = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// FileProvider keeps its roots across tests, while each test has its own storage folder
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}

	@After
	public void forgetDownload() {
		ApkDownloader.downloadId = -1;
	}

	/**
	 * The dialog follows the version fetch, so it may not exist when launch returns. Requiring
	 * isShowing also passes over an older dialog that was already dismissed.
	 */
	private static Dialog waitForDialog() throws InterruptedException {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Starts the app with a newer version on the stand-in, and confirms the update. */
	private Activity confirmNewerVersion() throws InterruptedException {
		server.setVersion("1.0.1");
		Activity main = launchMain();
		waitForDialog().findViewById(R.id.enter).performClick();
		return main;
	}

	@Test
	public void aNewerVersionShowsItsNotesAndAnEqualOneNothing() throws Exception {
		Activity main = launchMain();
		// Waiting for 1.0.0 proves the check has answered, so the null dialog afterwards means an
		// equal version shows nothing, not that the check was still pending.
		waitFor(() -> "1.0.0".equals(UpdateChecker.latestVersion));
		settle();
		assertNull(ShadowDialog.getLatestDialog());

		server.setVersion("1.0.1");
		server.setReleaseNotes("Faster codes");
		// The click on add_account must prompt a new check, which now sees 1.0.1 and its notes.
		main.findViewById(R.id.add_account).performClick();
		Dialog dialog = waitForDialog();
		assertEquals("Faster codes", ((TextView) dialog.findViewById(R.id.content_text)).getText().toString());
	}

	@Test
	public void versionsCompareByNumberPerPart() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// 1.9.0 against 1.10.0: as text "1.9" sorts after "1.1", but compared part by part as
		// numbers 10 > 9, so a dialog must appear.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9.0";
		server.setVersion("1.10.0");
		launchMain();
		waitForDialog();
	}

	@Test
	public void confirmingDownloadsTheApkAndShowsItsProgress() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		Activity main = confirmNewerVersion();

		DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(ApkDownloader.downloadId));
		assertEquals(server.apkUrl(), request.getUri().toString());
		// The file goes to the external storage root, named from the new version:
		// welberen_auth_v1.0.1.apk.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "welberen_auth_v1.0.1.apk").getPath(), ApkDownloader.filePath);
		assertEquals(Uri.fromFile(new File(ApkDownloader.filePath)), request.getDestination());

		Dialog progress = ShadowDialog.getLatestDialog();
		// 84 of 200 bytes is 42%. Notifying the downloads URI is what makes the dialog reread
		// progress, and cancel must stay disabled mid-download.
		request.setTotalSize(200);
		request.setBytesSoFar(84);
		main.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
		settle();
		assertEquals("42%", ((TextView) progress.findViewById(R.id.tv_download_progress)).getText().toString());
		assertFalse(progress.findViewById(R.id.cancel).isEnabled());

		request.setBytesSoFar(200);
		main.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
		settle();
		assertEquals("100%", ((TextView) progress.findViewById(R.id.tv_download_progress)).getText().toString());
		// At 100% the same button must start the install rather than cancel.
		progress.findViewById(R.id.cancel).performClick();
		assertInstallIntent(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void backDuringTheDownloadAsksAndQuits() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		Activity main = confirmNewerVersion();

		// Back on the progress dialog must open a confirmation, and confirming it must finish the
		// main activity.
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.cancel_download_install),
				((TextView) ask.findViewById(R.id.content_text)).getText().toString());
		ask.findViewById(R.id.enter).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void aCompletedDownloadStartsTheInstall() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		Activity main = confirmNewerVersion();
		DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
		// Marks the request successful before the completion broadcast. Earlier intents are
		// cleared so only the install one is read.
		shadowOf(shadowOf(manager).getRequest(ApkDownloader.downloadId)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		shadowOf(main).clearNextStartedActivities();

		main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		settle();

		assertInstallIntent(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aDownloadThatCantStartOpensNoInstallerAndInstallOpensTheGivenFile() {
		Context app = RuntimeEnvironment.getApplication();
		// DownloadManager accepts only http and https URIs, so this download cannot start and no
		// installer may open.
		ApkDownloader.downloadApk(app, "ftp://127.0.0.1/a.apk", "a.apk", "Update");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		File apk = new File(Environment.getExternalStorageDirectory(), "a.apk");
		// Called directly, installApk must use the given file's file: URI as intent data, unlike
		// the content: URI expected after a real download.
		ApkDownloader.installApk(app, apk.getPath());
		assertEquals(Uri.fromFile(apk), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
	}

	@Test
	public void storageRefusedForGoodShowsTheSettingsDialog() throws Exception {
		Activity main = confirmNewerVersion();
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		// -1 is PackageManager.PERMISSION_DENIED for both storage permissions. No download may
		// start afterwards.
		main.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{-1, -1});
		settle();

		AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(settings.isShowing());
		assertEquals("Please allow the Storage permission in Settings",
				((TextView) settings.findViewById(android.R.id.message)).getText().toString());
		assertEquals(-1, ApkDownloader.downloadId);
	}

	private static void assertInstallIntent(Intent install) {
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// FileProvider authority, then its download root, then the file name built from version
		// 1.0.1.
		assertEquals("content://com.mydomain.fileprovider/download/welberen_auth_v1.0.1.apk", install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Without the read grant, the installer could not open the content URI.
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}
}
