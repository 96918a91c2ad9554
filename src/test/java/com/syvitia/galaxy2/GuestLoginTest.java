package com.syvitia.galaxy2;

import com.syvitia.sdk.account.IGGAccountLogin;

import org.junit.After;
import org.junit.Test;

import standin.Device;
import standin.StandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

public class GuestLoginTest extends GameCase {
	static final String CGI = "cgi.gamevendor.example";

	@After
	public void standardKeepTime() {
		IGGAccountLogin.ACCESS_KEY_EXPIRED_IN = 2592000;
	}

	/** The engine's id and access key from a guest login just asked for. */
	String[] guestLogin(String command) throws Exception {
		int mark = Device.mark();
		device.command(command);
		String line = device.await("invokeGuestLoginSuccess", mark);
		return line.substring(line.indexOf('(') + 1, line.length() - 1).split(", ");
	}

	@Test
	public void deviceGuestKeepsItsIdAndSwitchGivesAFreshGuest() throws Exception {
		launch();
		String[] first = guestLogin("RequestGuestLogin");
		assertEquals(first[0], StandIn.iggidOfKey(first[1]));
		assertEquals("0", StandIn.account(first[0]).get("hasbind"));
		assertFalse(InvokeHelper.getHasBind());
		assertEquals("", InvokeHelper.getAccountName());
		assertEquals(1, InvokeHelper.getAccountType());

		// The stored session is still valid for a month: restored with no request (the server is down).
		StandIn.down(CGI, 1);
		assertArrayEquals(first, guestLogin("RequestGuestLogin"));
		StandIn.down(CGI, 0);

		String[] other = guestLogin("RequestSwitchGuestAccount");
		assertNotEquals(first[0], other[0]);
		assertEquals(other[0], StandIn.iggidOfKey(other[1]));
		assertNotEquals(StandIn.account(first[0]).get("guest"), StandIn.account(other[0]).get("guest"));
		assertEquals(1, InvokeHelper.getAccountType());
	}

	@Test
	public void sessionNearItsEndIsRenewedAndARejectedOrExpiredOneLogsInAgain() throws Exception {
		launch();
		IGGAccountLogin.ACCESS_KEY_EXPIRED_IN = 1800;
		String[] device1 = guestLogin("RequestGuestLogin");
		// Within an hour of its end: renewed by key login, for the server's keep time (30 days).
		assertArrayEquals(device1, guestLogin("RequestGuestLogin"));
		StandIn.down(CGI, 1);
		assertArrayEquals("renewed, so restored without a request", device1, guestLogin("RequestGuestLogin"));
		StandIn.down(CGI, 0);

		// The server rejects the stored key: reported expired, then the device guest logs in again.
		String[] other = guestLogin("RequestSwitchGuestAccount");
		StandIn.expireKey(other[1]);
		String[] again = guestLogin("RequestGuestLogin");
		assertEquals(device1[0], again[0]);
		assertNotEquals(device1[1], again[1]);

		// Expired by the local clock alone.
		IGGAccountLogin.ACCESS_KEY_EXPIRED_IN = 0;
		guestLogin("RequestSwitchGuestAccount");
		assertEquals(device1[0], guestLogin("RequestGuestLogin")[0]);
	}
}
