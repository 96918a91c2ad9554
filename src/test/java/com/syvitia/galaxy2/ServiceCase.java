package com.syvitia.galaxy2;

import com.syvitia.sdk.account.IGGAccountSession;

import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.Device;

import static org.junit.Assert.assertTrue;

/** Waits for the SDK's callbacks while the device works. */
public abstract class ServiceCase extends GameCase {

	/** Works until a callback has set got[0]; returns a copy and clears got. */
	protected Object[] waitFor(final Object[] got) throws Exception {
		assertTrue("no callback in time", device.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return got[0] != null;
			}
		}));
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
