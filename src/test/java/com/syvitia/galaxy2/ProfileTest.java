/*
 * Checks the notifications the app profile posts through the SDK's notification center and the
 * last login time it keeps. FIRST_START_UP reaches both of its observers on the first launch and
 * is not posted again on a second launch. FIRST_LOGIN arrives only once logins happen. Observer
 * removes itself after each notification, so only other, which stays subscribed, could reveal a
 * repeated FIRST_START_UP.
 */
package com.syvitia.galaxy2;

import com.syvitia.sdk.IGGAppProfile;
import com.syvitia.sdk.IGGNotification;
import com.syvitia.sdk.IGGNotificationCenter;
import com.syvitia.sdk.IGGSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ProfileTest extends ServiceCase {

	@Test
	public void firstStartUpIsPostedOncePerInstallAndFirstLoginOnTheFirstLogin() throws Exception {
		final List<Object> posted = new ArrayList<Object>();
		final IGGNotificationCenter center = IGGNotificationCenter.sharedInstance();
		IGGNotificationCenter.Observer observer = new IGGNotificationCenter.Observer() {
			@Override
			public void onNotification(IGGNotification notification) {
				posted.add(notification.getName());
				// Each is posted once, so the observer leaves when it has heard it.
				center.removeObserver(notification.getName(), this);
			}
		};
		IGGNotificationCenter.Observer other = new IGGNotificationCenter.Observer() {
			@Override
			public void onNotification(IGGNotification notification) {
				posted.add("other " + notification.getName());
			}
		};
		center.addObserver(IGGSDK.Notification.FIRST_START_UP, observer);
		center.addObserver(IGGSDK.Notification.FIRST_START_UP, other);
		center.addObserver(IGGSDK.Notification.FIRST_LOGIN, observer);
		launch();
		// A second launch of the same install must not post FIRST_START_UP again, which other
		// would record.
		device.launch();
		assertEquals(Arrays.asList((Object) "FIRST_START_UP", "other FIRST_START_UP"), posted);
		// No login has happened yet, so there is no last login time.
		assertNull(IGGAppProfile.sharedInstance().getLastLoginTime());

		guestLogin();
		int mark = Device.mark();
		// A switch gives a second login; the list still holds one FIRST_LOGIN.
		device.command("RequestSwitchGuestAccount");
		device.await("invokeGuestLoginSuccess", mark);
		assertEquals(Arrays.asList((Object) "FIRST_START_UP", "other FIRST_START_UP", "FIRST_LOGIN"), posted);
		long age = System.currentTimeMillis() - IGGAppProfile.sharedInstance().getLastLoginTime().getTime();
		// The last login time must lie within the last ten seconds, so it was set by these logins.
		assertTrue("last login " + age + " ms ago", age >= 0 && age < 10000);
	}
}
