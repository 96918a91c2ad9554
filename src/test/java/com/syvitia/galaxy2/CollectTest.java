/*
 * Exercises the log and incident collectors against what StandIn records. Log tests join fields of
 * the stored request into one string and compare it with the expected host, path, game, player and
 * parameters. The shared LoggerListener puts each IGGError into got[0], which is read back through
 * waitFor. The incident test uses all three slots of got for success, code and message.
 */
package com.syvitia.galaxy2;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.incident.IGGIncident;
import com.syvitia.sdk.incident.IGGIncidentCollector;
import com.syvitia.sdk.log.IGGLogger;
import com.syvitia.sdk.log.listener.LoggerListener;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The log and incident collectors. */
public class CollectTest extends ServiceCase {
	/**
	 * Slot 0 holds the log error or the incident's success flag; slots 1 and 2 hold the incident's
	 * code and message.
	 */
	private final Object[] got = new Object[3];
	private final LoggerListener logged = new LoggerListener() {
		@Override
		public void onFinished(IGGError error) {
			got[0] = error;
		}
	};

	@Test
	public void postAdxInfoSendsAnAdLogForThePlayerOnSuccessOnly() throws Exception {
		launch();
		String iggId = guestLogin();
		// Only the call whose first argument is true is expected to send, so exactly one log with
		// ADId 7 is found.
		device.command("PostAdxInfo false 3");
		device.command("PostAdxInfo true 7");
		device.settle();
		List<Map<String, String>> logs = StandIn.logs();
		assertEquals(1, logs.size());
		Map<String, String> log = logs.get(0);
		assertEquals("collect.snd.studio.example/adlog.php " + GalaxyOnline2.GAME_ID + " " + iggId + " adx 7",
				log.get("host") + log.get("path") + " " + log.get("g_id") + " " + log.get("userid") + " " + log.get("channel") + " " + log.get("ADId"));
	}

	@Test
	public void aLoginLogIsStoredAndAServerErrorIsABusinessErrorWithItsMessage() throws Exception {
		launch();
		String iggId = guestLogin();
		new IGGLogger(GalaxyOnline2.IDC).loginLog("campaign=7", "google", logged);
		assertTrue(((IGGError) waitFor(got)[0]).isNone());
		Map<String, String> log = StandIn.logs().get(0);
		assertEquals("collect.snd.studio.example/loginlog.php " + iggId + " campaign=7 google",
				log.get("host") + log.get("path") + " " + log.get("userid") + " " + log.get("ad_str") + " " + log.get("from"));

		// A session with an empty id makes the collector reject the ad log, and the server's
		// message comes back as the original error's message in a BUSINESS error.
		IGGAccountSession.quickCreate(IGGSDKConstant.IGGLoginType.GUEST, "", "", false, "");
		new IGGLogger(GalaxyOnline2.IDC).adLog("adx", "7", logged);
		IGGError error = (IGGError) waitFor(got)[0];
		assertEquals(IGGError.Type.BUSINESS, error.getType());
		assertEquals("g_id and userid are required", error.getOriginal().getMessage());

		// Each family has its own collector.
		IGGAccountSession.quickCreate(IGGSDKConstant.IGGLoginType.GUEST, iggId, "", false, "");
		// With the id restored and the family set to FP, the second stored log goes to a different
		// collector host.
		IGGSDK.sharedInstance().setFamily(IGGSDKConstant.IGGFamily.FP);
		new IGGLogger(GalaxyOnline2.IDC).adLog("adx", "8", logged);
		assertTrue(((IGGError) waitFor(got)[0]).isNone());
		assertEquals("collect.snd.partner.example", StandIn.logs().get(1).get("host"));
	}

	@Test
	public void anIncidentIsStoredAndOneWithoutTitleDescriptionOrTypeIsNotSent() throws Exception {
		launch();
		IGGIncidentCollector.IncidentListener listener = new IGGIncidentCollector.IncidentListener() {
			@Override
			public void onFinished(boolean success, String code, String msg) {
				got[1] = code;
				got[2] = msg;
				// success is written last, so once slot 0 is filled the code and message are
				// already in place.
				got[0] = success;
			}
		};
		IGGIncidentCollector collector = new IGGIncidentCollector();
		// An empty title gives 101, a null description 102 and an empty type 103; none of these is
		// stored, as only one incident is found later.
		collector.saveIncident(new IGGIncident("", "froze", "freeze"), "1.0.0", GalaxyOnline2.IDC, listener);
		assertEquals("101", waitFor(got)[1]);
		collector.saveIncident(new IGGIncident("Warp", null, "freeze"), "1.0.0", GalaxyOnline2.IDC, listener);
		assertEquals("102", waitFor(got)[1]);
		collector.saveIncident(new IGGIncident("Warp", "froze", ""), "1.0.0", GalaxyOnline2.IDC, listener);
		assertEquals("103", waitFor(got)[1]);

		IGGIncident incident = new IGGIncident("Warp", "The fleet screen froze", "freeze");
		incident.setData("stack".getBytes("UTF-8"));
		collector.saveIncident(incident, "1.0.0", GalaxyOnline2.IDC, listener);
		assertEquals(Arrays.asList((Object) true, "0"), Arrays.asList(waitFor(got)).subList(0, 2));
		List<Map<String, String>> incidents = StandIn.incidents();
		assertEquals(1, incidents.size());
		Map<String, String> i = incidents.get(0);
		// b_info is the attached data in Base64; its five bytes pad out to eight characters.
		assertEquals("collect.snd.studio.example Warp The fleet screen froze freeze 1.0.0 c3RhY2s=", i.get("host") + " " + i.get("b_title")
				+ " " + i.get("b_note") + " " + i.get("b_type") + " " + i.get("b_version_name") + " " + i.get("b_info"));
	}
}
