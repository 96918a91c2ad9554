package com.syvitia.galaxy2;

import com.syvitia.sdk.account.IGGAccountSession;

import java.util.Arrays;

import standin.Device;

import static org.junit.Assert.assertTrue;

/** Waits for the SDK's callbacks while the device works. */
public abstract class ServiceCase extends GameCase {

	/** Works until a callback has set got[0] (30 s at most); returns a copy and clears got. */
	protected Object[] waitFor(Object[] got) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (got[0] == null) {
			assertTrue("no callback within 30 s", System.currentTimeMillis() < end);
			device.step();
			Thread.sleep(20);
		}
		Object[] copy = got.clone();
		Arrays.fill(got, null);
		return copy;
	}

	/** Logs in as the device's guest, as the engine does; returns the IGG id. */
	protected String guestLogin() throws Exception {
		int mark = Device.mark();
		device.command("RequestGuestLogin");
		device.await("invokeGuestLoginSuccess", mark);
		return IGGAccountSession.currentSession.getIGGId();
	}
}
