/*
 * Binds an account in three network steps on a background thread and delivers the decrypted secret
 * to a callback on the main thread. bind sends a GET to the given url, and handleKeyResponse reads
 * a path from the JSON reply and sends a GET for it on the same scheme and host. confirmBinding
 * then parses secretKey and salt and asks BindStatusReporter to record a confirm status before
 * decrypting. Non-200 codes, a non-OK statusCode and exceptions on the worker thread end in
 * onBindFailed.
 */
package com.welberen.m.authenticator;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountApi {

	/**
	 * Both methods are called on the main thread, because every result is posted through a Handler
	 * on the main looper.
	 */
	public interface AccountBindCallback {
		void onBindFailed();
		void onBindSuccess(String secret);
	}

	private static int indexOfNthMatch(String input, String regex, int n) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(input);
		int count = 0;
		while (matcher.find()) {
			count++;
			if (count == n) {
				break;
			}
		}
		return matcher.start();
	}

	/**
	 * Reads to end of stream in 1 KB chunks, closes the input and decodes with the platform
	 * default charset. It never returns null: an empty body gives an empty string.
	 */
	static String readStream(InputStream is) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int i;
		while ((i = is.read(buffer)) != -1) {
			bo.write(buffer, 0, i);
		}
		is.close();
		bo.close();
		return new String(bo.toByteArray());
	}

	// Cuts the url at its third slash, leaving scheme and host.
	public static String resolveUrl(String urlStr) {
		int index = 0;
		String baseUrl;
		try {
			index = indexOfNthMatch(urlStr, "/", 3);
		} catch (Exception e) {
		}
		baseUrl = urlStr.substring(0, index);
		return baseUrl;
	}

	public static void bind(final String url, final String userId,
			final AccountBindCallback callback) {

		// Runs on a new thread because Android forbids network calls on the main thread. A null
		// callback simply drops the result.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URL ur = new URL(url);
					// Only urls starting exactly with "http:" get a plain connection. Any other
					// scheme is cast to HttpsURLConnection, and a mismatch throws
					// ClassCastException into the catch below.
					if (url.indexOf("http:") == 0) {
						HttpURLConnection urlConnection;
						urlConnection = (HttpURLConnection) ur.openConnection();
						urlConnection.setRequestMethod("GET");
						urlConnection.setConnectTimeout(10000);
						urlConnection.setReadTimeout(10000);
						urlConnection.connect();
						handleKeyResponse(urlConnection, url, userId, callback);
					} else {
						HttpsURLConnection urlConnection = (HttpsURLConnection) ur
								.openConnection();
						urlConnection.setRequestMethod("GET");
						urlConnection.setConnectTimeout(10000);
						urlConnection.setReadTimeout(10000);
						urlConnection.connect();
						handleKeyResponse(urlConnection, url, userId, callback);
					}
				} catch (Exception e) {
					// Exceptions thrown up from handleKeyResponse and confirmBinding, JSON parse
					// errors included, also end here as onBindFailed.
					Log.d("---", "错误 = " + e.getLocalizedMessage());
					postNoResult(callback);
				}
			}
		}).start();
	}

	/**
	 * Expects {statusCode, data:{secretKey, salt}}, with statusCode compared to OK ignoring case.
	 * A missing statusCode reads as an empty string and is stored as a failure.
	 */
	private static SecretResponse parseSecretResponse(String result)
			throws JSONException {
		JSONObject jsonObject = new JSONObject(result);
		SecretResponse response = new SecretResponse();
		String statusCode = jsonObject.optString("statusCode");
		Log.d("----", "statusCode = " + statusCode);
		if (statusCode.equalsIgnoreCase("OK")) {
			JSONObject jsonObjectData = jsonObject.optJSONObject("data");
			String secret = jsonObjectData.optString("secretKey");
			String salt = jsonObjectData.optString("salt");
			response.setSecret(secret);
			response.setSalt(salt);
			response.setFailed(false);
		} else {
			response.setMessage(statusCode);
			response.setFailed(true);
		}

		return response;
	}

	private static void postNoResult(final AccountBindCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if(callback != null){
					callback.onBindFailed();
				}
			}
		});
	}

	private static void handleKeyResponse(
			HttpURLConnection urlConnection, final String originUrl,
			final String userId, final AccountBindCallback callback)
			throws IOException, JSONException {
		if (urlConnection.getResponseCode() == 200) {
			InputStream in = urlConnection.getInputStream();
			String s = readStream(in);
			String serverUrl = parseUrl(s);
			if (serverUrl != null) {
				String url = resolveUrl(originUrl) + serverUrl;
				URL ur = new URL(url);
				// The connection class is chosen by the joined url, using the same scheme rule as
				// in bind.
				if (url.indexOf("http:") == 0) {
					HttpURLConnection nextConnection;
					nextConnection = (HttpURLConnection) ur.openConnection();
					nextConnection.setRequestMethod("GET");
					nextConnection.setConnectTimeout(10000);
					nextConnection.setReadTimeout(10000);
					nextConnection.connect();
					confirmBinding(nextConnection, userId, originUrl, callback);
				} else {
					HttpsURLConnection nextConnection = (HttpsURLConnection) ur
							.openConnection();
					nextConnection.setRequestMethod("GET");
					nextConnection.setConnectTimeout(10000);
					nextConnection.setReadTimeout(10000);
					nextConnection.connect();
					confirmBinding(nextConnection, userId, originUrl, callback);
				}
			} else {
				postNoResult(callback);
			}

		} else {
			postNoResult(callback);
		}
	}

	/**
	 * Returns null unless statusCode is OK. An OK reply without a url key gives an empty string,
	 * so the next request goes to the bare scheme and host.
	 */
	private static String parseUrl(String result) throws JSONException {
		String serverUrl = null;
		JSONObject jsonObject = new JSONObject(result);
		String statusCode = jsonObject.optString("statusCode");
		if (statusCode.equalsIgnoreCase("OK")) {
			JSONObject resultJsonObject = jsonObject.optJSONObject("data");
			Log.d("----", "resultJsonObject = " + resultJsonObject);
			serverUrl = resultJsonObject.optString("url");
		}
		return serverUrl;
	}

	/**
	 * The reply is parsed before reporting, so a parse error is thrown on the worker thread and
	 * reaches bind's catch. The confirm report is sent even when the reply says failed.
	 * onBindSuccess needs both a true report and a non-failed reply.
	 */
	private static void confirmBinding(final HttpURLConnection urlConnection,
			final String userId, String url, final AccountBindCallback callback) throws IOException,
			JSONException {
		if (urlConnection.getResponseCode() == 200) {
			InputStream in = urlConnection.getInputStream();
			String result = readStream(in);
			final SecretResponse response = parseSecretResponse(result);
			String baseUrl = resolveUrl(url);
			BindStatusReporter.report(baseUrl, userId, BindAction.BindActionType.confirm.name(), new BindStatusReporter.StatusCallback() {
				
				@Override
				public void onStatusResult(boolean result) {
					// onStatusResult runs on the main thread, so the decryption below also happens
					// there, before a further post.
					if(result){
						
						if (!response.isFailed()) {
							// The key is the first 16 characters of userId followed by salt:
							// "1001" and "abcdefghijklmnop" give "1001abcdefghijkl". If the
							// combined length is under 16, substring throws.
							String secret = CryptoUtil.decrypt(response.getSecret(), (userId + response.getSalt()).substring(0, 16));
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									
									if(callback != null){
										callback.onBindSuccess(secret);
									}
								}
							});
							
						} else {
							postNoResult(callback);
						}
						
					}else{
						postNoResult(callback);
					}
					
				}
			});

		} else {
			postNoResult(callback);
		}

	}

}
