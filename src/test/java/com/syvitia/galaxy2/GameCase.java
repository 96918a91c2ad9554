package com.syvitia.galaxy2;

import com.facebook.android.Facebook;
import com.syvitia.sdk.IGGAppProfile;
import com.syvitia.sdk.IGGNotificationCenter;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGURLBundle;
import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.sdk.push.IGGGCMPushNotification;
import com.syvitia.sdk.push.IGGGeTuiPushNotification;

import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.Device;
import standin.ShadowInvokeHelper;
import standin.StandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new device for each test, with the game's servers up. Robolectric gives each test a new
 * application but keeps the classes' static state, so the app's singletons are dropped here. A test
 * ends only when the background work it started is done, so that none of it runs into the next one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameCase {
	protected Device device;
	/** The AsyncTasks queued or running; they run on AsyncTask's own serial executor. */
	private final AtomicInteger tasks = new AtomicInteger();

	@Before
	public void newDevice() throws Exception {
		clear(IGGSDK.class, "instance");
		clear(IGGAppProfile.class, "instance");
		clear(IGGNotificationCenter.class, "instance");
		clear(IGGURLBundle.class, "instance");
		clear(IGGGCMPushNotification.class, "instance");
		clear(IGGGeTuiPushNotification.class, "instance");
		clear(IGGAccountSession.class, "currentSession");
		clear(AuthTokenTool.class, "instance", "Email", "BindEmail");
		clear(Facebook.class, "accessToken", "me", "friends");
		GalaxyOnline2.g_fbName = "";
		ShadowInvokeHelper.reset();
		StandIn.start();
		StandIn.reset();
		device = new Device();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(final Runnable task) {
				tasks.incrementAndGet();
				AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
					@Override
					public void run() {
						try {
							task.run();
						} finally {
							tasks.decrementAndGet();
						}
					}
				});
			}
		});
	}

	/**
	 * Works until no AsyncTask is left, no other thread runs the app's code and every looper is idle,
	 * checked in that order because each of them ends by posting to a looper.
	 */
	@After
	public void finishBackgroundWork() throws Exception {
		assertTrue("the app's background work did not end", device.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				if (tasks.get() != 0) {
					return false;
				}
				for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
					for (StackTraceElement frame : thread.getValue()) {
						if (frame.getClassName().startsWith("com.syvitia.") && thread.getKey() != Thread.currentThread()) {
							return false;
						}
					}
				}
				for (Looper looper : ShadowLooper.getAllLoopers()) {
					if (looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
						return false;
					}
				}
				return true;
			}
		}));
	}

	protected static void clear(Class<?> type, String... names) throws Exception {
		for (String name : names) {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	protected GalaxyOnline2 launch() {
		return (GalaxyOnline2) device.launch();
	}
}
