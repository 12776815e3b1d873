/*
 * Cordova plugin with goHome and disableHardwareAcceleration actions. It also gives other classes
 * static debug and alert calls, which print a message and then call the JavaScript function of
 * that name with it in the web view.
 */
package com.elvalix.utils;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils extends CordovaPlugin {

	private static final String LOG_TAG = "UtilsPlugin";
	/**
	 * Set only by initialize, so debug and alert need Cordova to have initialized this plugin
	 * first; before that it is null.
	 */
	private static Utils instance;
	
	@Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        instance = this;
    }
	
	public static void debug(String message) {
		instance.log(message, "debug");
	}
	
	public static void alert(String message) {
		instance.log(message, "alert");
	}
	
	private void log(final String message, final String command) {
		System.out.println(command + ": " + message);
		cordova.getActivity().runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				// quote makes the message a JavaScript string literal, so a debug message "hi"
				// runs as debug("hi") in the page.
				Utils.this.webView.loadUrl("javascript:" + command + "(" + JSONObject.quote(message) + ");");
			}
		});
	}
	
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    	
    	if ("goHome".equals(action)) {
    		
    		try {
	    		// Starting a MAIN intent in the HOME category brings up the home screen, putting
	    		// this app's activity in the background.
	    		Intent intent = new Intent(Intent.ACTION_MAIN);
	    		intent.addCategory(Intent.CATEGORY_HOME);
	    		cordova.getActivity().startActivity(intent);
    		} catch (Exception e) {
    			Log.e(LOG_TAG, "Exception occurred: " + e.getMessage());
    			return false;
    		}
    		callbackContext.success();
    		
    	} else if ("disableHardwareAcceleration".equals(action)) {
    		
    		// A software layer makes the web view draw without hardware acceleration.
    		webView.getView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    		callbackContext.success();
    		
    	} else {
    		
    		Log.e(LOG_TAG, "Called invalid action: " + action);
    		return false;
    		
		}
    	
		return true;
    }

}
