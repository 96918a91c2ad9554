/*
 * Drives engine commands through the device and checks how the app answers each one: the call it
 * makes back into the engine, the intent it starts, the dialog it shows, the process it kills, the
 * file it writes or the value an InvokeHelper getter returns. Most tests launch the game first.
 * The last one builds the opening-video activity directly with Robolectric and checks its window,
 * video source and completion.
 */
package com.syvitia.galaxy2;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Process;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.VideoView;

import com.syvitia.android.galaxyonline3_beta.R;
import com.syvitia.sdk.IGGURLBundle;
import com.syvitia.sdk.account.IGGAccountSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVideoView;

import standin.ShadowInvokeHelper;
import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The engine's calls that the device answers: accounts, pages, mail, offer walls, restart, crash dump, info. */
public class DeviceCallsTest extends ServiceCase {

	private Intent opened() {
		// Each call consumes one started intent, so tests call it once per command that opens
		// something.
		return shadowOf(device.app).getNextStartedActivity();
	}

	@Test
	public void getAllGoogleAccountGivesTheEngineTheDevicesGoogleAccounts() throws Exception {
		launch();
		device.command("account ana@galaxy.example");
		device.command("account ben@galaxy.example");
		device.command("getAllGoogleAccount");
		// ShadowInvokeHelper.last gives the latest recorded engine call of that name, formatted
		// with its arguments.
		assertEquals("engine <- invokeSetAllGoogleAccount([ana@galaxy.example, ben@galaxy.example])", ShadowInvokeHelper.last("invokeSetAllGoogleAccount"));
	}

	@Test
	public void loadUrlOpensTheBrowserOrAPageDialogAndBundleUrlsCarryTheSessionKey() throws Exception {
		launch();
		String iggId = guestLogin();
		device.command("LoadURL 0 https://www.galaxy.example/news");
		Intent view = opened();
		assertEquals(Intent.ACTION_VIEW + " https://www.galaxy.example/news", view.getAction() + " " + view.getDataString());

		String key = IGGAccountSession.currentSession.getAccesskey();
		// The session key maps back to the guest's id, and the forum URL carries that same key as
		// signed_key.
		assertEquals(iggId, StandIn.iggidOfKey(key));
		String forum = IGGURLBundle.sharedInstance().forumURL();
		assertEquals("https://goto.gamevendor.example/game/forum/" + GalaxyOnline2.GAME_ID + "?signed_key=" + key, forum);
		// Mode 2 loads the URL in a web view inside a dialog, where mode 0 started the browser
		// with a view intent.
		device.command("LoadURL 2 " + forum);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(forum, shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadedUrl());
	}

	@Test
	public void sendEmailAndTheOfferWallsOpenOutsideTheGameForThePlayer() throws Exception {
		launch();
		String iggId = guestLogin();
		device.command("sendEmail \"My fleet vanished\"");
		Intent mail = opened();
		assertEquals(Intent.ACTION_SENDTO + " mailto:support@galaxy.example My fleet vanished",
				mail.getAction() + " " + mail.getDataString() + " " + mail.getStringExtra(Intent.EXTRA_TEXT));
		device.command("showOffers");
		// Both offer walls receive the player's IGG id as user_id; the second also passes the
		// command's scenario argument.
		assertEquals("https://offers.tapjoy.example/offers?app_id=" + GalaxyOnline2.TAPJOY_APP_ID + "&user_id=" + iggId, opened().getDataString());
		device.command("showMetapsOffers PAY7");
		assertEquals("https://offerwall.metaps.example/offerwall?app_id=" + GalaxyOnline2.METAPS_APP_ID + "&user_id=" + iggId + "&scenario=PAY7",
				opened().getDataString());
	}

	@Test
	public void patchAndRestartAppStartsTheGameAgainAndEndsTheProcess() throws Exception {
		GalaxyOnline2 game = launch();
		device.command("patchAndRestartApp");
		assertTrue(game.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		device.settle();
		// The relaunch goes through the opening-video activity again, so three starts are recorded
		// and a new game activity replaces the finished one.
		assertEquals(Arrays.asList("GalaxyOnline2", "VedioActivity", "GalaxyOnline2"), device.started);
		assertTrue(device.activity(GalaxyOnline2.class) != game);
	}

	@Test
	public void nativeCrashedDumpsTheRecentLogIntoTheErrorLog() throws Exception {
		launch();
		File log = new File("target/logcat.txt");
		File dump = new File(InvokeHelper.PATH_ERROR_LOG);
		// Walks up to the nearest directory that already exists, so cleanup removes only what the
		// dump created.
		File existing = dump.getParentFile();
		while (!existing.exists()) {
			existing = existing.getParentFile();
		}
		// Robolectric's log output goes to a file while the crash is raised; the dump is then
		// expected to hold just the crash line.
		ShadowLog.stream = new PrintStream(new FileOutputStream(log), true);
		try {
			InvokeHelper.nativeCrashed();
			assertEquals("E/zq: onNativeCrashed\n", new String(Files.readAllBytes(dump.toPath()), "UTF-8"));
		} finally {
			// Reset in finally so later tests get default logging even when the assertion fails.
			ShadowLog.stream = null;
			log.delete();
			// Deletes the dump and each directory made for it, stopping at the one that existed
			// before.
			for (File f = dump; !f.equals(existing); f = f.getParentFile()) {
				f.delete();
			}
		}
	}

	@Test
	@Config(qualifiers = "de")
	public void infoCallsAnswerFromTheAppAndTheDevice() throws Exception {
		launch();
		// With the de qualifier the language answer is 2; the rest are the app's own answers for
		// game id, version, debug flags, package, write path and remaining space.
		assertEquals(Arrays.asList((Object) 1041019902L, "1.0.0", false, 0, false, 2, "com.syvitia.android.galaxyonline3_beta", "sdcard/data/", 256),
				Arrays.asList((Object) InvokeHelper.getGameID(), InvokeHelper.getAppVersion(), InvokeHelper.getAppDebugable(), InvokeHelper.getDebugType(),
						InvokeHelper.isIgnoreMaintain(), InvokeHelper.getLanguage(), InvokeHelper.getPackageName(), InvokeHelper.getExternalWritePath(),
						InvokeHelper.GetRemainSpace()));
	}

	@Test
	public void theOpeningPlaysFullScreenAndEndsWithTheClip() throws Exception {
		VedioActivity opening = Robolectric.buildActivity(VedioActivity.class).setup().get();
		assertTrue(opening.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue(shadowOf(opening.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
		ShadowVideoView video = shadowOf((VideoView) ((ViewGroup) opening.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals("android.resource://com.syvitia.android.galaxyonline3_beta/" + R.raw.opening, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// Firing the completion listener by hand shows the activity finishes when the clip ends.
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(opening.isFinishing());
	}
}
