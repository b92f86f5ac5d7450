/*
 * Runs a QR scanner on a full-screen camera preview. The camera is opened in onResume and released
 * in onPause, while the surface arrives by callback. Whichever of the two comes second starts the
 * preview, judged by hasSurface and by camera being non-null. The finish receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.welberen.m.authenticator.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welberen.m.authenticator.activity.ScanResultActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Shows the camera preview and decodes each preview frame for a QR code. A code that holds a
 * binding (user_id, request_url, user_name) opens ScanResultActivity; other frames are passed over.
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String[] BINDING_KEYS = {"user_id", "request_url", "user_name"};

	private final QRCodeReader reader = new QRCodeReader();
	private SurfaceHolder holder;
	/**
	 * True between surfaceCreated and surfaceDestroyed; startPreview needs both this surface and
	 * an open camera.
	 */
	private boolean hasSurface;
	private Camera camera;

	// ScanResultActivity sends it once the binding is done
	private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView surfaceView = new SurfaceView(this);
		setContentView(surfaceView);
		holder = surfaceView.getHolder();
		holder.addCallback(this);
		registerReceiver(finishReceiver, new IntentFilter("com.welberen.authenticator.finish"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		camera.setPreviewCallback(this);
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The callback is dropped and the preview stopped before release, so no frame arrives for
		// a released camera. Setting camera to null keeps surfaceCreated from starting a preview
		// on it.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(finishReceiver);
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e("CaptureActivity", "preview failed", e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The whole frame is used as the crop, unflipped. In the default NV21 preview data, the
		// first width × height bytes are the luminance plane.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			// decode throws a ReaderException when no QR code is found, and the JSONObject
			// constructor throws JSONException for text that isn't JSON; both fall to the catch
			// below.
			JSONObject binding = new JSONObject(reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
			Intent intent = new Intent(this, ScanResultActivity.class);
			for (String key : BINDING_KEYS) {
				// getString throws JSONException for a missing key, so a code that lacks any of
				// the three keys opens nothing.
				intent.putExtra(key, binding.getString(key));
			}
			// one code opens one result screen; onResume sets the callback again
			camera.setPreviewCallback(null);
			startActivity(intent);
		} catch (ReaderException | JSONException e) {
			// no binding in this frame: scanning goes on
		} finally {
			// reset clears the reader's state after every frame, matched or not, before the next
			// decode.
			reader.reset();
		}
	}
}
