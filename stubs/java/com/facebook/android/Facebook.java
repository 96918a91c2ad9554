// Stand-in for the Facebook Android SDK's Facebook class: sign-in, Graph requests and the app-request dialog, from a local data file.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves sign-in, Graph reads and the app-request dialog from a local JSON file (system property
 * facebook.data) instead of the network, with no login or dialog UI; authorize ignores the
 * activity and permissions. Unlike the SDK, where the token, user and friends belong to each
 * Facebook instance, here they are static and shared by every instance, and logout only clears
 * them. authorize loads them and derives the token from the user id; request and dialog then need
 * that token. Each apprequests dialog call that has recipients keeps one request. Its id is at
 * least one more than the last id and no less than the current millisecond time.
 * request("apprequests") lists these requests, and a DELETE request removes one.
 */
public class Facebook {
	private static final String TAG = "Facebook";
	private static final String DEFAULT_DATA = "stubs/data/facebook.json";

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/** Session and app requests, shared by every instance in the process; guarded by LOCK. */
	private static final Object LOCK = new Object();
	private static String accessToken;
	private static JSONObject me;
	private static JSONArray friends;
	private static final List<JSONObject> REQUESTS = new ArrayList<JSONObject>();
	private static long lastRequestId = 0;

	private final String appId;

	public Facebook(String appId) {
		if (appId == null || appId.length() == 0) {
			throw new IllegalArgumentException("You must specify your application ID");
		}
		this.appId = appId;
	}

	/** Signs in as the "me" user of the data file and calls listener.onComplete with "access_token". */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		String path = System.getProperty("facebook.data", DEFAULT_DATA);
		String token;
		try {
			JSONObject data = new JSONObject(readFile(path));
			JSONObject user = data.getJSONObject("me");
			String id = user.getString("id");
			token = "EAAB" + Base64.getUrlEncoder().withoutPadding().encodeToString(id.getBytes(StandardCharsets.UTF_8));
			synchronized (LOCK) {
				me = new JSONObject().put("id", id).put("name", user.optString("name"));
				friends = data.optJSONArray("friends") != null ? data.optJSONArray("friends") : new JSONArray();
				accessToken = token;
			}
		} catch (IOException e) {
			Log.w(TAG, "authorize: cannot read " + path, e);
			listener.onFacebookError(new FacebookError("Cannot read Facebook data file " + path + ": " + e.getMessage()));
			return;
		} catch (JSONException e) {
			Log.w(TAG, "authorize: bad data in " + path, e);
			listener.onFacebookError(new FacebookError("Bad Facebook data file " + path + ": " + e.getMessage()));
			return;
		}
		Log.d(TAG, "authorized app " + appId);
		Bundle values = new Bundle();
		values.putString("access_token", token);
		listener.onComplete(values);
	}

	public boolean isSessionValid() {
		synchronized (LOCK) {
			return accessToken != null;
		}
	}

	public String getAccessToken() {
		synchronized (LOCK) {
			return accessToken;
		}
	}

	public String logout(Context ctx) {
		synchronized (LOCK) {
			accessToken = null;
			me = null;
			friends = null;
		}
		return "true";
	}

	/** "me", "me/friends" or "apprequests"; other paths answer a Graph error JSON. */
	public String request(String graphPath) {
		synchronized (LOCK) {
			requireSession();
			try {
				if ("me".equals(graphPath)) {
					return me.toString();
				}
				if ("me/friends".equals(graphPath)) {
					JSONArray list = new JSONArray();
					for (int i = 0; i < friends.length(); i++) {
						JSONObject f = friends.getJSONObject(i);
						list.put(new JSONObject().put("id", f.getString("id")).put("name", f.optString("name"))
								.put("installed", f.optBoolean("installed")).put("picture", f.optString("picture")));
					}
					return new JSONObject().put("data", list).toString();
				}
				if ("apprequests".equals(graphPath)) {
					return new JSONObject().put("data", new JSONArray(REQUESTS)).toString();
				}
				return new JSONObject().put("error", new JSONObject().put("message", "Unsupported get request: " + graphPath)
						.put("type", "GraphMethodException").put("code", 100)).toString();
			} catch (JSONException e) {
				throw new FacebookError("Bad Facebook data: " + e.getMessage());
			}
		}
	}

	/** With "DELETE", removes the kept app request whose id is graphPath; otherwise as request(graphPath). */
	public String request(String graphPath, Bundle params, String httpMethod) {
		if (!"DELETE".equalsIgnoreCase(httpMethod)) {
			return request(graphPath);
		}
		synchronized (LOCK) {
			requireSession();
			for (int i = 0; i < REQUESTS.size(); i++) {
				if (REQUESTS.get(i).optString("id").equals(graphPath)) {
					REQUESTS.remove(i);
					return "true";
				}
			}
			return "false";
		}
	}

	/** Only "apprequests": keeps one request and answers "request" and "to[i]" in a Bundle. */
	public void dialog(Context ctx, String action, Bundle params, DialogListener listener) {
		if (!"apprequests".equals(action)) {
			listener.onError(new DialogError("Unsupported dialog: " + action, -1, "https://m.facebook.example/dialog/" + action));
			return;
		}
		Bundle values = new Bundle();
		synchronized (LOCK) {
			if (accessToken == null) {
				listener.onFacebookError(new FacebookError("An active access token must be used to show this dialog."));
				return;
			}
			String message = params == null ? null : params.getString("message");
			if (message == null || message.length() == 0) {
				listener.onFacebookError(new FacebookError("The parameter message is required"));
				return;
			}
			String to = params.getString("to");
			String filter = params.getString("filters");
			JSONArray recipients = new JSONArray();
			if (to != null && to.trim().length() > 0) {
				for (String id : to.split(",")) {
					if (id.trim().length() > 0) {
						recipients.put(id.trim());
					}
				}
			} else {
				for (int i = 0; i < friends.length(); i++) {
					JSONObject f = friends.optJSONObject(i);
					if (f == null) {
						continue;
					}
					boolean installed = f.optBoolean("installed");
					boolean wanted = "app_users".equals(filter) ? installed
							: ("app_non_users".equals(filter) ? !installed : true);
					if (wanted) {
						recipients.put(f.optString("id"));
					}
				}
			}
			if (recipients.length() == 0) {
				Log.d(TAG, "apprequests dialog: no recipients");
			} else {
				lastRequestId = Math.max(lastRequestId + 1, System.currentTimeMillis());
				String id = String.valueOf(lastRequestId);
				try {
					JSONObject request = new JSONObject().put("id", id).put("from", new JSONObject(me.toString()))
							.put("to", recipients).put("message", message).put("data", params.getString("data"));
					REQUESTS.add(request);
				} catch (JSONException e) {
					listener.onFacebookError(new FacebookError(e.getMessage()));
					return;
				}
				values.putString("request", id);
				for (int i = 0; i < recipients.length(); i++) {
					values.putString("to[" + i + "]", recipients.optString(i));
				}
			}
		}
		if (values.isEmpty()) {
			listener.onCancel();
		} else {
			listener.onComplete(values);
		}
	}

	private static void requireSession() {
		if (accessToken == null) {
			throw new FacebookError("An active access token must be used to query information about the current user.");
		}
	}

	private static String readFile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
