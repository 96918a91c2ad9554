// Stand-in for Google Play services' GoogleCloudMessaging: GCM registration and message typing.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {
	private static final String TAG = "GoogleCloudMessaging";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging instance;

	private final Context context;
	private String registrationId;
	private boolean closed;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context ctx) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx);
		}
		return instance;
	}

	/** Blocking. Returns "APA91" + SHA-1 hex of the sender ids and the package name. */
	public synchronized String register(String... senderIds) throws IOException {
		checkOpen();
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("INVALID_SENDER");
		}
		StringBuilder seed = new StringBuilder();
		for (String sender : senderIds) {
			if (sender == null || sender.trim().length() == 0) {
				throw new IOException("INVALID_SENDER");
			}
			seed.append(sender.trim()).append(',');
		}
		// Unlike the real register, which gets the id from Google's servers over the network, this
		// stub computes the id locally, so the same senders and package always give the same id.
		seed.append(context.getPackageName());
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(seed.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder id = new StringBuilder("APA91");
			for (byte b : digest) {
				id.append(String.format("%02x", b & 0xff));
			}
			registrationId = id.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException("SERVICE_NOT_AVAILABLE", e);
		}
		Log.d(TAG, "registered " + context.getPackageName());
		return registrationId;
	}

	/** Blocking. Forgets the registration; a no-op when not registered. */
	public synchronized void unregister() throws IOException {
		checkOpen();
		// The real unregister tells the GCM server; this stub only forgets the local id.
		registrationId = null;
	}

	/** The intent's "message_type" extra, or MESSAGE_TYPE_MESSAGE when it has none. */
	public String getMessageType(Intent intent) {
		if (intent == null) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}

	/** Releases this instance; getInstance then hands out a new one. */
	public void close() {
		synchronized (GoogleCloudMessaging.class) {
			if (instance == this) {
				instance = null;
			}
		}
		synchronized (this) {
			closed = true;
		}
	}

	private void checkOpen() throws IOException {
		if (closed) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
	}
}
