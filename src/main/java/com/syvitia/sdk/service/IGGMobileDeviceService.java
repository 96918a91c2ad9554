/*
 * Wraps the push-messaging endpoints that IGGURLHelper.getDeviceRegisterAPI resolves: registering,
 * updating and unregistering a device token, loading message types, marking a message's state and
 * updating the user record. Each method builds a parameter map or query string from its arguments
 * and shared SDK state. That state is the game id from IGGSDK.sharedInstance() and, for some
 * methods, the IGG id from IGGAccountSession.currentSession. The methods hand the request to the
 * inherited postRequest or getRequest, and an anonymous GeneralRequestListener turns the answer
 * into a call on the matching nested listener. registerDevice and updateUser read the current
 * session, so a session must exist before either is called.
 */
package com.syvitia.sdk.service;

import android.util.Log;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGURLHelper;
import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.sdk.bean.IGGMobileDeviceInfo;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.util.DeviceUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IGGMobileDeviceService extends IGGService {

    protected static final String TAG = "IGGMobileDeviceService";
    
    /**
     * Message state codes kept as strings. markMessage sends whatever state it is given,
     * unchanged, as q_status.
     */
    public final static String MESSAGE_STATE_OFFLINE_ARRIVAL = "2";
    public final static String MESSAGE_STATE_OFFLINE_READ = "4";
    public final static String MESSAGE_STATE_ONLINE_ARRIVAL = "5";

    /**
     * Posts a new push token for the current game together with time zone, country, language, IMEI
     * and Wi-Fi MAC address, all read through DeviceUtil from the application context. The
     * listener receives only the request error; the response body is never read.
     */
    public void registerDevice(String pushToken, String iggid, final DeviceRegistrationListener listener)
    {
        String url = IGGURLHelper.getDeviceRegisterAPI("/api/register_device.php");
        Map<String, String> params = new HashMap<String, String>();
        // Device type code, sent as a fixed string on every registration.
        params.put("d_type", "3");
        params.put("iggid", iggid);
        Log.i(TAG, "g_id value:" + IGGSDK.sharedInstance().getGameId());
        params.put("g_id", IGGSDK.sharedInstance().getGameId().toString());
        Log.i(TAG, "d_regid value:" + pushToken);
        params.put("d_regid", pushToken);
        Log.i(TAG, "tz_timezone value:" + DeviceUtil.getTimeZoneOffset());
        params.put("tz_timezone", DeviceUtil.getTimeZoneOffset() + "");
        Log.i(TAG, "d_country value:" + DeviceUtil.getCountryCode(IGGSDK.sharedInstance().getApplication()).toUpperCase(Locale.US));
        // Upper-casing with Locale.US keeps the value independent of the device's default locale,
        // where case rules for some letters differ.
        params.put("d_country", DeviceUtil.getCountryCode(IGGSDK.sharedInstance().getApplication())
                .toUpperCase(Locale.US));
        Log.e(TAG, "d_language:" + DeviceUtil.getLanguage(IGGSDK.sharedInstance().getApplication()).toUpperCase(Locale.US));
        params.put("d_language", DeviceUtil.getLanguage(IGGSDK.sharedInstance().getApplication())
                .toUpperCase(Locale.US));
        // This check only logs. The context has already been passed to DeviceUtil above, and no
        // parameter depends on the result of the check.
        if (null == IGGSDK.sharedInstance().getApplication()) {
            Log.e(TAG, "IGGSDK.sharedInstance().getContext() value: null ");
        }
        Log.i(TAG, "nickname value:" + IGGAccountSession.currentSession.getIGGId());
        // nickname takes the session's IGG id, not the iggid argument, so the two values can
        // differ when the caller passes another id.
        params.put("nickname", IGGAccountSession.currentSession.getIGGId());

        Log.i(TAG, "getIMEI value:" + DeviceUtil.getIMEI(IGGSDK.sharedInstance().getApplication()));
        // The parameter key is literally getIMEI, unlike the d_-prefixed keys used for the other
        // device fields.
        params.put("getIMEI", DeviceUtil.getIMEI(IGGSDK.sharedInstance().getApplication()));

        Log.i(TAG, "d_wifi_address value:" + DeviceUtil.getLocalMacAddress(IGGSDK.sharedInstance().getApplication()));
        params.put("d_wifi_address", DeviceUtil.getLocalMacAddress(IGGSDK.sharedInstance().getApplication()));

        super.postRequest(url, params, new GeneralRequestListener() {

            @Override
            public void onGeneralRequestFinished(IGGError error, Integer statusCode, String responseString) {
                listener.onDeviceRegistrationFinished(error);
            }
        });
    }

    /**
     * Sends only the game id and the token to be dropped. As in registerDevice, only the request
     * error reaches the listener.
     */
    public void unregisterDevice(String pushToken, final DeviceRegistrationListener listener)
    {
        String url = IGGURLHelper.getDeviceRegisterAPI("/api/unregister_device.php");
        Map<String, String> params = new HashMap<String, String>();
        params.put("g_id", IGGSDK.sharedInstance().getGameId());
        params.put("d_regid", pushToken);
        super.postRequest(url, params, new GeneralRequestListener() {

            @Override
            public void onGeneralRequestFinished(IGGError error, Integer statusCode, String responseString) {

                listener.onDeviceRegistrationFinished(error);
            }
        });
    }

    /**
     * Uses a GET request with g_id in the query string and passes no body parameters. On success
     * the listener receives the type names as strings.
     */
    public void loadMessageTypes(final MessageTypesListener listener) {

        String url = IGGURLHelper.getDeviceRegisterAPI("/api/get_msg_type.php");

        url = String.format("%s?g_id=%s", url, IGGSDK.sharedInstance().getGameId());

        super.getRequest(url, null, new GeneralRequestListener() {

            @Override
            public void onGeneralRequestFinished(IGGError error, Integer statusCode, String responseString) {
                // A transport error is passed through as it came. A body shorter than the
                // 32-character trailer reports a business error instead, even though the request
                // itself succeeded.
                if (error.isOccurred() || responseString.length() < 32) {
                    listener.onMessageTypesLoadFinished(error.isOccurred() ? error : IGGError.businessError(null), null);
                    return;
                }
                // The response carries a 32-character trailer after the JSON body
                responseString = responseString.substring(0, responseString.length() - 32);
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    // Success needs errCode "0" and then result.return.success "1". A missing key
                    // or non-object value makes getString or getJSONObject throw JSONException,
                    // which is handled in the catch below.
                    String status = jsonObject.getString("errCode");
                    if (null != status && status.equals("0")) {

                        JSONObject returnObject = jsonObject.getJSONObject("result");
                        returnObject = returnObject.getJSONObject("return");
                        status = returnObject.getString("success");
                        if (null != status && status.equals("1")) {
                            JSONArray jsonArray = returnObject.getJSONArray("types");

                            // An empty types array counts as failure, so the listener never
                            // receives an empty array together with a non-error result.
                            if (null == jsonArray || jsonArray.length() == 0) {
                                listener.onMessageTypesLoadFinished(IGGError.businessError(null), null);
                                return;
                            }
                            String[] stringArray = new String[jsonArray.length()];
                            for (int i = 0; i < stringArray.length; i++) {
                                stringArray[i] = jsonArray.getString(i);
                            }

                            // Passes on the original request error object, which reported no
                            // error, along with the parsed names.
                            listener.onMessageTypesLoadFinished(error, stringArray);

                        } else {
                            listener.onMessageTypesLoadFinished(IGGError.businessError(null), null);
                        }

                    } else {
                        listener.onMessageTypesLoadFinished(IGGError.businessError(null), null);

                    }
                } catch (JSONException e) {
                    listener.onMessageTypesLoadFinished(IGGError.businessError(e), null);

                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Posts the message id as qid and the state as q_status. The listener gets the request error
     * plus a flag taken from the JSON answer.
     */
    public void markMessage(String messageId, String state, final messageMarkingListener listener) {

        String url = IGGURLHelper.getDeviceRegisterAPI("/api/set_msg_opened.php");

        Log.i(TAG, String.format("Mark state of message %s with %s", messageId, state));

        Map<String, String> params = new HashMap<String, String>();
        params.put("qid", messageId);
        params.put("q_status", state);
        super.postRequest(url, params, new GeneralRequestListener() {

            @Override
            public void onGeneralRequestFinished(IGGError error, Integer statusCode, String responseString) {
                try {
                    Log.i(TAG, "====================" + responseString);

                    // The body is parsed even when the request reported an error. A body that is
                    // absent or not JSON ends in the catch, which then reports failure.
                    JSONObject jsonObject = new JSONObject(responseString);

                    String status = jsonObject.getString("errCode");

                    // Both errCode "0" and success "1" are needed for true. In every other branch
                    // the request error is passed on with false.
                    if (status.equals("0")) {
                        JSONObject returnObject = jsonObject.getJSONObject("result");
                        returnObject = returnObject.getJSONObject("return");
                        status = returnObject.getString("success");

                        if (status.equals("1")) {
                            listener.onMessageMarkingFinished(error, true);
                        } else {
                            listener.onMessageMarkingFinished(error, false);
                        }
                    } else {
                        listener.onMessageMarkingFinished(error, false);
                    }

                } catch (Exception e) {
                    // A failed request or an unreadable answer reports the message as not marked.
                    e.printStackTrace();
                    // Keeps the transport error when there is one; otherwise the parse exception
                    // is wrapped as a business error.
                    listener.onMessageMarkingFinished(error.isOccurred() ? error : IGGError.businessError(e), false);
                }

            }
        });
    }


    /**
     * Updates an existing registration. The current token comes from the device info as d_regid,
     * the replacement token regid goes out as new_regid, and status is sent as d_status. Locale
     * fields are recomputed at call time, as in registerDevice.
     */
    public void updateRegisterDevice(IGGMobileDeviceInfo igMobileDeviceInfo, String regid, String status, final DeviceRegistrationListener listener) {
        String url = IGGURLHelper.getDeviceRegisterAPI("/api/set_device.php");
        Map<String, String> params = new HashMap<String, String>();
        params.put("d_regid", igMobileDeviceInfo.getD_regid());
        params.put("g_id", IGGSDK.sharedInstance().getGameId().toString());
        params.put("tz_timezone", DeviceUtil.getTimeZoneOffset() + "");
        params.put("d_country", (DeviceUtil.getCountryCode(IGGSDK.sharedInstance().getApplication()).toUpperCase(Locale.US)));
        Log.e(TAG, "d_language:" + DeviceUtil.getLanguage(IGGSDK.sharedInstance().getApplication()).toUpperCase(Locale.US));
        params.put("d_language", DeviceUtil.getLanguage(IGGSDK.sharedInstance().getApplication())
                .toUpperCase(Locale.US));
        params.put("new_regid", regid);
        // The mute window is always sent as empty strings.
        params.put("d_status", status);
        params.put("d_mute_start", "");
        params.put("d_mute_end", "");
        // The response is logged and otherwise ignored; only the error reaches the listener.
        super.postRequest(url, params, new GeneralRequestListener() {
            @Override
            public void onGeneralRequestFinished(IGGError error, Integer statusCode, String responseString) {
                Log.e(TAG, "registerDevice responseString:" + responseString);
                listener.onDeviceRegistrationFinished(error);
            }
        });
    }

    /**
     * Posts the current session's IGG id, as both iggid and nickname, with the game id and the
     * caller's message-type id string passed through unchanged as mt_ids.
     */
    public void updateUser(String messageTypeIds, final UpdateUserListener listener) {

        String url = IGGURLHelper.getDeviceRegisterAPI("/api/set_user.php");

        Map<String, String> params = new HashMap<String, String>();
        params.put("iggid", IGGAccountSession.currentSession.getIGGId());
        params.put("g_id", IGGSDK.sharedInstance().getGameId().toString());
        params.put("nickname", IGGAccountSession.currentSession.getIGGId());
        // Epoch milliseconds at the moment of the call, sent as a decimal string.
        params.put("last_login_time", Long.toString(System.currentTimeMillis()));
        params.put("mt_ids", messageTypeIds);

        super.postRequest(url, params, new GeneralRequestListener() {

            @Override
            public void onGeneralRequestFinished(IGGError error, Integer statusCode, String responseString) {
                listener.onUpdateUserListenerFinished(error);
            }
        });
    }

    /**
     * Listener on device registration
     */
    public interface DeviceRegistrationListener {

        /**
         * Called when cloud device is registered
         *
         * @param error A representative object of error which occurred during device registration
         */

        public void onDeviceRegistrationFinished(IGGError error);
    }

    /**
     * Listener on message type loading
     */
    public interface MessageTypesListener {
        /**
         * Called when cloud message types are loaded
         *
         * @param error A representative object of error which occurred during loading
         */
        public void onMessageTypesLoadFinished(IGGError error, String[] types);
    }

    public interface DeviceListener {
        public void onSuccessListener(String value, String errorMssage);

    }


    /**
     * Listener on message marking
     */
    public interface messageMarkingListener {
        /**
         * Called when message is marked
         *
         * @param error A representative object of error which occurred during message marking
         */

        public void onMessageMarkingFinished(IGGError error, boolean sucess);
    }

    public interface UpdateUserListener {
        public void onUpdateUserListenerFinished(IGGError error);
    }
}
