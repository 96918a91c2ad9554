/*
 * Tests registration, login and binding of IGG accounts by name and password. Each helper gives an
 * IGGAccountLogin, IGGAccountBind or IGGLoginService call a listener that fills a small array, and
 * returns that array once until sees its last slot filled, so the slot written last decides when
 * waiting ends. Results come back as string codes such as 0, B101 or 100002, checked with the
 * server's stored account.
 */
package com.syvitia.galaxy2;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.account.IGGAccountBind;
import com.syvitia.sdk.account.IGGAccountLogin;
import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.service.IGGLoginService;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.StandIn;

import static org.junit.Assert.assertEquals;

public class IGGAccountTest extends AccountCase {

	List<Object> register(String name, String pass, boolean login) throws Exception {
		final Object[] got = new Object[2];
		// The email is built from the name; login true also makes the new account the current
		// session.
		new IGGAccountLogin().registerIGGAccount(name, pass, name + "@mail.example", login, new IGGAccountLogin.IGGRegisterListener() {
			public void onRegisterFinished(String iggid, String errorCode, String errorMsg) {
				got[0] = iggid;
				// errorCode fills the last slot, so until returns as soon as it is set, with iggid
				// already written.
				got[1] = errorCode;
			}
		});
		return until(got);
	}

	List<Object> login(String name, String pass) throws Exception {
		final Object[] got = new Object[2];
		new IGGAccountLogin().loginWithIGGAccount(name, pass, new IGGAccountLogin.IGGLoginListener() {
			public void onLoginFinished(IGGAccountSession session, String errorCode, String errorMsg) {
				// A failed login gives no session, so slot 0 stays null, as in [null, B101].
				got[0] = session == null ? null : session.getIGGId();
				got[1] = errorCode;
			}
		});
		return until(got);
	}

	List<Object> bind(String name, String pass, boolean existing) throws Exception {
		final Object[] got = new Object[2];
		IGGAccountBind.IGGBindListener listener = new IGGAccountBind.IGGBindListener() {
			public void onBindFinished(boolean success, String errCode, String errMessage) {
				got[0] = errCode;
				// success goes last because until waits on slot 1; a successful bind leaves
				// errCode null.
				got[1] = success;
			}
		};
		if (existing) {
			new IGGAccountBind().bindToExistingAccount(name, pass, listener);
		} else {
			new IGGAccountBind().bindToNewAccount(name, pass, name + "@mail.example", listener);
		}
		return until(got);
	}

	Object bindState(String id) throws Exception {
		final Object[] got = new Object[1];
		new IGGLoginService().getBindState(id, new IGGLoginService.BindStateListener() {
			public void onBindStateFinished(IGGError result, boolean hasBinded) {
				// True only when the query had no error and the id is bound; false also fills the
				// slot and ends the wait.
				got[0] = result.isNone() && hasBinded;
			}
		});
		return until(got).get(0);
	}

	@Test
	public void registersAndLogsInWithItsErrorCodes() throws Exception {
		launch();
		String guest = after("RequestGuestLogin", "invokeGuestLoginSuccess")[0];
		String ace = (String) register("ace", "pw1", false).get(0);
		assertEquals("ace", StandIn.account(ace).get("name"));
		assertEquals("registering alone keeps the session", guest, IGGAccountSession.currentSession.getIGGId());
		// Registering a taken name gives id 0 and B101.
		assertEquals(Arrays.asList("0", "B101"), register("ace", "pw9", true));

		String bee = (String) register("bee", "pw2", true).get(0);
		assertEquals(bee, StandIn.iggidOfKey(IGGAccountSession.currentSession.getAccesskey()));
		assertEquals(3, InvokeHelper.getAccountType());

		// A wrong password gives B101 and no id.
		assertEquals(Arrays.asList(null, "B101"), login("ace", "wrong"));
		assertEquals(Arrays.asList(ace, "0"), login("ace", "pw1"));
		assertEquals(ace, StandIn.iggidOfKey(IGGAccountSession.currentSession.getAccesskey()));
		assertEquals(3, InvokeHelper.getAccountType());
		assertEquals(true, InvokeHelper.getHasBind());
		assertEquals("", InvokeHelper.getAccountName());
	}

	@Test
	public void bindsAGuestToAnExistingOrANewAccount() throws Exception {
		launch();
		after("RequestGuestLogin", "invokeGuestLoginSuccess");
		String ace = (String) register("ace", "pw1", false).get(0);
		String regId = IGGSDK.sharedInstance().getDeviceRegisterId();
		assertEquals(false, bindState(regId));
		// A wrong password gives B102, the right one binds the device guest and records its
		// register id as the account's guest, and binding again gives B201.
		assertEquals(Arrays.asList("B102", false), bind("ace", "wrong", true));
		assertEquals(Arrays.asList(null, true), bind("ace", "pw1", true));
		assertEquals(true, bindState(regId));
		assertEquals(regId, StandIn.account(ace).get("guest"));
		assertEquals(Arrays.asList("B201", false), bind("ace", "pw1", true));

		String guest = after("RequestSwitchGuestAccount", "invokeGuestLoginSuccess")[0];
		// For a fresh guest, a new account under a taken name fails with 100002, while an unused
		// name is created and bound.
		assertEquals(Arrays.asList("100002", false), bind("ace", "pw2", false));
		assertEquals(Arrays.asList(null, true), bind("cid", "pw3", false));
		assertEquals("cid", StandIn.account(guest).get("name"));
		assertEquals(true, bindState(StandIn.account(guest).get("guest")));
	}
}
