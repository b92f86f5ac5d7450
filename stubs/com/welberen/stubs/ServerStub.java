// A stand-in for the account server and the update server, used by the tests
// and by the start class. Written for this project.
package com.welberen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerStub {
	private static final String REQUEST_PATH = "/bind/request/";
	private static final String SECRET_PATH = "/bind/secret/";
	private static final String AUTH_PATH = "/os/java/pub/bind/auth";
	private static final String CONFIG_PATH = "/mobile/AndroidAuthUpdateConfig.xml";
	private static final String APK_PATH = "/mobile/authenticator.apk";
	private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static class Binding {
		final String userId;
		final String secret;
		final String salt;

		Binding(String userId, String secret, String salt) {
			this.userId = userId;
			this.secret = secret;
			this.salt = salt;
		}
	}

	private final SecureRandom random = new SecureRandom();
	private final Map<String, Binding> bindingsByToken = new ConcurrentHashMap<String, Binding>();
	private final Map<String, String> secretsByUser = new ConcurrentHashMap<String, String>();
	private final Map<String, String> statusByUser = new ConcurrentHashMap<String, String>();
	private final HttpServer server;
	private final ExecutorService executor;
	private volatile String version = "1.0.0";
	private volatile String releaseNotes = "Bug fixes and improvements.";

	public ServerStub() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "ServerStub");
				t.setDaemon(true);
				return t;
			}
		});
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					dispatch(exchange);
				} catch (Exception e) {
					send(exchange, 500, "text/plain; charset=UTF-8", bytes(String.valueOf(e)));
				} finally {
					exchange.close();
				}
			}
		});
		server.setExecutor(executor);
		// the JDK's dispatcher thread takes its daemon flag from the thread that starts the server
		Thread starter = new Thread(new Runnable() {
			@Override
			public void run() {
				server.start();
			}
		}, "ServerStub-start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String addBinding(String userId, String name) {
		byte[] key = new byte[10];
		random.nextBytes(key);
		String secret = new Base32().encodeAsString(key).replace("=", "");
		String salt = randomAlphanumeric(16);
		String token = randomAlphanumeric(24);
		bindingsByToken.put(token, new Binding(userId, secret, salt));
		secretsByUser.put(userId, secret);
		try {
			JSONObject qr = new JSONObject();
			qr.put("user_id", userId);
			qr.put("request_url", baseUrl() + REQUEST_PATH + token);
			qr.put("user_name", name);
			return qr.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public String secretOf(String userId) {
		return secretsByUser.get(userId);
	}

	public String statusOf(String userId) {
		return statusByUser.get(userId);
	}

	public void setVersion(String versionNumber) {
		this.version = versionNumber;
	}

	public void setReleaseNotes(String notes) {
		this.releaseNotes = notes;
	}

	public String configUrl() {
		return baseUrl() + CONFIG_PATH;
	}

	public String apkUrl() {
		return baseUrl() + APK_PATH;
	}

	private void dispatch(HttpExchange exchange) throws IOException, JSONException, GeneralSecurityException {
		byte[] body = readAll(exchange.getRequestBody());
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		if ("GET".equals(method) && path.startsWith(REQUEST_PATH)) {
			String token = path.substring(REQUEST_PATH.length());
			if (!bindingsByToken.containsKey(token)) {
				sendJson(exchange, notFound());
				return;
			}
			JSONObject data = new JSONObject();
			data.put("url", SECRET_PATH + token);
			sendJson(exchange, ok(data));
		} else if ("GET".equals(method) && path.startsWith(SECRET_PATH)) {
			Binding binding = bindingsByToken.get(path.substring(SECRET_PATH.length()));
			if (binding == null) {
				sendJson(exchange, notFound());
				return;
			}
			JSONObject data = new JSONObject();
			data.put("secretKey", encrypt(binding.secret, (binding.userId + binding.salt).substring(0, 16)));
			data.put("salt", binding.salt);
			sendJson(exchange, ok(data));
		} else if ("POST".equals(method) && path.equals(AUTH_PATH)) {
			JSONObject data = new JSONObject(new String(body, StandardCharsets.UTF_8)).optJSONObject("data");
			String userId = data == null ? null : data.optString("userId", null);
			if (userId == null || !secretsByUser.containsKey(userId)) {
				sendJson(exchange, notFound());
				return;
			}
			statusByUser.put(userId, data.optString("status"));
			sendJson(exchange, ok(null));
		} else if ("GET".equals(method) && path.equals(CONFIG_PATH)) {
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><UpdateConfig>"
					+ "<versionNumber>" + escapeXml(version) + "</versionNumber>"
					+ "<strict>0</strict>"
					+ "<download>" + escapeXml(apkUrl()) + "</download>"
					+ "<releaseNotes>" + escapeXml(releaseNotes) + "</releaseNotes>"
					+ "</UpdateConfig>";
			send(exchange, 200, "text/xml; charset=UTF-8", bytes(xml));
		} else if ("GET".equals(method) && path.equals(APK_PATH)) {
			// The APK body is 4096 random bytes, not an installable package as a real update
			// server would send.
			byte[] apk = new byte[4096];
			random.nextBytes(apk);
			send(exchange, 200, "application/vnd.android.package-archive", apk);
		} else {
			send(exchange, 404, "text/plain; charset=UTF-8", bytes("Not Found"));
		}
	}

	private static JSONObject ok(JSONObject data) throws JSONException {
		JSONObject answer = new JSONObject();
		answer.put("statusCode", "OK");
		if (data != null) {
			answer.put("data", data);
		}
		return answer;
	}

	private static JSONObject notFound() throws JSONException {
		JSONObject answer = new JSONObject();
		answer.put("statusCode", "NOT_FOUND");
		return answer;
	}

	private static String encrypt(String text, String key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(key), "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(bytes(text)));
	}

	private static String escapeXml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private String randomAlphanumeric(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
		}
		return sb.toString();
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
		send(exchange, 200, "application/json; charset=UTF-8", bytes(json.toString()));
	}

	private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
