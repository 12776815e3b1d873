/*
 * Drives the Connection plugin through exec against a TLS peer on localhost and checks the
 * window.AppConnection events it raises. Each test starts a fresh peer, and key holds the
 * "localhost:PORT" name that every event for that connection carries. open() both issues the open
 * action and takes the peer's side of the accepted socket, so a test can write raw bytes to the
 * plugin or read the frames it sent. received and closed build the exact event strings, so any
 * change in the plugin's event format must be mirrored there.
 */
package com.elvalix.connection;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixnelix.StartedApp;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import peer.TlsPeer;

public class ConnectionPluginTest extends StartedApp {

	private TlsPeer peer;
	private String key;

	@Before
	public void startPeer() throws Exception {
		// The build's keystore serves the peer and is the app's trust store
		peer = new TlsPeer(0, System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"));
		peer.start();
		key = "localhost:" + peer.getPort();
	}

	@After
	public void stopPeer() throws Exception {
		peer.close();
	}

	/**
	 * Opens host with the peer's port and returns the peer's side of the new connection.
	 */
	private TlsPeer.Client open(String host) throws Exception {
		assertEquals(OK, exec("Connection", "open", host, peer.getPort()));
		// awaitEvent runs the main looper until the plugin's onOpened load shows up, so this also
		// waits for the connect.
		assertEquals("onOpened(\"" + key + "\");", awaitEvent());
		// The timed poll turns a missing accept into a null that assertNotNull reports, instead of
		// a hang.
		TlsPeer.Client client = peer.clients.poll(5, SECONDS);
		assertNotNull(client);
		return client;
	}

	private String received(String body) {
		// The body travels as Base64 of its UTF-8 bytes, e.g. "abc" becomes "YWJj".
		return "onReceived(\"" + key + "\",\"" + Base64.getEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8)) + "\");";
	}

	private String closed(String key, String reason) {
		// This format has a space after the comma and onReceived's has none, and both must match
		// the plugin's strings exactly.
		return "onClosed(\"" + key + "\", \"" + reason + "\");";
	}

	@Test
	public void openLowercasesTheKeyAndReusesIt() throws Exception {
		open("LOCALHOST");
		// Opening a key that is already open answers OK and repeats onOpened, while the empty 300
		// ms poll below shows that no second socket was made.
		assertEquals(OK, exec("Connection", "open", "localhost", peer.getPort()));
		assertEquals("onOpened(\"" + key + "\");", newEvent());
		assertNull(peer.clients.poll(300, MILLISECONDS));
	}

	@Test
	public void openFailuresCloseTheKeyAndBadArgumentsAnswerErrors() throws Exception {
		assertEquals(OK, exec("Connection", "open", "unknown.invalid", 443));
		// The reserved .invalid domain never resolves, which is what leads to the unknown_host
		// reason.
		assertEquals(closed("unknown.invalid:443", "unknown_host"), awaitEvent());
		// Free: closed with no accept pending, so nothing accepts on it
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		assertEquals(OK, exec("Connection", "open", "localhost", port));
		// A refused connect reports "unknown_error " followed by a detail, so only the prefix is
		// checked.
		assertTrue(awaitEvent().startsWith("onClosed(\"localhost:" + port + "\", \"unknown_error "));
		// A missing port or a port that is not a number answers ERROR.
		assertEquals(ERROR, exec("Connection", "open", "localhost"));
		assertEquals(ERROR, exec("Connection", "open", "localhost", "https"));
	}

	@Test
	public void sendFramesByUtf8LengthAndBodiesComeBackWhole() throws Exception {
		TlsPeer.Client client = open("localhost");
		assertEquals(OK, exec("Connection", "send", key, "héllo"));
		// "é" takes two bytes in UTF-8, so "héllo" is 5 characters but the header counts 6 bytes.
		assertEquals("1.0 6\nhéllo", client.frames.poll(5, SECONDS));
		assertEquals(received("héllo"), awaitEvent());
		// 3000 two-byte characters plus "!" make a 6001-byte body, which must still arrive as one
		// onReceived event.
		String big = "é".repeat(3000) + "!";
		assertEquals(OK, exec("Connection", "send", key, big));
		assertEquals(received(big), awaitEvent());
	}

	@Test
	public void sendAnswersErrorsWithoutConnectionDataOrArguments() throws Exception {
		// Sending on a key that was never opened answers ERROR, and so do empty data or missing
		// data once it is open.
		assertEquals(ERROR, exec("Connection", "send", key, "data"));
		open("localhost");
		assertEquals(ERROR, exec("Connection", "send", key, ""));
		assertEquals(ERROR, exec("Connection", "send", key));
	}

	@Test
	public void receiveSkipsEmptyLinesAndClosesOnABadLength() throws Exception {
		TlsPeer.Client client = open("localhost");
		// Blank lines between frames, including a lone "\r\n", are skipped, and "WORD 2" shows
		// that the header's first word is not checked.
		client.write("\r\n1.0 3\nabc\r\n\nWORD 2\nde");
		assertEquals(received("abc"), awaitEvent());
		assertEquals(received("de"), awaitEvent());
		// A negative length ends the connection with the plain "closed" reason.
		client.write("1.0 -1\n");
		assertEquals(closed(key, "closed"), awaitEvent());
		// The key was freed by the close above, so it opens again, and a length that is not a
		// number closes it the same way.
		open("localhost").write("1.0 x\n");
		assertEquals(closed(key, "closed"), awaitEvent());
	}

	@Test
	public void closeEndsTheSocketAndFreesTheKey() throws Exception {
		TlsPeer.Client client = open("localhost");
		assertEquals(OK, exec("Connection", "close", key));
		// The latch shows that the app side really closed the socket and did not just forget the
		// key.
		assertTrue(client.closed.await(5, SECONDS));
		assertEquals(closed(key, "closed"), awaitEvent());
		open("localhost");
		// Closing a key that is not open, or calling close with no argument, answers ERROR.
		assertEquals(ERROR, exec("Connection", "close", "localhost:1"));
		assertEquals(ERROR, exec("Connection", "close"));
		ConnectionPlugin connection = (ConnectionPlugin) plugin("Connection");
		// The private pool maps each key to its connection's Thread, taken here so the test can
		// wait for the old one to finish.
		java.lang.reflect.Field pool = ConnectionPlugin.class.getDeclaredField("pool");
		pool.setAccessible(true);
		Thread old = (Thread) ((java.util.Map<?, ?>) pool.get(connection)).get(key);
		// The old connection's onClosed waits for the plugin until the key is open again
		synchronized (connection) {
			assertEquals(OK, exec("Connection", "close", key));
			assertEquals(OK, exec("Connection", "open", "localhost", peer.getPort()));
		}
		assertEquals("onOpened(\"" + key + "\");", awaitEvent());
		// Joining lets the old connection's late close run to its end, and the send below then
		// proves that it left the new connection under the same key working.
		old.join(5000);
		client = peer.clients.poll(5, SECONDS);
		assertEquals(OK, exec("Connection", "send", key, "new"));
		assertEquals("1.0 3\nnew", client.frames.poll(5, SECONDS));
	}

	@Test
	public void peerClosingEndsTheConnection() throws Exception {
		// Closing from the peer's side gives the same "closed" event and frees the key, so a later
		// send answers ERROR.
		open("localhost").socket.close();
		assertEquals(closed(key, "closed"), awaitEvent());
		assertEquals(ERROR, exec("Connection", "send", key, "data"));
	}

	@Test
	public void onOpenFailedReportsTheReasonAndDropsTheKey() throws Exception {
		open("localhost");
		((ConnectionPlugin) plugin("Connection")).onOpenFailed("LOCALHOST", peer.getPort(), "no \"route\"");
		assertEquals("onOpenFailed(\"" + key + "\", \"no \\\"route\\\"\");", awaitEvent());
		assertEquals(ERROR, exec("Connection", "send", key, "data"));
	}

}
