/*
 * Holds the user, server and character ids and serialises them as the JSON payload that
 * IGGPayment.pay hands to launchPurchaseFlow.
 */
package com.syvitia.sdk.payment;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class IGGPaymentPayload {

	public static final String TAG = "IGGPaymentPayload";
	
	private String characterId;
	private String iggId;
	private String serverId;
	
	public String getCharacterId() {
		return characterId;
	}
	
	public String getIggId() {
		return iggId;
	}

	public String getServerId() {
		return serverId;
	}
	
	public String serialize() {
		String rStr = null;
		
		// An empty serverId returns null. A null serverId makes this line throw
		// NullPointerException.
		if (serverId.equals("")) {
			Log.e(TAG, "serverId should not be empty");
			return rStr;
		}
		
		JSONObject jsonObj = new JSONObject();
		try {
			// For example, ids "12", "3" and "abc" give u_id, server_id and cha_id with those
			// values. org.json's put with a null value removes the key, so a null characterId is
			// left out.
			jsonObj.put("u_id", iggId);
			jsonObj.put("server_id", serverId);
			jsonObj.put("cha_id", characterId);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "failed to serialize:");
			Log.e(TAG, "IGGId: " + iggId);
			Log.e(TAG, "serverId: " + serverId);
			Log.e(TAG, "characterId: " + characterId);
			
			return rStr;
		}
		
		rStr = jsonObj.toString();
		
		return rStr;
	}

	/** (Required, it needs set)
	 * 須由各遊戲方自訂提供特徵值，供日後追蹤上報發生問題的使用者所使用 */
	public void setCharacterId(String characterId) {
		this.characterId = characterId;
	}

	/** (Required, it needs set)
	 * 由遊戲主行程傳出，代表發生交易的使用者 (玩家)Id*/
	public void setIggId(String iggId) {
		this.iggId = iggId;
	}

	/** (Required, it needs set)
	 * 遊戲分區/伺服器Id，供調查此交易產生於哪一個區，才好做查詢 */
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
}
