package com.syvitia.sdk.log;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.log.listener.LoggerListener;
import com.syvitia.sdk.service.IGGService;
import com.syvitia.util.DeviceUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向數據服務器發送廣告及登入日誌 <br>
 * Sends ad and login logs to the collect server of the selected IDC.
 */
public class IGGLogger {
	/**
	 * Fixed at construction. It picks the collect server for both log calls.
	 */
	private IGGSDKConstant.IGGIDC idc;

	public IGGLogger(IGGSDKConstant.IGGIDC idc) {
		this.idc = idc;
	}

	/**
	 * 發送廣告日誌 <br>
	 * Sends an ad log for the current user.
	 * 
	 * @param channel
	 *            廣告渠道 <br>
	 *            Ad channel.
	 * @param adId
	 *            廣告 ID <br>
	 *            Ad id.
	 * @param listener
	 *            請求完成時回調 <br>
	 *            Called when the request has finished.
	 */
	public void adLog(String channel, String adId, final LoggerListener listener) {

		// param
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("g_id", IGGSDK.sharedInstance().getGameId());
		map.put("userid", IGGAccountSession.currentSession.getIGGId());
		map.put("channel", channel);
		map.put("ADId", adId);

		// http
		IGGService service = new IGGService();
		// Sent as GET. IGGLoggerHelper picks the URL from idc and the SDK family.
		service.getRequest(IGGLoggerHelper.ADXLogAPI(idc), map,
				new IGGService.GeneralRequestListener() {

					@Override
					public void onGeneralRequestFinished(IGGError error, Integer statusCode,
							String resultString) {
						if (error.isOccurred()) {
							listener.onFinished(error);
						} else {

							try {

								JSONObject jsonObj = new JSONObject(resultString);
								// error_no 0 is success. Any other value becomes a business error
								// carrying the server's msg. If msg is missing, getString throws
								// and the result is a remote error instead.
								if (jsonObj.getInt("error_no") == 0) {
									listener.onFinished(IGGError.NoneError());
								} else {
									listener.onFinished(IGGError.businessError(new Exception(
											jsonObj.getString("msg"))));
								}

							} catch (JSONException e) {
								e.printStackTrace();
								// A body that is not JSON, or lacks error_no, is reported as a
								// remote error, not a business one.
								listener.onFinished(IGGError.remoteError(e));
							}

						}
					}
				});
	}

	/**
	 * 發送登入日誌 <br>
	 * Sends a login log for the current user, including the device MAC address.
	 * 
	 * @param adStr
	 *            廣告參數 <br>
	 *            Ad string.
	 * @param from
	 *            來源 <br>
	 *            Source of the login.
	 * @param listener
	 *            請求完成時回調 <br>
	 *            Called when the request has finished.
	 */
	public void loginLog(String adStr, String from, final LoggerListener listener) {

		// MAC
		String mac = DeviceUtil.getLocalMacAddress(IGGSDK.sharedInstance().getApplication());

		// param
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("g_id", IGGSDK.sharedInstance().getGameId());
		map.put("userid", IGGAccountSession.currentSession.getIGGId());
		map.put("ad_str", adStr);
		map.put("from", from);
		// The MAC is sent exactly as DeviceUtil returns it.
		map.put("mac", mac);

		// http
		IGGService service = new IGGService();
		service.getRequest(IGGLoggerHelper.loginLogAPI(idc), map, new IGGService.GeneralRequestListener() {

			@Override
			public void onGeneralRequestFinished(IGGError error, Integer statusCode,
					String resultString) {
				if (error.isOccurred()) {
					listener.onFinished(error);
				} else {

					try {

						JSONObject jsonObj = new JSONObject(resultString);
						// Same response handling as adLog: 0 is success, otherwise a business
						// error, and a parse failure gives a remote error.
						if (jsonObj.getInt("error_no") == 0) {
							listener.onFinished(IGGError.NoneError());
						} else {
							listener.onFinished(IGGError.businessError(new Exception(
									jsonObj.getString("msg"))));
						}

					} catch (JSONException e) {
						e.printStackTrace();
						listener.onFinished(IGGError.remoteError(e));
					}

				}
			}
		});
	}

}
