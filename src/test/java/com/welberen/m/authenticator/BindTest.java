/*
 * Tests binding by launching ScanResultActivity with the intent CaptureActivity would build from a
 * QR code's JSON. A successful bind saves the account named user, comma, base URL with the
 * server's secret and marks it confirm. Failures show a toast and save nothing. The cancel buttons
 * finish the screen and clear the binding when the server can be reached.
 */
package com.welberen.m.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.welberen.m.authenticator.activity.ScanResultActivity;
import com.welberen.m.authenticator.app.AppServices;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public class BindTest extends AppTest {

	private Activity openBinding(String qrText) throws Exception {
		JSONObject binding = new JSONObject(qrText);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanResultActivity.class);
		// These are the three keys CaptureActivity copies; getString throws if the text lacks one.
		for (String key : new String[]{"user_id", "request_url", "user_name"}) {
			intent.putExtra(key, binding.getString(key));
		}
		return launch(ScanResultActivity.class, intent);
	}

	@Test
	public void bindSavesTheAccountAndTheListShowsIt() throws Exception {
		awayFromStepEnd();
		Activity main = launchMain();
		Activity result = openBinding(server.addBinding("1001", "alice"));

		result.findViewById(R.id.bind_btn).performClick();
		// The bind finishes off the main thread, so this polls and settles between tries, for up
		// to 500 tries of 20 ms.
		waitFor(result::isFinishing);

		String name = "alice," + server.baseUrl();
		assertEquals(Collections.singletonList(name), names());
		String secret = server.secretOf("1001");
		assertEquals(secret, AppServices.getAccountStore().getSecret(name));
		assertEquals("confirm", server.statusOf("1001"));
		List<View> rows = rows(main);
		assertEquals(1, rows.size());
		assertEquals("Account: alice", text(rows.get(0), R.id.item_tv_count));
		assertEquals(code(secret, System.currentTimeMillis()), text(rows.get(0), R.id.item_authview));
		// No log line may contain the text secretKey.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("secretKey"));
		}
	}

	@Test
	public void unknownBindingFailsAndSavesNothing() throws Exception {
		server.addBinding("1002", "bob");
		// The request path is one the server doesn't know. A null status afterwards shows the
		// server never confirmed or cleared this user.
		Activity result = openBinding("{\"user_id\":\"1002\",\"request_url\":\"" + server.baseUrl()
				+ "/bind/request/unknown\",\"user_name\":\"bob\"}");

		result.findViewById(R.id.bind_btn).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("添加账号失败", ShadowToast.getTextOfLatestToast());
		assertTrue(names().isEmpty());
		assertNull(server.statusOf("1002"));
	}

	@Test
	public void aSecretTheServerRefusesFailsTheBinding() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below for the request URL.
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		refusing.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// /request answers OK with a relative secret URL, /secret answers EXPIRED, and any
			// other path answers OK, so only the secret step fails.
			byte[] body = (path.startsWith("/request") ? "{\"statusCode\":\"OK\",\"data\":{\"url\":\"/secret\"}}"
					: path.startsWith("/secret") ? "{\"statusCode\":\"EXPIRED\"}" : "{\"statusCode\":\"OK\"}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		refusing.start();
		try {
			Activity result = openBinding("{\"user_id\":\"7\",\"request_url\":\"http://127.0.0.1:"
					+ refusing.getAddress().getPort() + "/request\",\"user_name\":\"dan\"}");
			result.findViewById(R.id.bind_btn).performClick();
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("添加账号失败", ShadowToast.getTextOfLatestToast());
			assertTrue(names().isEmpty());
		} finally {
			// Stops at once, without waiting for open exchanges.
			refusing.stop(0);
		}
	}

	@Test
	public void cancelWithTheServerUnreachableStillFinishes() throws Exception {
		// Nothing is expected to answer at this URL, and the close button must finish the screen
		// even so.
		Activity result = openBinding("{\"user_id\":\"1004\",\"request_url\":\"http://127.0.0.1:1/bind/request/x\",\"user_name\":\"eve\"}");
		result.findViewById(R.id.close_btn).performClick();
		waitFor(result::isFinishing);
	}

	@Test
	public void cancelClearsTheBindingAndFinishes() throws Exception {
		Activity result = openBinding(server.addBinding("1003", "carol"));

		result.findViewById(R.id.tv_cancel_bind).performClick();
		waitFor(result::isFinishing);

		// Cancel reports clear to the server and saves no account.
		assertEquals("clear", server.statusOf("1003"));
		assertTrue(names().isEmpty());
	}
}
