/*
 * Posts a user's bind status as JSON to a fixed path under a base url on a background thread, and
 * reports the outcome on the main thread. report opens the connection, postAuthStatus writes the
 * body and reads the reply, and isStatusOk treats statusCode OK as success. Every shown outcome
 * goes through postResult.
 */
package com.welberen.m.authenticator;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class BindStatusReporter {

	public interface StatusCallback {
		void onStatusResult(boolean result);
	}

	public static void report(final String baseUrl,
			final String userId, final String status,
			final StatusCallback callback) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String url = baseUrl + "/os/java/pub/bind/auth";
					URL ur = new URL(url);
					if (url.indexOf("http:") == 0) {
						HttpURLConnection urlConnection;
						urlConnection = (HttpURLConnection) ur.openConnection();
						urlConnection.setRequestMethod("POST");
						urlConnection.setConnectTimeout(10000);
						urlConnection.setReadTimeout(10000);
						urlConnection.setDoInput(true);
						urlConnection.setDoOutput(true);
						urlConnection.setRequestProperty("Content-Type",
								"application/json");
						urlConnection.connect();
						postAuthStatus(userId, status, urlConnection, callback);
					} else {
						HttpsURLConnection urlConnection = (HttpsURLConnection) ur
								.openConnection();
						urlConnection.setRequestMethod("POST");
						urlConnection.setConnectTimeout(10000);
						urlConnection.setReadTimeout(10000);
						urlConnection.setDoInput(true);
						urlConnection.setDoOutput(true);
						urlConnection.setRequestProperty("Content-Type",
								"application/json");
						urlConnection.connect();
						postAuthStatus(userId, status, urlConnection, callback);
					}
					Log.d("-----", "请求地址： " + url);

				} catch (Exception e) {
					// Any exception, including a JSON parse failure on the reply, is reported as
					// false.
					postResult(callback, false);
				}
			}
		}).start();
	}

	/**
	 * Numeric ids are sent as JSON numbers and others as strings. "1001" becomes 1001, "u-7" stays
	 * "u-7", an id outside long range stays a string, and null becomes JSON null.
	 */
	private static Object userIdValue(String userId) {
		if (userId == null) {
			return JSONObject.NULL;
		}
		try {
			return Long.valueOf(userId);
		} catch (NumberFormatException e) {
			return userId;
		}
	}

	private static boolean isStatusOk(String result) throws JSONException {
		JSONObject jsonObject = new JSONObject(result);
		// A missing statusCode reads as an empty string, so it counts as failure.
		return jsonObject.optString("statusCode").equalsIgnoreCase("OK");
	}

	private static void postAuthStatus(String userId, String status,
			HttpURLConnection urlConnection, final StatusCallback callback)
			throws IOException, JSONException {
		// The body looks like {"lang":"zh","data":{"userId":1001,"status":"confirm"}}.
		JSONObject bindData = new JSONObject();
		bindData.put("userId", userIdValue(userId));
		bindData.put("status", status);
		JSONObject bindJson = new JSONObject();
		bindJson.put("lang", "zh");
		bindJson.put("data", bindData);
		String bindJsonStr = bindJson.toString();
		DataOutputStream out = new DataOutputStream(
				urlConnection.getOutputStream());
		// 将请求实体写入到请求中
		out.writeBytes(bindJsonStr);
		// 刷新输出流，使Server马上收到该字符串
		out.flush();
		out.close();
		// The response code is read only after the body is written and the stream closed, which
		// completes the request.
		Log.d("----", "code = " + urlConnection.getResponseCode());
		if (urlConnection.getResponseCode() == 200) {
			InputStream in = urlConnection.getInputStream();
			String result = AccountApi.readStream(in);
			if (result != null) {
				postResult(callback, isStatusOk(result));
			}
		} else {
			postResult(callback, false);
		}

	}

	/**
	 * Posts to the main looper, so callbacks run on the main thread even when triggered from the
	 * worker.
	 */
	private static void postResult(final StatusCallback callback, final boolean result) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onStatusResult(result);
				}
			}
		});
	}

}
