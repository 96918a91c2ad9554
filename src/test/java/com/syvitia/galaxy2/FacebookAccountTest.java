/*
 * Checks Facebook login, switch and guest binding as the engine sees them. Sign-in takes its user
 * from the file named by the facebook.data property: with it cleared the default user signs in,
 * otherFacebookUser writes a second user into a temporary file, and the After method clears the
 * property again. after returns the engine callback's arguments, the IGG id, key and name on
 * success and the error code on failure.
 */
package com.syvitia.galaxy2;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class FacebookAccountTest extends AccountCase {

	@After
	public void firstFacebookUser() {
		System.clearProperty("facebook.data");
	}

	/** From now on Facebook signs in as another user. */
	void otherFacebookUser() throws Exception {
		File data = File.createTempFile("facebook", ".json");
		// The file goes only when the JVM exits; the property keeps pointing at it until cleared.
		data.deleteOnExit();
		FileWriter out = new FileWriter(data);
		out.write("{\"me\": {\"id\": \"100009001\", \"name\": \"Bo Switch\"}, \"friends\": []}");
		out.close();
		System.setProperty("facebook.data", data.getPath());
	}

	@Test
	public void loginAndSwitchReachTheEngineWithIggIdAndName() throws Exception {
		launch();
		String[] ana = after("RequestFacebookLogin", "invokeFacebookLoginSuccess");
		assertEquals("Ana Pilot", ana[2]);
		assertEquals(ana[0], StandIn.iggidOfKey(ana[1]));
		assertEquals("100004821", StandIn.account(ana[0]).get("facebook"));
		assertTrue(InvokeHelper.getHasBind());
		assertEquals("Ana Pilot", InvokeHelper.getAccountName());
		assertEquals(4, InvokeHelper.getAccountType());

		otherFacebookUser();
		String[] bo = after("RequestSwitchFacebookAccount", "invokeFacebookLoginSuccess");
		assertEquals("Bo Switch", bo[2]);
		assertNotEquals(ana[0], bo[0]);
		assertEquals("Bo Switch", InvokeHelper.getAccountName());

		firstFacebookUser();
		device.command("setChangeFaceBookAccount 1");
		assertEquals(ana[0], after("RequestFacebookLogin", "invokeFacebookLoginSuccess")[0]);

		otherFacebookUser();
		// The stored token keeps the first user although the data file changed; only
		// ClearFacebookToken makes the next login read the new user.
		assertEquals("the flag was reset", ana[0], after("RequestFacebookLogin", "invokeFacebookLoginSuccess")[0]);
		device.command("ClearFacebookToken");
		assertEquals(bo[0], after("RequestFacebookLogin", "invokeFacebookLoginSuccess")[0]);

		StandIn.refuse("cgi.game.example", 1);
		// One refused request gives -2; a data file that does not exist makes sign-in itself fail
		// with -1.
		assertEquals("-2", after("RequestSwitchFacebookAccount", "invokeFacebookLoginFailed")[0]);
		System.setProperty("facebook.data", "no-such-file.json");
		assertEquals("sign-in failed", "-1", after("RequestSwitchFacebookAccount", "invokeFacebookLoginFailed")[0]);
	}

	@Test
	public void bindsAGuestUnlessTheServerRefuses() throws Exception {
		launch();
		after("RequestFacebookLogin", "invokeFacebookLoginSuccess");
		String guest = after("RequestSwitchGuestAccount", "invokeGuestLoginSuccess")[0];
		// The signed-in Facebook user already has its own account, so binding the guest to it is
		// refused with -4.
		assertEquals("-4", after("RequestBindFacebookAccount " + guest + " x", "invokeBindFacebookError")[0]);
		assertFalse(InvokeHelper.getHasBind());

		otherFacebookUser();
		device.command("ClearFacebookToken");
		StandIn.down(CGI, 2);
		// With the host down the first attempt reports -3; the next one binds the guest to the
		// second user's id.
		assertEquals("-3", after("RequestBindFacebookAccount " + guest + " x", "invokeBindFacebookError")[0]);
		after("RequestBindFacebookAccount " + guest + " x", "invokeBindFacebookSuccess");
		assertTrue(InvokeHelper.getHasBind());
		assertEquals("100009001", StandIn.account(guest).get("facebook"));
	}
}
