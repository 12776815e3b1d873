/*
 * Base class for the Robolectric tests. Each test gets a freshly started MainActivity and its
 * Cordova web view, taken from CordovaActivity's appView field. exec calls a plugin's execute with
 * the arguments packed into a JSONArray and waits for the answer, since a plugin may answer from
 * another thread. Events are read back from the javascript: URLs the plugins load into the
 * WebView, and awaitEvent runs the main looper so that queued loads actually happen.
 */
package com.ixnelix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity as Android does, and reaches the plugins as the web app's cordova.exec does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedApp {

	/**
	 * PluginResult.getStatus returns an int, so the statuses are compared by ordinal.
	 */
	protected static final int OK = PluginResult.Status.OK.ordinal();
	protected static final int ERROR = PluginResult.Status.ERROR.ordinal();
	/**
	 * Plugin events show up as loaded URLs beginning with this prefix.
	 */
	private static final String HOOK = "javascript:window.AppConnection.";

	private ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected CordovaWebView appView;
	private String seen;

	@Before
	public void start() throws Exception {
		// setup runs the activity through its start-up lifecycle, which is where Cordova creates
		// the web view and its plugins.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The field is read by reflection because this class is neither a subclass of
		// CordovaActivity nor in its package.
		java.lang.reflect.Field field = CordovaActivity.class.getDeclaredField("appView");
		field.setAccessible(true);
		appView = (CordovaWebView) field.get(activity);
	}

	@After
	public void stop() {
		// Also cancels Cordova's page load timeout, which would otherwise fire in a later test
		controller.destroy();
	}

	protected CordovaPlugin plugin(String service) {
		return appView.getPluginManager().getPlugin(service);
	}

	protected WebView webView() {
		return (WebView) appView.getView();
	}

	/**
	 * Calls execute as Cordova does and returns the status of the plugin's answer.
	 */
	protected int exec(String service, String action, Object... args) throws Exception {
		Answer answer = new Answer();
		// Asserting true here makes an unknown action fail the test, so tests that expect false
		// must call execute themselves.
		assertTrue(plugin(service).execute(action, new JSONArray(Arrays.asList(args)), answer));
		// poll gives null after 5 s, and the assertion below names the action that got no answer.
		PluginResult result = answer.results.poll(5, TimeUnit.SECONDS);
		assertNotNull("no answer to " + action, result);
		return result.getStatus();
	}

	/**
	 * Runs the main looper one task at a time until newEvent() has one.
	 */
	protected String awaitEvent() throws InterruptedException {
		// After 10 s without an event the test fails instead of waiting forever.
		long end = System.currentTimeMillis() + 10000;
		String event;
		while ((event = newEvent()) == null) {
			if (System.currentTimeMillis() > end) fail("no call on window.AppConnection");
			// An idle looper means the event may still be coming from another thread, so the loop
			// sleeps briefly rather than spinning.
			if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
			else shadowOf(Looper.getMainLooper()).runOneTask();
		}
		return event;
	}

	/**
	 * The call on window.AppConnection that the WebView loaded last, less that prefix, or null
	 * when it loaded none since the last one returned.
	 */
	protected String newEvent() {
		String url = shadowOf(webView()).getLastLoadedUrl();
		// Each call loads a new String, so a repeated call is told apart by reference
		if (url == seen || url == null || !url.startsWith(HOOK)) return null;
		seen = url;
		return url.substring(HOOK.length());
	}

	/**
	 * Records what a plugin answers.
	 */
	protected class Answer extends CallbackContext {

		/**
		 * A blocking queue lets exec wait for a result sent from any thread.
		 */
		final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<PluginResult>();

		public Answer() {
			// The callback id is fixed, and since sendPluginResult is overridden nothing is passed
			// on to the web view.
			super("test", appView);
		}

		@Override
		public void sendPluginResult(PluginResult result) {
			results.add(result);
		}
	}

}
