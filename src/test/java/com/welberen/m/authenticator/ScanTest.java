/*
 * Exercises the QR scanning path under Robolectric. The scan button with the camera granted starts
 * CaptureActivity, and synthetic preview frames are pushed through the camera callback. Among
 * those frames only the binding JSON opens ScanResultActivity with its three fields, and only
 * once. The permission flow is checked twice: a rationale dialog before the system request, and a
 * final denial leading to a settings dialog. startedClass reads started intents off a queue, so
 * each call consumes the one it returns.
 */
package com.welberen.m.authenticator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welberen.m.authenticator.activity.ScanResultActivity;
import com.welberen.m.authenticator.scan.CaptureActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

public class ScanTest extends AppTest {

	private static final String[] CAMERA = {Manifest.permission.CAMERA};

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Takes the next started intent off the activity's queue; null means nothing was started since
	 * the last read or clear.
	 */
	private static String startedClass(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** A preview frame (NV21) whose luminance shows the text as a QR code. */
	private static byte[] frame(String text, Camera.Size size) throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// NV21 is width*height luminance bytes followed by a chroma plane half that size. For a
		// 640x480 preview that is 307,200 + 153,600 = 460,800 bytes. Filling with 128 gives
		// neutral chroma, so the frame carries no colour.
		byte[] data = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(data, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Set modules become black (0) and the rest white (255). The matrix is indexed (x,
				// y) while the array is row-major, y*width + x.
				data[y * size.width + x] = matrix.get(x, y) ? 0 : (byte) 255;
			}
		}
		return data;
	}

	@Test
	public void scanButtonWithTheCameraGrantedOpensTheScanner() {
		shadowOf(app()).grantPermissions(CAMERA);
		Activity main = launchMain();

		main.findViewById(R.id.ib_scan).performClick();

		assertEquals(CaptureActivity.class.getName(), startedClass(main));
	}

	@Test
	public void aFrameHoldingABindingOpensTheResultAndOthersAreSkipped() throws Exception {
		Activity capture = launch(CaptureActivity.class, null);
		// The activity's private camera field is read reflectively to reach the shadow that can
		// inject preview frames.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();

		// A QR code of plain text and an all-zero, black frame must both be passed over without
		// starting anything.
		shadowOf(camera).invokePreviewCallback(frame("just some text", size));
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		assertNull(startedClass(capture));

		byte[] binding = frame(
				"{\"user_id\":\"1001\",\"request_url\":\"http://127.0.0.1:1/r/1\",\"user_name\":\"alice\"}", size);
		shadowOf(camera).invokePreviewCallback(binding);
		Intent started = shadowOf(capture).getNextStartedActivity();
		assertEquals(ScanResultActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("1001", started.getStringExtra("user_id"));
		assertEquals("http://127.0.0.1:1/r/1", started.getStringExtra("request_url"));
		assertEquals("alice", started.getStringExtra("user_name"));
		// one scanned code opens one result screen: a further frame of it starts nothing
		shadowOf(camera).invokePreviewCallback(binding);
		assertNull(startedClass(capture));

		// After this broadcast the capture screen must close itself. settle lets the receiver run
		// before isFinishing is checked.
		capture.sendBroadcast(new Intent("com.welberen.authenticator.finish"));
		settle();
		assertTrue(capture.isFinishing());
	}

	@Test
	public void refusedBeforeAsksThroughTheDenialDialogThenTheSystem() {
		Activity main = launchMain();
		// With the rationale flag set, the click must show the denial dialog first instead of
		// requesting the permission straight away.
		shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);

		main.findViewById(R.id.ib_scan).performClick();
		AlertDialog denial = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.permission_rationale),
				((TextView) denial.findViewById(android.R.id.message)).getText().toString());
		denial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertArrayEquals(CAMERA, request.requestedPermissions);
		// Clears anything started earlier so the following startedClass sees only what the grant
		// result triggers.
		shadowOf(main).clearNextStartedActivities();
		shadowOf(app()).grantPermissions(CAMERA);
		main.onRequestPermissionsResult(request.requestCode, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(CaptureActivity.class.getName(), startedClass(main));
	}

	@Test
	public void refusedForGoodShowsTheSettingsDialog() {
		Activity main = launchMain();

		// This test uses the scan_btn view. With no grant and no rationale, the click goes
		// straight to a system permission request.
		main.findViewById(R.id.scan_btn).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		shadowOf(main).clearNextStartedActivities();
		main.onRequestPermissionsResult(request.requestCode, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});

		assertEquals(main.getString(R.string.fail_obtain_camera_permission), ShadowToast.getTextOfLatestToast());
		AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(settings.isShowing());
		assertEquals("Please allow the Camera permission in Settings",
				((TextView) settings.findViewById(android.R.id.message)).getText().toString());
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
		assertEquals("package:" + main.getPackageName(), intent.getDataString());
		// After the settings intent, no scanner may have been started as well.
		assertNull(startedClass(main));
	}
}
