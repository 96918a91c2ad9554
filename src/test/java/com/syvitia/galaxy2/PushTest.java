package com.syvitia.galaxy2;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import com.syvitia.android.galaxyonline3_beta.R;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.bean.IGGMobileDeviceInfo;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.push.IGGGCMPushNotification;
import com.syvitia.sdk.push.IGGGeTuiPushNotification;
import com.syvitia.sdk.push.IGGGeTuiPushStorageService;
import com.syvitia.sdk.push.IGGPushNotification;
import com.syvitia.sdk.service.IGGMobileDeviceService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import standin.Device;
import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends GameCase {

	/** The first argument of an engine call line. */
	static String firstArg(String call) {
		// Takes the text after the first '(' up to the next comma or ')':
		// "invokeGuestLoginSuccess(10001, x)" gives "10001".
		return call.substring(call.indexOf('(') + 1).split("[,)]")[0];
	}

	/** Works until the list has n entries, within 30 seconds. */
	void until(final List<?> list, final int n) throws Exception {
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.size() >= n;
			}
		});
		// The exact size is asserted so that callbacks beyond n also fail the test.
		assertEquals(n, list.size());
	}

	void until(Callable<Boolean> done) throws Exception {
		assertTrue("in time", device.until(done));
	}

	/** The system's running tasks: the one on top has that activity on top. */
	static void onTop(ComponentName activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity;
		// One task is listed, so its top activity decides whether the game counts as in front: the
		// game's own component means foreground, a launcher means background.
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	/** Pushes a GCM message and works until the service is done with it. */
	Notification pushAndShow(String message) throws Exception {
		device.command(message);
		final PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue("the service keeps the device awake", lock.isHeld());
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !lock.isHeld() && StandIn.messageState("q1") != null;
			}
		});
		List<Notification> shown = shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Exactly one notification must have been posted, with the game's title and launcher icon.
		assertEquals(1, shown.size());
		assertEquals("Galaxy Online 3", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.ic_launcher, shown.get(0).getSmallIcon().getResId());
		return shown.get(0);
	}

	/** Keeps what the device service's listeners got. */
	static class Heard implements IGGMobileDeviceService.DeviceRegistrationListener, IGGMobileDeviceService.MessageTypesListener,
			IGGMobileDeviceService.UpdateUserListener, IGGMobileDeviceService.messageMarkingListener {
		/**
		 * Each callback appends the error type, plus the types or the success flag where given.
		 */
		final List<String> got = new ArrayList<String>();

		@Override
		public void onDeviceRegistrationFinished(IGGError error) {
			got.add(error.getType().toString());
		}

		@Override
		public void onUpdateUserListenerFinished(IGGError error) {
			got.add(error.getType().toString());
		}

		@Override
		public void onMessageTypesLoadFinished(IGGError error, String[] types) {
			got.add(error.getType() + " " + Arrays.toString(types));
		}

		@Override
		public void onMessageMarkingFinished(IGGError error, boolean success) {
			got.add(error.getType() + " " + success);
		}
	}

	/** Logs in as a guest and works until the push has registered the device; returns the IGG id. */
	String loggedInAndRegistered() throws Exception {
		launch();
		int mark = Device.mark();
		device.command("RequestGuestLogin");
		String iggid = firstArg(device.await("invokeGuestLoginSuccess", mark));
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return StandIn.device(regid()) != null;
			}
		});
		return iggid;
	}

	/** What the push tells the receivers the app registers with it. */
	static List<String> listen() {
		final List<String> said = new ArrayList<String>();
		IGGGCMPushNotification.sharedInstance().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				said.add(intent.getStringExtra(IGGGCMPushNotification.BROADCAST_EXTRA_KEY));
			}
		});
		return said;
	}

	String regid() {
		// Mode 0 is Context.MODE_PRIVATE.
		return device.app.getSharedPreferences("GCMInfo_file", 0).getString(IGGGCMPushNotification.PROPERTY_REG_ID, "");
	}

	@Test
	public void loginRegistersTheDeviceOnceAndAGoogleSwitchRegistersItForTheNewAccount() throws Exception {
		launch();
		List<String> said = listen();
		int mark = Device.mark();
		device.command("RequestGuestLogin");
		String guest = firstArg(device.await("invokeGuestLoginSuccess", mark));
		// The first login registers the device and tells receivers so once.
		until(said, 1);
		assertEquals("From GCM Server: successfully added device!", said.get(0));
		SharedPreferences stored = device.app.getSharedPreferences("GCMInfo_file", 0);
		String regid = stored.getString(IGGGCMPushNotification.PROPERTY_REG_ID, "");
		// An appVersion of 1 is stored beside the id; the stale-id test seeds 0 to force a new
		// registration.
		assertEquals(1, stored.getInt("appVersion", 0));
		Map<String, String> registered = StandIn.device(regid);
		assertEquals(guest, registered.get("iggid"));
		assertEquals(GalaxyOnline2.GAME_ID, registered.get("g_id"));
		assertEquals("3", registered.get("d_type"));

		mark = Device.mark();
		device.command("RequestGuestLogin");
		device.await("invokeGuestLoginSuccess", mark);
		device.settle();
		// A second login with the same account and id must not register or broadcast again.
		assertEquals("a second login registers nothing", 1, said.size());

		// The device gets an account email before the switch command uses it.
		device.command("account pilot@galaxy.example");
		device.command("setEmail pilot@galaxy.example");
		mark = Device.mark();
		device.command("RequestSwitchGoogleAccount");
		String google = firstArg(device.await("invokeGoogleLoginSuccess", mark));
		until(said, 2);
		assertTrue(!google.equals(guest));
		// The switch registers the same id again, now bound to the new account.
		assertEquals(google, StandIn.device(regid).get("iggid"));
	}

	@Test
	public void aMessageInTheForegroundIsMarkedArrivedOnlineAndShowsItsTextOpeningTheGame() throws Exception {
		GalaxyOnline2 game = launch();
		onTop(game.getComponentName());
		Notification shown = pushAndShow("push msg=1 m_qid=q1");
		// In the foreground the message is marked "5", its text comes from message 1, and tapping
		// it opens the game activity.
		assertEquals("5", StandIn.messageState("q1"));
		assertEquals("Your fleet has returned to base.", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(GalaxyOnline2.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void withPushOffNothingHappensAndInTheBackgroundATextMessageIsMarkedOfflineAsItCame() throws Exception {
		launch();
		onTop(new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher"));
		// With push status 0 the pushed message takes no wake lock and the server gets no mark for
		// q1.
		device.command("setGcmStatus 0");
		assertEquals(0, InvokeHelper.getGcmStatus());
		device.command("push msg=1 m_qid=q1");
		device.settle();
		assertNull(ShadowPowerManager.getLatestWakeLock());
		assertNull(StandIn.messageState("q1"));

		device.command("setGcmStatus 1");
		// Status 1 turns push back on; in the background the text is shown as sent and marked "2".
		Notification shown = pushAndShow("push msg=Fleet_home m_qid=q1");
		assertEquals("2", StandIn.messageState("q1"));
		assertEquals("Fleet_home", shown.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void aReadMessageIsMarkedRead() throws Exception {
		launch();
		// Marking a read message needs no login and records "4" for q7.
		IGGGCMPushNotification.sharedInstance().onMessageRead("q7");
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return StandIn.messageState("q7") != null;
			}
		});
		assertEquals("4", StandIn.messageState("q7"));
	}

	@Test
	public void theDeviceServiceLoadsTypesMovesTheRegistrationUpdatesTheUserAndUnregisters() throws Exception {
		String iggid = loggedInAndRegistered();
		String regid = regid();
		IGGMobileDeviceService service = new IGGMobileDeviceService();
		Heard heard = new Heard();
		service.loadMessageTypes(heard);
		IGGMobileDeviceInfo info = new IGGMobileDeviceInfo();
		info.setD_regid(regid);
		// Moving the registration to APA91moved deletes the old record and keeps the account on
		// the new one.
		service.updateRegisterDevice(info, "APA91moved", "", heard);
		// "1,3" is stored as the user's mt_ids.
		service.updateUser("1,3", heard);
		until(heard.got, 3);
		// The three results come back in the order the calls were made, all with no error.
		assertEquals(Arrays.asList("NONE [system, battle, alliance]", "NONE", "NONE"), heard.got);
		assertNull(StandIn.device(regid));
		assertEquals(iggid, StandIn.device("APA91moved").get("iggid"));
		assertEquals("1,3", StandIn.pushUser(GalaxyOnline2.GAME_ID, iggid).get("mt_ids"));

		service.unregisterDevice("APA91moved", heard);
		until(heard.got, 4);
		assertNull(StandIn.device("APA91moved"));
	}

	@Test
	public void onM176GeTuiRegistersItsClientIdOnceAndMarksAPayloadMessage() throws Exception {
		GalaxyOnline2 game = launch();
		// Setting platform M176 makes the GeTui push the current one.
		IGGSDK.sharedInstance().setPlatform(IGGSDKConstant.IGGPlatform.M176);
		assertTrue(IGGPushNotification.getCurrent() instanceof IGGGeTuiPushNotification);
		// The push host refuses one request, so the first login's registration fails and no client
		// id is stored.
		StandIn.down("push.mobileportal.example", 1);
		int mark = Device.mark();
		device.command("RequestGuestLogin");
		device.await("invokeGuestLoginSuccess", mark);
		device.settle();
		final IGGGeTuiPushStorageService stored = new IGGGeTuiPushStorageService();
		assertEquals("not registered, so not stored", "", stored.currentRegId());

		// The client id comes again with the next login, and is registered then.
		mark = Device.mark();
		device.command("RequestSwitchGuestAccount");
		String guest = firstArg(device.await("invokeGuestLoginSuccess", mark));
		// The client id arrives again with the next login and this time registers for that guest.
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return StandIn.device(stored.currentRegId()) != null;
			}
		});
		String clientId = stored.currentRegId();
		assertEquals(guest, StandIn.device(clientId).get("iggid"));

		mark = Device.mark();
		device.command("RequestSwitchGuestAccount");
		String other = firstArg(device.await("invokeGuestLoginSuccess", mark));
		device.settle();
		assertEquals(other, stored.currentIGGId());
		// A third login updates the stored IGG id but leaves the server record on the earlier
		// guest.
		assertEquals("the same client id is not registered again", guest, StandIn.device(clientId).get("iggid"));

		onTop(game.getComponentName());
		// A GeTui payload broadcast whose bytes hold JSON with m_qid g1 is marked "5" because the
		// game is on top.
		Intent payload = new Intent("com.igexin.sdk.action.PUSH").setPackage(device.app.getPackageName());
		payload.putExtra("action", 10001);
		payload.putExtra("payload", "{\"m_qid\":\"g1\"}".getBytes("UTF-8"));
		device.app.sendBroadcast(payload);
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return StandIn.messageState("g1") != null;
			}
		});
		assertEquals("5", StandIn.messageState("g1"));
	}

	@Test
	public void messageTypesAndMarkingFailWithoutTypesOrAReadableAnswer() throws Exception {
		launch();
		IGGMobileDeviceService service = new IGGMobileDeviceService();
		Heard heard = new Heard();
		IGGSDK.sharedInstance().setGameId("1041019903");
		// Under this game id the type load fails as BUSINESS with null types.
		service.loadMessageTypes(heard);
		until(heard.got, 1);
		// With two requests refused, the second type load and the mark both fail as BUSINESS, and
		// the mark reports false and records no state.
		StandIn.refuse("push.gamevendor.example", 2);
		service.loadMessageTypes(heard);
		service.markMessage("q9", IGGMobileDeviceService.MESSAGE_STATE_ONLINE_ARRIVAL, heard);
		until(heard.got, 3);
		assertEquals(Arrays.asList("BUSINESS null", "BUSINESS null", "BUSINESS false"), heard.got);
		assertNull(StandIn.messageState("q9"));
	}

	@Test
	public void pushDestroyedBeforeItStartsLetsGoOfItsReceivers() throws Exception {
		launch();
		List<String> said = listen();
		// Destroying the push before it starts must unregister the receivers listen added, so this
		// broadcast reaches none of them.
		IGGGCMPushNotification.sharedInstance().onDestroy();
		device.app.sendBroadcast(new Intent("com.syvitia.sdk.push.NOTIFICATION_ACTION").putExtra(IGGGCMPushNotification.BROADCAST_EXTRA_KEY, "hi"));
		device.settle();
		assertTrue(said.isEmpty());
	}

	@Test
	public void anIdStoredUnderAnOlderVersionOrNotUploadedIsRegisteredAgain() throws Exception {
		// An id stored under appVersion 0 counts as older than the current version, so the login
		// registers again.
		device.app.getSharedPreferences("GCMInfo_file", 0).edit().putString(IGGGCMPushNotification.PROPERTY_REG_ID, "APA91old")
				.putInt("appVersion", 0).commit();
		launch();
		List<String> said = listen();
		// With one refused request that registration fails and the old id is kept.
		StandIn.down("push.gamevendor.example", 1);
		device.command("RequestGuestLogin");
		until(said, 1);
		assertEquals("From GCM Server: unsuccessfully added device!", said.get(0));
		assertEquals("APA91old", regid());

		// After uninitialize the next login registers again, this time successfully.
		IGGPushNotification.getCurrent().uninitialize();
		device.command("RequestGuestLogin");
		until(said, 2);
		assertEquals("From GCM Server: successfully added device!", said.get(1));
		assertTrue(StandIn.device(regid()) != null);
	}
}
