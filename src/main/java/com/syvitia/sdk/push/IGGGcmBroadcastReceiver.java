/*
 * Keeps the device awake while a started service handles an intent. startWakefulService tags the
 * intent with a fresh id, starts the service and stores a partial wake lock under that id. The
 * service later passes the same intent to completeWakefulIntent, which removes and releases that
 * lock. The static map and the counter are shared by all callers and guarded by synchronizing on
 * the map.
 */
package com.syvitia.sdk.push;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import java.util.HashMap;

/**
 * Starts a service while holding a wake lock, released by completeWakefulIntent when the service
 * has handled the intent.
 */
public abstract class IGGGcmBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "IGGGcmBroadcastReceiver";
	private static final String EXTRA_WAKE_LOCK_ID = "com.syvitia.sdk.push.wakelockid";
	private static final HashMap<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<Integer, PowerManager.WakeLock>();
	/**
	 * Starts at 1, because completeWakefulIntent treats id 0 as an intent that holds no lock.
	 */
	private static int nextId = 1;

	public static ComponentName startWakefulService(Context context, Intent intent) {
		synchronized (wakeLocks) {
			int id = nextId++;
			intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
			ComponentName comp = context.startService(intent);
			// When no service matches, no lock is taken and the id is simply used up.
			if (comp == null) {
				return null;
			}
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "igg:wake:" + comp.flattenToShortString());
			// Not reference counted, so one release frees the lock; the 60-second timeout frees it
			// even if completion never comes.
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire(60 * 1000);
			wakeLocks.put(id, wakeLock);
			return comp;
		}
	}

	/**
	 * Returns false when the intent holds no wake lock of this receiver.
	 */
	public static boolean completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		if (id == 0) {
			return false;
		}
		synchronized (wakeLocks) {
			// Removing the lock means a second completion of the same intent finds none and only
			// logs a warning.
			PowerManager.WakeLock wakeLock = wakeLocks.remove(id);
			if (wakeLock == null) {
				Log.w(TAG, "No active wake lock id #" + id);
				return true;
			}
			wakeLock.release();
			return true;
		}
	}
}
