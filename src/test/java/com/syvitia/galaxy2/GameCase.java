package com.syvitia.galaxy2;

import com.facebook.android.Facebook;
import com.syvitia.sdk.IGGAppProfile;
import com.syvitia.sdk.IGGNotificationCenter;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGURLBundle;
import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.sdk.push.IGGGCMPushNotification;
import com.syvitia.sdk.push.IGGGeTuiPushNotification;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Device;
import standin.ShadowInvokeHelper;
import standin.StandIn;

/**
 * A new device for each test, with the game's servers up. Robolectric gives each test a new
 * application but keeps the classes' static state, so the app's singletons are dropped here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameCase {
	protected Device device;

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
