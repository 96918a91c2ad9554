/*
 * Wraps the account back end's endpoints for checking bind state, guest login, access-key login,
 * third-party binding and token login. Each method builds a URL with IGGURLHelper and adds query
 * or form parameters, with the game id taken from IGGSDK. It sends the request through the
 * inherited IGGService helpers and turns the JSON reply into a boolean or a String-keyed map for
 * the listener. Guest and token logins sign the request with a lowercase MD5 hex of the guest id,
 * the SDK secret key and m_key; token login also appends the game id. Request failures pass the
 * request's IGGError on, and a missing reply field becomes a business error wrapping the
 * JSONException.
 */
package com.syvitia.sdk.service;

import android.util.Log;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGURLHelper;
import com.syvitia.sdk.bean.IGGLoginInfo;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.util.MD5;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类用户处理登录相关操作
 * <ol>
 * <li>向SDK后台注册</li>
 * <li>向SDK后台创建access key</li>
 * <li>向SDK后台确认access key</li>
 * </ol>
 * 
 * @see IGGService 系统service的基类，包含了http请求
 * 
 * 
 */
public class IGGLoginService extends IGGService {

	/**
	 * 向SDK后台注册结果状态监听
	 * 
	 */
	public interface LoginOperationListener {
		public void onLoginOperationFinished(IGGError result,
				Map<String, Object> results);
	}

	public interface BindStateListener {
		public void onBindStateFinished(IGGError result, boolean hasBinded);
	}

	protected static String TAG = "IGGLoginService";

	/**
	 * Sent as the "version" query parameter by keyLogin.
	 */
	public static String ACCESS_KEY_VERSION = "1.1";

	public IGGLoginService() {

	}

	/**
	 * 调用SDK后台查询account是否已经绑定，运行在线程中
	 * 
	 * @param m_obj_key
	 *            [游客/第三方唯一ID or 设备号]
	 * @param listener
	 *            运行结果监听者
	 */
	public void getBindState(String m_obj_key, final BindStateListener listener) {
		// Values are appended to the query string without URL encoding, so m_obj_key is sent
		// exactly as given.
		String uri = IGGURLHelper.getCGIURL("/iggaccount/CheckHasBind");
		uri += "?m_id=" + m_obj_key;
		uri += "&m_game_id=" + IGGSDK.sharedInstance().getGameId();
		super.CGIRequest(uri, null, new CGIRequestListener() {
			@Override
			public void onCGIRequestFinished(IGGError result, JSONObject json,
					String rawResult) {
				if (result.isOccurred()) {
					Log.w(TAG, "getBindState request failed: " + rawResult);
					listener.onBindStateFinished(result, false);
				} else {
					try {
						// Only the string "1" counts as bound; "0", "true" or any other value
						// gives false. org.json's getString also turns a numeric 1 into "1".
						boolean hasBinded = (json.getString("return")
								.equals("1"));
						listener.onBindStateFinished(result, hasBinded);
					} catch (JSONException e) {
						Log.w(TAG, "guestLogin JSONException: "
								+ e.getMessage());
						// A reply without "return" is reported as a business error, with hasBinded
						// false.
						listener.onBindStateFinished(IGGError.businessError(e), false);
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 调用SDK后台，生成sig，并登录换取token、login
	 * 
	 * @param loginInfo
	 *            登录字段信息
	 * @param loginListener
	 *            后台操作结果监听
	 */
	public void guestLogin(IGGLoginInfo loginInfo,
			final LoginOperationListener loginListener) {

		int keep_time = loginInfo.getKeep_time();
		String m_guest = loginInfo.getM_guest();
		String m_key = loginInfo.getM_key();
		String m_device_type = loginInfo.getM_device_type();

		// The signature is MD5(m_guest + secret key + m_key). Lowercasing with Locale.US keeps the
		// hex digits unchanged whatever the device locale.
		String sig = new MD5().getMD5ofStr(
				m_guest + IGGSDK.sharedInstance().getSecretKey() + m_key)
				.toLowerCase(Locale.US);

		String uri = IGGURLHelper.getCGIURL("/public/guest_user_login_igg");
		// keep_time is written as its decimal int, and none of these values are URL encoded.
		uri += "?m_guest=" + m_guest + "&m_key=" + m_key + "&m_data=" + sig
				+ "&m_device_type=" + m_device_type + "&keep_time=" + keep_time
				+ "&m_game_id=" + IGGSDK.sharedInstance().getGameId();
		super.CGIRequest(uri, null, new CGIRequestListener() {
			@Override
			public void onCGIRequestFinished(IGGError result, JSONObject json,
					String rawResult) {
				if (result.isOccurred()) {
					Log.w(TAG, "guestLogin request failed: " + rawResult);
					loginListener.onLoginOperationFinished(result, null);
					return;
				}
				// Keys are "IggId", "login", "AccessKey", "platformUid" and "hasbind", and every
				// value is stored as a String because getString is used throughout.
				Map<String, Object> loginResult = new HashMap<String, Object>();
				try {
					loginResult.put("IggId", json.getString("iggid"));
					loginResult.put("login", json.getString("login"));
					loginResult.put("AccessKey", json.getString("access_key"));
					loginResult.put("platformUid",
							json.getString("platformUid"));
					loginResult.put("hasbind", json.getString("hasbind"));
				} catch (JSONException e) {
					// One missing field aborts the whole map, so the listener never receives a
					// partial result.
					Log.w(TAG, "guestLogin JSONException: " + e.getMessage());
					loginListener.onLoginOperationFinished(IGGError.businessError(e), null);
					e.printStackTrace();
					return;
				}

				loginListener.onLoginOperationFinished(result, loginResult);
			}
		});

	}

	/**
	 * 调用SDK后台，连接成功通过access key获取IGG id
	 * 
	 * @param key
	 *            salt对access key的加密字符串
	 * @param loginListener
	 *            后台操作结果监听
	 */
	public void keyLogin(String key,
			final LoginOperationListener loginListener) {
		String uri = IGGURLHelper.getCGIURL("/public/get_iggid_by_key");
		uri += "?signed_key=" + key + "&version=" + ACCESS_KEY_VERSION;
		// Unlike the other calls in this class, this one goes through the flat-struct variant of
		// the request helper.
		super.CGIRequestForFlatStruct(uri, null, new CGIRequestListener() {
			@Override
			public void onCGIRequestFinished(IGGError result, JSONObject json,
					String rawResult) {
				if (result.isOccurred()) {
					Log.w(TAG, "keyLogin request failed: " + rawResult);
					loginListener.onLoginOperationFinished(result, null);
					return;
				}
				// This map uses "login_type" and "keep_time" where guestLogin uses "login", so
				// callers read different keys depending on which login ran. keep_time stays a
				// String here.
				Map<String, Object> loginResult = new HashMap<String, Object>();
				try {
					String iggid = json.getString("iggid");
					Log.e(TAG, "iggid:" + iggid);
					String login_type = json.getString("login_type");
					String platformUid = json.getString("platformUid");
					
					String keepTime = json.getString("keep_time");
					Log.e(TAG, "keep_time:" + keepTime);
					
					
					loginResult.put("IggId", iggid);
					loginResult.put("login_type", login_type);
					loginResult.put("platformUid", platformUid);
					loginResult.put("keep_time", keepTime);
					loginResult.put("AccessKey", json.getString("access_key"));
					loginResult.put("hasbind", json.getString("hasbind"));
					
					// Reached only after all six fields were read; any missing field skips it and
					// goes to the catch instead.
					loginListener.onLoginOperationFinished(result, loginResult);
				} catch (JSONException e) {
					Log.w(TAG, "keyLogin JSONException: " + e.getMessage());
					loginListener.onLoginOperationFinished(IGGError.businessError(e), null);
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * 关联IGG ID和第三方帐号
	 * 
	 * @param key
	 *            IGG ID
	 * @param type
	 *            第三方帐号类型
	 * @param thirdPartyKeyWithPrefix
	 *            第三方帐号类型前缀+第三方返回的唯一值
	 */
	public void thirdAccountBind(String key, String type,
			String thirdPartyKeyWithPrefix,
			final LoginOperationListener listener) {
		String url = IGGURLHelper.getCGIURL("/public/GuestBind3rdByKey");
		// Sent as a parameter map rather than being appended to the URL as a query string.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("access_key", key);
		parameters.put("s_type", type);
		parameters.put("3rd_access_key", thirdPartyKeyWithPrefix);
		parameters.put("m_game_id", IGGSDK.sharedInstance().getGameId());
		super.CGIRequest(url, parameters, new CGIRequestListener() {

			@Override
			public void onCGIRequestFinished(IGGError result, JSONObject json,
					String rawResult) {
				try {
					Map<String, Object> bindingResult = new HashMap<String, Object>();
					Log.w(TAG, "thirdAccountBind request : " + rawResult);
					// The bind outcome travels in the map. "success" holds the server's "return"
					// value on success and "0" otherwise. "errCode" is "0" on success, the body's
					// "errCode" on failure, or "-1" when there is no body.
					if (result.isNone()) {
						String success = json.getString("return");
						bindingResult.put("success", success);
						bindingResult.put("errCode", "0");
					} else {
						String success = "0";
						bindingResult.put("success", success);
						if (rawResult != null) {
							// If a failed reply body is not JSON or lacks "errCode", the
							// JSONException goes to the catch, and the listener gets a business
							// error with a null map.
							String errCode = new JSONObject(rawResult)
									.getString("errCode");
							bindingResult.put("errCode", errCode);
						} else {
							bindingResult.put("errCode", "-1");
						}
					}
					// NoneError is passed on every path that reaches here, so callers must read
					// "success" in the map to learn whether the bind worked.
					listener.onLoginOperationFinished(IGGError.NoneError(),
							bindingResult);

				} catch (JSONException e) {
					e.printStackTrace();
					listener.onLoginOperationFinished(
							IGGError.businessError(e), null);
				}
			}
		});

	}

	/**
	 * 调用SDK后台，连接成功通过第三方帐号获取 login(token) access key获取IGG id
	 * 
	 * @param loginInfo
	 *            包含第三方帐号在内的登录字段信息
	 * @param listener
	 *            后台操作结果监听
	 * @throws Exception
	 */

	public void thirdAccountLogin(IGGLoginInfo loginInfo,
			final LoginOperationListener listener) throws Exception {

		String google_plus_token = loginInfo.getGoogle_plus_token();
		// The guest id comes from the SDK's device registration id, not from loginInfo's m_guest
		// field as in guestLogin.
		String m_guest = IGGSDK.sharedInstance().getDeviceRegisterId();
		String m_key = loginInfo.getM_key();
		String m_device_type = loginInfo.getM_device_type();
		String m_game_id = IGGSDK.sharedInstance().getGameId();
		int keep_time = loginInfo.getKeep_time();
		// The signature is computed before validation and includes the game id, as MD5(m_guest +
		// secret key + m_key + m_game_id), lowercased with Locale.US.
		String sig = new MD5().getMD5ofStr(
				m_guest + IGGSDK.sharedInstance().getSecretKey() + m_key
						+ m_game_id).toLowerCase(Locale.US);

		// params
		if (google_plus_token == null || google_plus_token.equals("")) {
			throw new Exception("100005#Error parameter:m_google_plus_token");// GOOGLEPLUS Token is needed!
		}

		if (m_guest == null || m_guest.equals("")) {
			throw new Exception("100007#Error parameter:m_guest");// Guest id is needed!
		}

		if (m_game_id == null || m_game_id.equals("")) {
			throw new Exception("100006#Error parameter:m_game_id.");
		}

		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("m_google_plus_token", google_plus_token);
		parameters.put("m_guest", m_guest);
		parameters.put("m_key", m_key);
		parameters.put("m_data", sig);
		parameters.put("m_device_type", m_device_type);
		parameters.put("m_game_id", m_game_id);
		parameters.put("keep_time", String.valueOf(keep_time));

		String url = IGGURLHelper.getCGIURL("/public/google_plus_login_igg");
		CGIRequest(url, parameters, new CGIRequestListener() {

			@Override
			public void onCGIRequestFinished(IGGError result, JSONObject json,
					String rawResult) {
				if (result.isOccurred()) {
					Log.w(TAG, "rdAccountLogin request failed: " + rawResult);
					listener.onLoginOperationFinished(result, null);
					return;
				}
				// The keys match guestLogin's five ("IggId", "login", "AccessKey", "platformUid",
				// "hasbind"), so both logins can be read the same way.
				Map<String, Object> loginResult = new HashMap<String, Object>();
				try {
					loginResult.put("IggId", json.getString("iggid"));
					loginResult.put("login", json.getString("login"));
					loginResult.put("AccessKey", json.getString("access_key"));
					loginResult.put("platformUid",
							json.getString("platformUid"));
					loginResult.put("hasbind", json.getString("hasbind"));

					listener.onLoginOperationFinished(result, loginResult);
				} catch (JSONException e) {
					Log.w(TAG,
							"rdAccountLogin JSONException: " + e.getMessage());
					listener.onLoginOperationFinished(IGGError.businessError(e), null);
					e.printStackTrace();
				}

			}
		});
	}
}
