/*
 * Checks the Utils plugin's actions and its static debug and alert helpers on a started app, and
 * that both plugins reject actions they don't know.
 */
package com.elvalix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.ixnelix.StartedApp;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONArray;
import org.junit.Test;

public class UtilsTest extends StartedApp {

	@Test
	public void goHomeStartsTheHomeScreen() throws Exception {
		assertEquals(OK, exec("Utils", "goHome"));
		// Robolectric records the started intent instead of launching anything, so the test reads
		// it back here.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, intent.getAction());
		assertTrue(intent.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void disableHardwareAccelerationGivesASoftwareLayer() throws Exception {
		assertEquals(OK, exec("Utils", "disableHardwareAcceleration"));
		assertEquals(View.LAYER_TYPE_SOFTWARE, webView().getLayerType());
	}

	@Test
	public void debugAndAlertPrintAndCallJavaScript() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped out to capture what the helpers print, and restored in finally so
		// a failed assertion doesn't leave later tests printing into this buffer.
		System.setOut(new PrintStream(printed, true));
		try {
			Utils.debug("say \"hi\"");
			// Quotes in the message become \" inside the javascript: URL.
			assertEquals("javascript:debug(\"say \\\"hi\\\"\");", shadowOf(webView()).getLastLoadedUrl());
			Utils.alert("stop");
			assertEquals("javascript:alert(\"stop\");", shadowOf(webView()).getLastLoadedUrl());
		} finally {
			System.setOut(out);
		}
		// Removing \r lets the check pass where println ends lines with \r\n.
		assertEquals("debug: say \"hi\"\nalert: stop\n", printed.toString().replace("\r", ""));
	}

	@Test
	public void otherActionsAreInvalidOnBothPlugins() throws Exception {
		// Cordova takes false from execute as an invalid action, so these call execute directly;
		// exec would fail on its assertTrue.
		assertFalse(plugin("Utils").execute("reboot", new JSONArray(), new Answer()));
		assertFalse(plugin("Connection").execute("connect", new JSONArray(), new Answer()));
	}

}
