/*
 * Checks that starting MainActivity makes Cordova create Utils without anyone asking for it, and
 * that Connection is reachable by its service name.
 */
package com.ixnelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elvalix.connection.ConnectionPlugin;
import com.elvalix.utils.Utils;

import org.junit.Test;

public class MainActivityTest extends StartedApp {

	@Test
	public void startsWithUtilsLoadedAndConnectionByName() {
		// Utils.debug works only once Cordova has created Utils, with nothing asking for it
		Utils.debug("started");
		assertEquals("javascript:debug(\"started\");", shadowOf(webView()).getLastLoadedUrl());
		assertTrue(plugin("Connection") instanceof ConnectionPlugin);
	}

}
