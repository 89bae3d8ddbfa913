/*
 * Drives ClientSDK.getAccountId against a local HttpServer started before each test, whose handler
 * records each request's path and body in requests and answers with reply, or leaves the
 * connection open while reply is null. Each EventHandler callback is appended to calls as "code
 * accountId", and awaitCall waits for one by running the main looper. The tests check that a null
 * url answers at once and that requests carry the device UUID, the token and the URL's query. They
 * also check the error codes for a refused connection, a non-JSON reply and two calls that get no
 * reply.
 */
package com.renvolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.funtown.DeviceUUID;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientSDKTest {

	private final List<String> calls = new ArrayList<>();
	private final ClientSDK.EventHandler handler = (code, accountId) -> calls.add(code + " " + accountId);
	private final ClientSDK sdk = new ClientSDK(handler);
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Written from the server's handler thread while the test thread reads it, so it is a
	 * concurrent list; reply is volatile for the same reason.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private volatile String reply;
	private HttpServer server;
	private String url;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below to build url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// getPath drops the query, so the "game=demo" check below passes only if that
			// parameter reaches the request body.
			requests.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes()));
			if (reply == null) return; // no answer: the connection stays open
			// A length of 0 sends a chunked body of unknown length.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(reply.getBytes());
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/bind?game=demo";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void awaitCall() throws InterruptedException {
		// 200 rounds of 50 ms cap the wait at about 10 seconds; idling the main looper runs any
		// callback posted to it.
		for (int i = 0; i < 200 && calls.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void standAloneModeAnswersAtOnce() {
		// With no url the result must arrive before this call returns, without idling the looper.
		sdk.getAccountId(activity, "token", null);
		assertEquals(List.of("1 A123456789"), calls);
	}

	@Test
	public void serverBindsUuidAndToken() throws Exception {
		reply = "{\"error_code\":1,\"accountid\":\"A000000042\"}\n";
		sdk.getAccountId(activity, "abc", url);
		// Still empty here because the server call answers later.
		assertTrue(calls.isEmpty());
		awaitCall();
		assertEquals(List.of("1 A000000042"), calls);
		String uuid = "uuid=" + DeviceUUID.getCurDeviceUUID(activity);
		String first = requests.get(0);
		assertTrue(first, first.startsWith("/bind ") && first.contains(uuid) && first.contains("access_token=abc") && first.contains("game=demo"));

		calls.clear();
		// A fresh instance with no token must send the same stored UUID and omit access_token.
		new ClientSDK(handler).getAccountId(activity, null, url);
		awaitCall();
		String second = requests.get(1);
		assertTrue(second, second.contains(uuid) && !second.contains("access_token"));
	}

	@Test
	public void failuresComeBackAsErrorCodes() throws Exception {
		int closedPort;
		// Binding and closing a socket yields a port with nothing listening, so the connection is
		// refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		sdk.getAccountId(activity, "abc", "http://127.0.0.1:" + closedPort + "/bind");
		awaitCall();
		// The trailing space means the account id passed back is an empty string.
		assertEquals(List.of("-100 "), calls);

		calls.clear();
		reply = "not json";
		new ClientSDK(handler).getAccountId(activity, "abc", url);
		awaitCall();
		assertEquals(List.of("-110 null"), calls);

		calls.clear();
		requests.clear();
		reply = null;
		ClientSDK waiting = new ClientSDK(handler);
		waiting.getAccountId(activity, "abc", url);
		waiting.getAccountId(activity, "abc", url);
		awaitCall();
		// One more idle flushes any late callback, so a second entry would fail the check below.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("-101 "), calls);
		// Only the first of the two calls may reach the server.
		assertEquals(1, requests.size());
	}
}
