/*
 * Checks the friend list and the app requests the game sends through the Facebook SDK, reading
 * requests back with the same SDK's apprequests call. request(n) picks the nth request from the
 * end of that list, so request(1) is the latest, and joins its recipients, message and data.
 */
package com.syvitia.galaxy2;

import com.facebook.android.Facebook;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.Device;
import standin.ShadowInvokeHelper;

import static org.junit.Assert.assertEquals;

public class FacebookFriendsTest extends GameCase {

	private static JSONArray requests() throws Exception {
		return new JSONObject(new Facebook(GalaxyOnline2.FACEBOOK_APP_ID).request("apprequests")).getJSONArray("data");
	}

	/** Recipients, message and data of the request that many places from the end. */
	private static String request(int fromEnd) throws Exception {
		JSONArray all = requests();
		JSONObject r = all.getJSONObject(all.length() - fromEnd);
		return r.getJSONArray("to") + " " + r.getString("message") + " " + r.optString("data");
	}

	@Test
	public void friendsWhoPlayAreAddedAndTheOthersListedApart() throws Exception {
		launch();
		int mark = Device.mark();
		device.command("getFaceBookFriends 0");
		device.await("invokeSetFaceBookFriendsNotInGame", mark);
		// Friends who play arrive as one invokeAddFriend each, then invokeAddFriendEnd, and the
		// rest in one call of parallel id and name arrays; every call after the mark is compared.
		assertEquals(Arrays.asList("engine <- invokeAddFriend(100005132, Ben Orbit, https://graph.facebook.example/100005132/picture)",
				"engine <- invokeAddFriend(100006207, Chloe Nebula, https://graph.facebook.example/100006207/picture)",
				"engine <- invokeAddFriendEnd()",
				"engine <- invokeSetFaceBookFriendsNotInGame([100007390, 100008455], [Dmitri Comet, Elena Quasar])"),
				ShadowInvokeHelper.calls.subList(mark, ShadowInvokeHelper.calls.size()));
	}

	@Test
	public void requestsGoToTheChosenFriendsAndOneIsDeletedByItsId() throws Exception {
		launch();
		device.command("inviteFBFriend \"Join my fleet\"");
		device.command("SendRequest 100005132 gift7");
		device.command("StartSendRequestFilter 42");
		// The invite has no data, so its line ends in a space; the other two requests carry the
		// game's name as message.
		assertEquals("[\"100007390\",\"100008455\"] Join my fleet ", request(3));
		assertEquals("[\"100005132\"] Galaxy Online 3 gift7", request(2));
		assertEquals("[\"100005132\",\"100006207\"] Galaxy Online 3 42", request(1));

		int count = requests().length();
		// Deleting the latest request by its id shortens the list by one and leaves the gift
		// request last.
		device.command("EndSendRequestFilter " + requests().getJSONObject(count - 1).getString("id"));
		assertEquals(count - 1, requests().length());
		assertEquals("[\"100005132\"] Galaxy Online 3 gift7", request(1));
	}
}
