/*
 * Resolves an account id for the device and hands it to a caller-supplied EventHandler.
 * getAccountId reports a fixed test id at once when no url is given. Otherwise it builds a link
 * carrying the device uuid, the access token and the url's own query, and starts BindUuidThread.
 * The thread POSTs that query through bindUuidLink, reads error_code and accountid from the JSON
 * reply, and calls the handler on the activity's UI thread. The gettingAccountId flag allows one
 * network request at a time: it is set before the thread starts and cleared in the thread's
 * finally block.
 */
package com.renvolor;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.funtown.DeviceUUID;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ClientSDK {

	private EventHandler eventHandler;
	
	public ClientSDK(EventHandler eventHandler) {
		super();
		this.eventHandler = eventHandler;
	}
	
	/**
	 * Only BindUuidThread resets this flag, so a second call made before the reply arrives returns
	 * without any callback.
	 */
	private final AtomicBoolean gettingAccountId = new AtomicBoolean(false);
	
	public void getAccountId(final Activity activity, final String accessToken, final String url) {		
		debugLog("getAccount() is BEGIN");
		debugLog("accessToken=" + (accessToken != null ? "<hidden>" : null) + ", " + "url=" + url);
		
		if (accessToken == null) {
			debugLog("accessToken is null, no facebook account needs to bind");
		}
		
		if (url == null) {
			debugLog("stand-alone mode is ON, and a test account id = 'A123456789' is returned");
			
			if (eventHandler != null) {
				eventHandler.onGetAccountId(1, "A123456789");
			}
		} else {
			// Only the network path takes the flag, so a null-url call still calls back while a
			// request is running.
			if (!gettingAccountId.compareAndSet(false, true)) {
				debugLog("previous request already running in thread, skip this");
				return;
			}
			
			debugLog("stand-alone mode is OFF");
			
			Uri redirectUri = Uri.parse(url);
			
			String otherParams;
			
			// The original query is kept separately because buildUri rebuilds the link from
			// scheme, authority and path only.
			int idx = url.indexOf('?');
			
			if (idx != -1) {
				otherParams = url.substring(idx+1);
			} else {
				otherParams = null;
			}
			
			Bundle parameters = new Bundle();
			parameters.putString("uuid", DeviceUUID.getCurDeviceUUID(activity.getApplicationContext()));
			parameters.putString("access_token", accessToken);
			
			String scheme;
			
			if (url.substring(0, 5).compareTo("https") == 0) {
				scheme = "https";
			} else {
				scheme = "http";
			}
			
			Uri redirectUriAll = buildUri(scheme,
										  redirectUri.getAuthority(),
										  redirectUri.getPath(),
										  parameters);
			
			final String link = redirectUriAll.toString() + (otherParams != null ? "&" + otherParams : "");
			
			new BindUuidThread(link, activity).start();
		}
		
		debugLog("getAccount() is END");
	}
	
	// Sends the query part of the link as a POST body and returns the first response line
	private static String bindUuidLink (String url) {
		HttpURLConnection conn = null;
		
		try {
			// Interruption is checked before connecting and again after sending, and each check
			// returns error_code -102. A timeout gives -101 and any other failure -100, all in the
			// JSON shape the thread parses.
			if (Thread.interrupted()) {
				debugLog("binUuidLink interrupted");
				return "{\"error_code\":-102,\"accountid\":\"\"}";
			}
			
			// Splits the link back apart: the text after the first '?' becomes the POST body, and
			// the rest is the endpoint.
			int idxQ = url.indexOf('?');
			String postStr = null;
			
			if (idxQ != -1) {
				postStr = url.substring(idxQ+1);
				url = url.substring(0, idxQ);
			}
			
			URL urlObj = new URL(url);
	
			conn = (HttpURLConnection) urlObj.openConnection();
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(5000);
			conn.setDoOutput(true);
			conn.setDoInput(true);

			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
	
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(postStr);
			wr.flush();
			
			if (Thread.interrupted()) {
				debugLog("binUuidLink interrupted");
				return "{\"error_code\":-102,\"accountid\":\"\"}";
			}
			
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

			// Only the first line is returned, and the thread parses it as one JSON object.
			String jsonstr = in.readLine();
			debugLog("bindUuidLink from server: " + jsonstr);
			in.close();
					
			return jsonstr;
		} catch (SocketTimeoutException e) {
			debugLog("binUuidLink timeout");
			return "{\"error_code\":-101,\"accountid\":\"\"}";
		} catch (Exception e) {
			debugLog("bindUuidLink exception: " + e.toString());
			return "{\"error_code\":-100,\"accountid\":\"\"}";
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
	
	private static Uri buildUri(String scheme, String authority,
								String path, Bundle parameters) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(scheme);
		// encodedAuthority keeps the authority exactly as Uri.parse returned it, without encoding
		// it again.
		builder.encodedAuthority(authority);
		builder.path(path);
		// Non-String values are skipped, so a null access token adds no access_token parameter.
		for (String key : parameters.keySet()) {
			Object parameter = parameters.get(key);
			if (parameter instanceof String) {
				builder.appendQueryParameter(key, (String) parameter);
			}
		}
		return builder.build();
	}
	
	private static void debugLog (String msg) {
		Log.d("Renvolor", msg);
	}
	
	class BindUuidThread extends Thread {
		String linkUrl = "";
		Activity saveActivity = null;
		
		public BindUuidThread(String url, Activity activity) {
			this.linkUrl = url;
			this.saveActivity = activity;
		}
		
		/**
		 * A reply that fails parsing or lacks error_code or accountid ends in the catch, which
		 * reports -110 with a null id.
		 */
		public void run() {
			try {
				String jsonstr = bindUuidLink(this.linkUrl);
				if (eventHandler != null) {
					JSONObject jsonobj = new JSONObject(jsonstr);
					final int code = jsonobj.getInt("error_code");
					final String accountId = jsonobj.getString("accountid");
					this.saveActivity.runOnUiThread(new Runnable() {
						public void run() {
							eventHandler.onGetAccountId(code, accountId);
						}
		    		});
				}
			} catch (Exception e) {
				debugLog("thread exception: " + e.toString());
				this.saveActivity.runOnUiThread(new Runnable() {
					public void run() {
						eventHandler.onGetAccountId(-110, null);
					}
	    		});
			} finally {
				// The flag is cleared on every outcome so that the next getAccountId call can
				// start a request.
				gettingAccountId.set(false);
			}
		}
	}
	
	public interface EventHandler {
		void onGetAccountId(int errorCode, String accountId);
	}
}
