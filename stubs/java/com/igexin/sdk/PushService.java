// Stand-in for the GeTui push SDK's PushService: on start, hands the app its client id by broadcast.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PushService extends Service {
	private static final String TAG = "PushService";
	public static final String ACTION_PUSH = "com.igexin.sdk.action.PUSH";
	static final int ACTION_GET_CLIENTID = 10002;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// The GeTui SDK gets the client id from its servers. This stub makes it locally from the
		// package name and Android ID, so it stays the same for each device and app.
		String clientId = md5Hex("igexin:" + getPackageName() + ":" + (androidId == null ? "" : androidId));
		Log.d(TAG, "client id " + clientId);
		Intent broadcast = new Intent(ACTION_PUSH);
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("action", ACTION_GET_CLIENTID);
		broadcast.putExtra("clientid", clientId);
		sendBroadcast(broadcast);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** 32 lowercase hex chars. */
	private static String md5Hex(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
