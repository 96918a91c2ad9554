/*
 * An IntentService that handles wakeful GCM intents and sorts them by GCM message type. For
 * ordinary data messages it first reports arrival through IGGGCMPushNotification.onMessage, then
 * posts a status-bar notification whose tap opens the app's launcher activity. The icon and title
 * come from overridable methods, so a subclass can change them without touching this flow. The
 * wake lock is released at the end of every intent, whether or not it was handled.
 */
package com.syvitia.sdk.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.syvitia.sdk.R;

/** 
 * @brief IntentService handling incoming GCM messages and showing a notification
 */
public class IGGGCMIntentService extends IntentService {
	protected static final String TAG = "GCMIntentService";
	
	/**
	 * The name is handed to IntentService, which uses it for its worker thread.
	 */
	public IGGGCMIntentService(String name) {
		super(name);
	}

	private void generateNotification(Context context, String message,
			Class<?> launchActivity) {
		int icon = notificationIcon(context);
		String title = notificationTitle(context);
		long when = System.currentTimeMillis();
		// CLEAR_TOP with SINGLE_TOP brings back an existing instance of the launcher activity
		// instead of stacking a new one on top.
		Intent notificationIntent = new Intent(context, launchActivity);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		Notification notification = new Notification(icon, message, when);
		notification.setLatestEventInfo(context, title, message, intent);
		// AUTO_CANCEL removes the notification when it is tapped. The defaults add lights only,
		// with no sound or vibration.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_LIGHTS;
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 means each new message replaces the previous notification instead of
		// adding a second one.
		notificationManager.notify(0, notification);
	}

	/**
	 * Resolves the activity class from this package's launch intent, so the notification opens
	 * whatever activity the launcher starts. Class.forName throws ClassNotFoundException if that
	 * class cannot be loaded.
	 */
	protected Class<?> getLaunchActivity(Context context)
			throws ClassNotFoundException {
		String packageName = context.getApplicationContext().getPackageName();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(
				packageName);
		return Class.forName(intent.getComponent().getClassName());
	}

	/**
	 * The notification text is the msg extra. If the launch activity cannot be resolved, the
	 * exception is only printed and no notification appears.
	 */
	protected void messageHandler(Context context, Intent intent) {
		String message = intent.getExtras().getString("msg");
		try {
			generateNotification(context, message, getLaunchActivity(context));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hooks for subclasses. By default the icon and the title (the app name) come from the SDK's
	 * resources.
	 */
	protected int notificationIcon(Context context) {
		return R.drawable.ic_stat_gcm;
	}

	protected String notificationTitle(Context context) {
		return context.getString(R.string.app_name);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.e("IGGGCMIntentService", "--------onHandleIntent------");
		Context context = getApplicationContext();
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		/**
		 * Filter messages based on message type; any other message types
		 * are ignored.
		 **/
		String messageType = gcm.getMessageType(intent);
		// Intents with no extras skip all handling but still reach the wake-lock release below.
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.e("onHandleIntent", "Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.e("onHandleIntent", "Deleted messages on server: "
						+ extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				 // Waits four rounds of 4000 ms, about 16 seconds in all, on the worker thread
				 // before handling the message. An interruption only logs and moves on to the next
				 // round.
				 for (int i = 0; i < 4; i++) {
					 Log.i(TAG, "Working... " + (i + 1) + "/4 @ " + SystemClock.elapsedRealtime());
					 try {
						 Thread.sleep(4000);
					 } catch (InterruptedException e) {
						 Log.e("onHandleIntent", e.getMessage());
					 }
				 }
				// Arrival is reported to the backend before the notification is built; both read
				// the same msg extra.
				IGGGCMPushNotification.onMessage(context, intent);
				this.messageHandler(context, intent);
			}
		}

		/**
		 * Release the wake lock provided by the WakefulBroadcastReceiver.
		 **/
		IGGGcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
