/*
 * Exposes open, send and close actions to Cordova JavaScript and keeps one Connection per host and
 * port in a pool, keyed as lower-case host, colon, port. Actions answer their callback at once,
 * while the socket work happens on Connection threads or on short-lived writer and closer threads.
 * The connections call back onOpened, onReceived and onClosed, which turn each event into a call
 * on window.AppConnection run in the web view. send and close expect the same key string those
 * events carry, not a separate host and port.
 */
package com.elvalix.connection;

import android.annotation.SuppressLint;
import android.util.Base64;

import com.elvalix.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionPlugin extends CordovaPlugin {
	
	private ConcurrentMap<String, Connection> pool;
	private static String jsPluginHook = "window.AppConnection";
	
	public ConnectionPlugin() {
		super();
		// Connection threads remove entries while the plugin thread opens and closes them.
		this.pool = new ConcurrentHashMap<String, Connection>();
	}
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Returning false for an unknown action lets Cordova report it as an invalid action.
		if (action.equals("open")) {this.open(args, callbackContext);}
		else if (action.equals("send")) {this.send(args, callbackContext); }
		else if (action.equals("close")) {this.close(args, callbackContext); }
		else {return false;}
		return true;
	}
	
	@SuppressLint("DefaultLocale")
	private String buildKey(String host, int port) {
		return host.toLowerCase() + ":" + port;
	}
	
	private void open(JSONArray args, CallbackContext callbackContext) {
		if (args.length() < 2) {
			callbackContext.error("Missing arguments when calling 'connect' action.");
		} else {
			try {
				String host = args.getString(0);
				int port = args.getInt(1);
				String key = this.buildKey(host, port);
				Utils.debug("Connect to " + host + ":" + port);
				Connection connection;
				// Only one connection exists per key. A second open for a key still in the pool
				// starts nothing and just fires onOpened again. Success below means the thread was
				// started, not that the connect worked; failures arrive later through onClosed.
				if (this.pool.get(key) == null) {
					Utils.debug("Open new");
					connection = new Connection(this, host, port);
					this.pool.put(key, connection);
					connection.open(); // async action, returns immediatly
				} else {
					Utils.debug("Already open");
					this.onOpened(host, port);
				}
				callbackContext.success();				
			} catch (JSONException e) {
				callbackContext.error("Invalid parameters for 'connect' action: " +e.getMessage());
			} catch (UnknownHostException e) {
				callbackContext.error("Unknown host " + e.getMessage());
			} catch (IOException e) {
				callbackContext.error("IOException " + e.getMessage());
			}
		}
	}
	
	private void send(JSONArray args, CallbackContext callbackContext) {
		if (args.length() < 2) {
			callbackContext.error("Missing arguments when calling 'send' action.");
		} else {
			try {
				final String key = args.getString(0);
				final String data = args.getString(1);
				final Connection connection = this.pool.get(key);
				if (connection == null) {
					callbackContext.error("No connection found with host " + key);
				} else if (!connection.isConnected()) {
					callbackContext.error("Invalid connection with host " + key);
				} else if (data.length() == 0) {
					callbackContext.error("Cannot send empty data to " + key);
				} else {
					// Writing on a new thread keeps the plugin thread free of socket blocking.
					// Holding the connection's monitor, which write() also uses, keeps another
					// send from slipping between this header and its body.
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							synchronized (connection) {
								try {
									connection.write("1.0 " + data.getBytes("UTF-8").length + "\n");
									connection.write(data);
								} catch (UnsupportedEncodingException uee) {
									callbackContext.error("Unexpected data encoding: " +uee.getMessage());
								} catch (IOException ioe) {
									callbackContext.error("Could not send data to " + key + ": " + ioe.getMessage());
								}
							}
							callbackContext.success();
						}	
					});
					t.start();
				}
			} catch (JSONException e) {
				callbackContext.error("Unexpected error sending information: " +e.getMessage());
			}
		}
	}
	
	private void close(JSONArray args, CallbackContext callbackContext) {
		if (args.length() < 1) {
			callbackContext.error("Missing arguments when calling 'close' action.");
		} else {
			try {
				String key = args.getString(0);
				
				final Connection connection = this.pool.get(key);
				if (connection != null) {
					// The entry is removed before the socket closes, so a later open for the same
					// key starts a fresh connection. The old connection's onClosed then finds no
					// entry for the key and still reports the close to JavaScript.
					this.pool.remove(key);
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							connection.close();
						}
					});
					t.start();
					callbackContext.success();
				} else {
					System.out.println("Unknown connection for key "+ key);
					callbackContext.error("Unknown connection for key "+ key);
				}
			} catch (JSONException e) {
				callbackContext.error("Invalid parameters for 'connect' action:" + e.getMessage());
			}
		}
	}
	
	/**
	 * The web view must be touched on the UI thread, so the script is handed to it there rather
	 * than run on the calling connection or plugin thread.
	 */
	public synchronized void executeJs(final String js) {
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ConnectionPlugin.this.webView.loadUrl("javascript:" + js);
			}
		});
	}
	
	public synchronized void onReceived(String host, int port, String data) {
		// The body is re-encoded in the platform's default charset and Base64-encoded, so quotes
		// and line breaks cannot end the JavaScript string literal. DEFAULT inserts line breaks,
		// which are stripped here.
		String s = Base64.encodeToString(data.getBytes(), Base64.DEFAULT).replace("\n", "");
		String key = this.buildKey(host, port);
		this.executeJs(jsPluginHook +".onReceived(\""+ key +"\",\""+ s +"\");");
	}
	
	public synchronized void onClosed(String host, int port, String reason) {
		Utils.debug("ConnectionPlugin.onClosed()");
		String key = this.buildKey(host, port);
		// Runs on the closing connection's own thread: a newer connection under the same key, opened
		// after a close, stays in the pool and is not reported closed.
		if (!this.pool.remove(key, Thread.currentThread()) && this.pool.containsKey(key)) return;
		// JSONObject.quote turns the reason into a quoted, escaped string literal that is valid
		// JavaScript.
		this.executeJs(jsPluginHook +".onClosed(\""+ key +"\", "+ JSONObject.quote(reason) +");");
	}
	
	public synchronized void onOpened(String host, int port) {
		Utils.debug("ConnectionPlugin.onOpened()");
		String key = this.buildKey(host, port);
		this.executeJs(jsPluginHook +".onOpened(\""+ key +"\");");
	}
	
	public synchronized void onOpenFailed(String host, int port, String reason) {
		Utils.debug("ConnectionPlugin.onOpenFailed(): "+ reason);
		String key = this.buildKey(host, port);
		// Drops any entry for the key, whichever connection holds it, before telling JavaScript
		// the open failed.
		this.pool.remove(key);
		this.executeJs(jsPluginHook +".onOpenFailed(\""+ key +"\", "+ JSONObject.quote(reason) +");");
	}
	
}
