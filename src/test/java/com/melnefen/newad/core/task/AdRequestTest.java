package com.melnefen.newad.core.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.melnefen.newad.core.CoreSettings;
import com.melnefen.newad.core.storage.AdStorage;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {

	private Application context;
	private HttpServer server;
	private String base;
	private final List<String> requests = new ArrayList<String>();
	/**
	 * Volatile because the server's thread reads it while tests change it.
	 */
	private volatile String feed = "[]";

	/** Collects what one request hands its callback, and on which thread. */
	static class Result extends ResponseCallback {
		final CountDownLatch done = new CountDownLatch(1);
		String content;
		Thread thread;

		@Override
		protected void onResult(String content) {
			this.content = content;
			// The thread is kept so request can check where the callback ran.
			thread = Thread.currentThread();
			done.countDown();
		}

		String await() throws InterruptedException {
			// Fails after 10 s instead of hanging when no result arrives.
			assertTrue(done.await(10, TimeUnit.SECONDS));
			return content;
		}
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The static instance outlives each test; refresh replaces it with one opened on this
		// test's application.
		CoreSettings.refresh(context);
		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		icon.compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] iconBytes = png.toByteArray();
		// Port 0 lets the system pick a free port; backlog 0 takes the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			// The server thread adds entries while the test thread reads them.
			synchronized (requests) {
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(body, "UTF-8"));
			}
			byte[] answer = path.equals("/icon.png") ? iconBytes : feed.getBytes("UTF-8");
			// The length passed is exact, so the body is sent with a fixed length.
			exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * As the first test shows, method 6 sends a GET and 8 a POST.
	 */
	private String request(String path, int method, boolean async) throws InterruptedException {
		Bundle params = new Bundle();
		params.putString("app", "twin");
		Result result = new Result();
		new AdRequest(context, params, base + path, method, async).execute(result);
		String content = result.await();
		// Per these checks, async true calls back on the test's own thread and false on another
		// thread.
		if (async) {
			assertEquals(Thread.currentThread(), result.thread);
		} else {
			assertNotSame(Thread.currentThread(), result.thread);
		}
		return content;
	}

	@Test
	public void requestSendsGetOnTheCallingThreadAndPostOnThePool() throws Exception {
		feed = "body ü";
		assertEquals("body ü", request("/feed", 6, true));
		// For a GET the parameters go in the query string and the body is empty, hence the
		// trailing space.
		assertEquals("GET /feed?app=twin ", requests.get(0));

		Bundle params = new Bundle();
		params.putString("name", "Zoë");
		Result result = new Result();
		new AdRequest(context, params, base + "/feed", 8, false).execute(result);
		assertEquals("body ü", result.await());
		assertNotSame(Thread.currentThread(), result.thread);
		// For a POST they go in the body, URL-encoded as UTF-8: ë becomes %C3%AB.
		assertEquals("POST /feed name=Zo%C3%AB", requests.get(1));

		params.putString("name", "Zoë & co");
		result = new Result();
		new AdRequest(context, params, base + "/feed", 6, true).execute(result);
		assertEquals("body ü", result.await());
		// A space is sent as %20 and & as %26.
		assertEquals("GET /feed?name=Zo%C3%AB%20%26%20co ", requests.get(2));
	}

	@Test
	public void requestAnswersErrorOnBadStatusAndWithoutNetwork() throws Exception {
		// A 500 status gives errorMessage instead of the body.
		assertEquals(AdRequest.errorMessage, request("/fail", 6, false));
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(AdRequest.errorMessage, request("/feed", 8, true));
		// Only /fail reached the server; without a network no request is made at all.
		assertEquals(1, requests.size());
	}

	@Test
	public void requestAnswersErrorWhenTheServerIsDown() throws Exception {
		server.stop(0);
		// When nothing listens on the port, the failed connection also gives errorMessage.
		assertEquals(AdRequest.errorMessage, request("/feed", 6, true));
	}

	private void notifyRun() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		new AdRequest(context, null, base + "/feed", 6, true).execute(new AdNotificationTask(context) {
			@Override
			protected void onResult(String content) {
				super.onResult(content);
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	private long lastRun() {
		// The time of the last task run, or 0 when there has been none.
		return context.getSharedPreferences("core_settings", Context.MODE_PRIVATE).getLong("pref_key_task", 0);
	}

	@Test
	public void notificationTaskPostsEachNewItemOnce() throws Exception {
		feed = "[{\"id\":\"1\",\"title\":\"One\",\"content\":\"First ad\",\"iconUrl\":\"" + base + "/icon.png\",\"preload\":true},"
				+ "{\"id\":\"2\",\"title\":\"Two\",\"content\":\"Second ad\",\"iconUrl\":\"" + base + "/icon.png\",\"style\":1},"
				+ "{\"id\":\"3\",\"title\":\"Three\",\"content\":\"Third ad\",\"iconUrl\":\"" + base + "/icon.png\",\"preload\":true}]";
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		long before = System.currentTimeMillis();
		notifyRun();
		// The run stores a wall-clock time in milliseconds, taken no earlier than this run began.
		assertTrue(lastRun() >= before);
		// Three items are new, yet the first run posts only one notification.
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		for (int run = 2; run <= 4; run++) {
			notifyRun();
			// Each later run adds one more, up to the three items: 2, 3, then still 3 on the
			// fourth run.
			assertEquals(Math.min(run, 3), shadowOf(manager).getAllNotifications().size());
		}
		String[] titles = { "One", "Two", "Three" };
		for (int id = 1; id <= 3; id++) {
			// The notification id is 59438 plus the item id; for example, item 2 gives 59440.
			Notification notification = shadowOf(manager).getNotification(59438 + id);
			assertEquals(titles[id - 1], notification.extras.getString(Notification.EXTRA_TITLE));
			assertNotNull(notification.getLargeIcon());
			Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(AdHelper.getNotifyAction(context), tap.getAction());
			// The tap intent carries the item id as "data_key".
			assertEquals(String.valueOf(id), tap.getStringExtra("data_key"));
			assertEquals(AdStorage.STATUS_SHOWN, AdStorage.find(context, String.valueOf(id)).status);
		}
		// Item 2 has style 1 and so gets the big-text style, but EXTRA_TEXT still holds its
		// content.
		assertEquals("Second ad", shadowOf(manager).getNotification(59440).extras.getString(Notification.EXTRA_TEXT));
		// All three items share one icon URL, and the cache file is named from the URL's hash, so
		// only one file exists.
		assertEquals(1, context.getCacheDir().list().length);
	}

	@Test
	public void notificationTaskPostsNothingOnErrorOrEmptyFeed() throws Exception {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyRun();
		feed = "not json";
		// An empty array, text that is not JSON, and a stopped server each post nothing.
		notifyRun();
		server.stop(0);
		notifyRun();
		// The run time is still written even when no notification is posted.
		assertTrue(lastRun() > 0);
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
	}
}
