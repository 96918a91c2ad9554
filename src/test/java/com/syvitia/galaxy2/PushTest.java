package com.syvitia.galaxy2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syvitia.sdk.push.IGGGCMPushNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.Device;
import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PushTest extends GameCase {

	/** The first argument of an engine call line. */
	static String firstArg(String call) {
		return call.substring(call.indexOf('(') + 1).split("[,)]")[0];
	}

	/** Works until the list has n entries, within 30 seconds. */
	void until(List<?> list, int n) {
		long end = System.currentTimeMillis() + 30000;
		while (list.size() < n && System.currentTimeMillis() < end) {
			device.step();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertEquals(n, list.size());
	}

	@Test
	public void loginRegistersTheDeviceOnceAndAGoogleSwitchRegistersItForTheNewAccount() throws Exception {
		launch();
		final List<String> said = new ArrayList<String>();
		IGGGCMPushNotification.sharedInstance().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				said.add(intent.getStringExtra(IGGGCMPushNotification.BROADCAST_EXTRA_KEY));
			}
		});
		int mark = Device.mark();
		device.command("RequestGuestLogin");
		String guest = firstArg(device.await("invokeGuestLoginSuccess", mark));
		until(said, 1);
		assertEquals("From GCM Server: successfully added device!", said.get(0));
		SharedPreferences stored = device.app.getSharedPreferences("GCMInfo_file", 0);
		String regid = stored.getString(IGGGCMPushNotification.PROPERTY_REG_ID, "");
		assertEquals(1, stored.getInt("appVersion", 0));
		Map<String, String> registered = StandIn.device(regid);
		assertEquals(guest, registered.get("iggid"));
		assertEquals(GalaxyOnline2.GAME_ID, registered.get("g_id"));
		assertEquals("3", registered.get("d_type"));

		mark = Device.mark();
		device.command("RequestGuestLogin");
		device.await("invokeGuestLoginSuccess", mark);
		device.settle();
		assertEquals("a second login registers nothing", 1, said.size());

		device.command("account pilot@galaxy.example");
		device.command("setEmail pilot@galaxy.example");
		mark = Device.mark();
		device.command("RequestSwitchGoogleAccount");
		String google = firstArg(device.await("invokeGoogleLoginSuccess", mark));
		until(said, 2);
		assertTrue(!google.equals(guest));
		assertEquals(google, StandIn.device(regid).get("iggid"));
	}
}
