package com.syvitia.galaxy2;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.account.IGGAccountLogin;

import org.junit.After;
import org.junit.Test;

import standin.Device;
import standin.ShadowInvokeHelper;
import standin.StandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

public class GuestLoginTest extends AccountCase {

	@After
	public void standardKeepTime() {
		IGGAccountLogin.ACCESS_KEY_EXPIRED_IN = 2592000;
	}

	@Test
	public void deviceGuestKeepsItsIdAndSwitchGivesAFreshGuest() throws Exception {
		launch();
		String[] first = after("RequestGuestLogin", "invokeGuestLoginSuccess");
		assertEquals(first[0], StandIn.iggidOfKey(first[1]));
		assertEquals("0", StandIn.account(first[0]).get("hasbind"));
		assertFalse(InvokeHelper.getHasBind());
		assertEquals("", InvokeHelper.getAccountName());
		assertEquals(1, InvokeHelper.getAccountType());

		// The stored session is still valid for a month: restored with no request (the server is down).
		StandIn.down(CGI, 1);
		assertArrayEquals(first, after("RequestGuestLogin", "invokeGuestLoginSuccess"));
		StandIn.down(CGI, 0);

		String[] other = after("RequestSwitchGuestAccount", "invokeGuestLoginSuccess");
		assertNotEquals(first[0], other[0]);
		assertEquals(other[0], StandIn.iggidOfKey(other[1]));
		assertNotEquals(StandIn.account(first[0]).get("guest"), StandIn.account(other[0]).get("guest"));
		assertEquals(1, InvokeHelper.getAccountType());

		StandIn.down(CGI, 1);
		after("RequestSwitchGuestAccount", "invokeGuestLoginFailed");

		// Without a device id the guest login fails at once, and only once.
		IGGSDK.sharedInstance().setDeviceRegisterId(null);
		int mark = Device.mark();
		after("RequestSwitchGuestAccount", "invokeGuestLoginFailed");
		device.settle();
		assertEquals(1, ShadowInvokeHelper.calls.size() - mark);
	}

	@Test
	public void sessionNearItsEndIsRenewedAndARejectedOrExpiredOneLogsInAgain() throws Exception {
		launch();
		IGGAccountLogin.ACCESS_KEY_EXPIRED_IN = 1800;
		String[] device1 = after("RequestGuestLogin", "invokeGuestLoginSuccess");
		// Within an hour of its end, but the server can't be reached: the stored session stays.
		StandIn.down(CGI, 1);
		assertArrayEquals(device1, after("RequestGuestLogin", "invokeGuestLoginSuccess"));
		// Within an hour of its end: renewed by key login, for the server's keep time (30 days).
		assertArrayEquals(device1, after("RequestGuestLogin", "invokeGuestLoginSuccess"));
		StandIn.down(CGI, 1);
		assertArrayEquals("renewed, so restored without a request", device1, after("RequestGuestLogin", "invokeGuestLoginSuccess"));
		StandIn.down(CGI, 0);

		// The server rejects the stored key: reported expired, then the device guest logs in again.
		String[] other = after("RequestSwitchGuestAccount", "invokeGuestLoginSuccess");
		StandIn.expireKey(other[1]);
		String[] again = after("RequestGuestLogin", "invokeGuestLoginSuccess");
		assertEquals(device1[0], again[0]);
		assertNotEquals(device1[1], again[1]);

		// Expired by the local clock alone.
		IGGAccountLogin.ACCESS_KEY_EXPIRED_IN = 0;
		after("RequestSwitchGuestAccount", "invokeGuestLoginSuccess");
		assertEquals(device1[0], after("RequestGuestLogin", "invokeGuestLoginSuccess")[0]);
	}
}
