/*
 * Binds the current guest session to an IGG account, either existing or new, or to a Google+
 * account, and reports the result through one of two listener types. Every path reads the access
 * key from IGGAccountSession.currentSession, so a session must exist before any call. The IGG
 * account binds post form parameters to CGI endpoints through IGGService and turn failures into
 * string codes. The Google path fetches an OAuth token on a background thread and hands it to
 * handleThirdBind, which calls IGGLoginService and marks the session bound on success.
 */
package com.syvitia.sdk.account;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGURLHelper;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.service.IGGLoginService;
import com.syvitia.sdk.service.IGGService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IGGAccountBind {

    /**
     * Request codes the caller's onActivityResult can match; bindToGooglePlay starts its
     * auth-recovery intent with REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR.
     */
    public static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;
    public static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;
    public static final int REQUEST_CODE_GOOGLEAUTHEXCEPTION = 1003;
    
	private static final String TAG = "IGGAccountBind";
	
	/**
	 * Result of an IGG account bind: errCode is null on success; on failure it is a mapped code,
	 * the server number as text, or "B000".
	 */
	public interface IGGBindListener {
		public void onBindFinished(boolean success, String errCode, String errMessage);
	}
	
	/**
	 * Result of a third-party bind; isconflict is true only when the server answers errCode
	 * "10024", and it is false for transport failures.
	 */
	public interface BindListener {
		public void onBindFinished(boolean success, boolean isconflict);
	}
	
	/**
	 * Sends the platform name and OAuth token with the session's access key; the response fields
	 * success and errCode are read as strings.
	 */
	private void handleThirdBind(String platform, String oauthToken, final BindListener listener)
	{
		IGGLoginService loginService = new IGGLoginService();
		loginService.thirdAccountBind(IGGAccountSession.currentSession.getAccesskey(), platform, oauthToken, new IGGLoginService.LoginOperationListener() {

			@Override
			public void onLoginOperationFinished(IGGError error, Map<String, Object> session) {
				// A transport or request error is reported as a plain failure, never as a
				// conflict.
				if (error.isOccurred()) {
					listener.onBindFinished(false, false);
				} else {
					String success = (String)session.get("success");
					// Only the string "1" counts as success, and hasBind is set on the session
					// before the listener runs, so the listener already sees the bound state.
					if (success.equals("1")) {
						IGGAccountSession.currentSession.setHasBind(true);
						listener.onBindFinished(true, false);
					} else {
						String errCode = (String) session.get("errCode");
						if (errCode.equals("10024")) {
							listener.onBindFinished(false, true);
						} else {
							listener.onBindFinished(false, false);
						}
					}
				}
			}
		});
	}
	
	/**
	 * 与已存在的账号绑定。
	 * @param account	IGG ID 或者注册了的 email 地址
	 * @param password	IGG account 密码
	 */
	public void bindToExistingAccount(final String account, String password, final IGGBindListener listener) {	
	    
	    // The endpoint path is appended to the CGI host, so the target host depends on the SDK
	    // platform and family.
	    String url = IGGURLHelper.getCGIURL("/public/GuestBindParentAccountByKey");
	    HashMap<String, String> params = new HashMap<String, String>();
	    params.put("access_key", IGGAccountSession.currentSession.getAccesskey());
	    params.put("m_game_id", IGGSDK.sharedInstance().getGameId());
	    // The device model is sent only for an existing-account bind; bindToNewAccount does not
	    // send it.
	    params.put("m_device_type", Build.MODEL);
	    params.put("m_name", account);
	    params.put("m_pass", password);
	    
	    IGGService service = new IGGService();
	    
	    service.CGIRequest(url, params, new IGGService.CGIRequestListener() {
            
            @Override
            public void onCGIRequestFinished(IGGError error, JSONObject successfulResponse, String originalResponse) {
                if (error.isNone()) {
                    listener.onBindFinished(true, null, "");
                } else {
                    String errCode = "";
                    String errMessage = "";
                    // A business error carries the server JSON in userData, and its numeric
                    // errCode is mapped to a short code: e.g. 100031 and 100032 both become
                    // "B102", while an unlisted number such as 100099 passes through as "100099".
                    if (error.getType() == IGGError.Type.BUSINESS) {
                        JSONObject bizResponse = (JSONObject)error.userData;
                        try {
                            int errCodeNumber = bizResponse.getInt("errCode");
                            switch (errCodeNumber) {
                            case 100042:
                                errCode = "B101";
                                break;
                            case 100031:
                            case 100032:
                                errCode = "B102";
                                break;
                            case 100043:
                                errCode = "B201";
                                break;
                            case 100045:
                                errCode = "B202";
                                break;
                            default:
                                errCode = String.valueOf(errCodeNumber);
                                break;
                            }
                        } catch (JSONException e) {
                            // When the JSON has no integer errCode, the result falls back to
                            // "B000" with a fixed message.
                            errCode = "B000";
                            errMessage = "The errCode field is missing within the JSON object";
                            e.printStackTrace();
                            Log.e(TAG, "The errCode field is missing within the JSON object");
                        }
                    } else {
                        // Non-business errors always report "B000", with the message taken from
                        // the wrapped exception or, when there is none, from addtionalDescription.
                        errCode = "B000";
                        if (error.getOriginal() == null) {
                            errMessage = error.addtionalDescription;
                        } else {
                            errMessage = error.getOriginal().getMessage();
                        }
                    } 
                    listener.onBindFinished(false, errCode, errMessage);
                }
            }
        });
	}
	/**
	 * 与 Google+ 绑定。
	 * @param email		已获得授权的 email 地址
	 * @param activity  调用者 Activity。该 Activity 应该重载 onActivityResult() 方法以处理 Google+ 接口需要在用户得到授权后返回的数据。
	 * 该方法应在 onActivityResult() 中被再次调用以完成本次操作。
	 */
	public void bindToGooglePlay(final String email, final Activity activity, final BindListener listener) {
        
        // getToken blocks on network work, so it runs in doInBackground; onPostExecute runs on the
        // UI thread, so both the listener and handleThirdBind start from there.
        new AsyncTask<Object, Integer, Object>() {
            @Override
            protected Object doInBackground(Object... param) {
                try {
                    // One token is requested for both the plus.me and userinfo.profile scopes.
                    String scope = "oauth2:https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.profile";
                    String token = GoogleAuthUtil.getToken(IGGSDK.sharedInstance().getApplication(), email, scope);
                    // Clears the token from the local cache after reading it; the token string is
                    // still returned and sent for binding.
                    GoogleAuthUtil.invalidateToken(IGGSDK.sharedInstance().getApplication(), token);
                    return token;
                } catch (GooglePlayServicesAvailabilityException playEx) {
                    playEx.printStackTrace();
                } catch (UserRecoverableAuthException userAuthEx) {
                    // Start the user recoverable action using the intent
                    // returned by
                    // getIntent()
                    userAuthEx.printStackTrace();
                    // Starts the consent screen carried by the exception, but the task still
                    // returns null, so the listener gets a failure now and the caller has to run
                    // bindToGooglePlay again from onActivityResult once the user agrees.
                    activity.startActivityForResult(
                            userAuthEx.getIntent(),
                            REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
                } catch (GoogleAuthException authEx) {
                    authEx.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IOException ioEx) {
                	ioEx.printStackTrace();
                }
                // Every caught exception ends here, so onPostExecute receives null and reports a
                // non-conflict failure.
                return null;
            }
            
            @Override
            protected void onPostExecute(Object obj) {
                if (obj != null) {
                    // A non-null result is the token, sent with the platform name "googleplus".
                    handleThirdBind("googleplus", (String)obj, listener);
                }
                else {
                    listener.onBindFinished(false, false);
                }
            }
        }.execute((Object) null);
	}
	
	/**
	 * 与一个新的 IGG ID 绑定。
	 * @param iggId			IGG ID
	 * @param password		IGG ID 密码
	 * @param account		可用的 email 地址
	 */
	public void bindToNewAccount(String iggId, String password, String account, final IGGBindListener listener) {		
		String url = IGGURLHelper.getCGIURL("/public/CreateIGGAccountByKey");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("access_key", IGGAccountSession.currentSession.getAccesskey());
		params.put("m_game_id", IGGSDK.sharedInstance().getGameId());
		params.put("m_name", iggId);
		params.put("m_pass", password);
		// The same password fills both m_pass and its confirmation field m_pass2.
		params.put("m_pass2", password);
		params.put("email", account);

		IGGService service = new IGGService();
		
		service.CGIRequest(url, params, new IGGService.CGIRequestListener() {
			
			@Override
			public void onCGIRequestFinished(IGGError error, JSONObject successfulResponse, String originalResponse) {
				if (error.isNone()) {
					listener.onBindFinished(true, null, "");
				} else {
					String errCode = "";
					String errMessage = "";
					if (error.getType() == IGGError.Type.BUSINESS) {
						JSONObject bizResponse = (JSONObject)error.userData;
						try {
							int errCodeNumber = bizResponse.getInt("errCode");
							// The switch holds only a default branch, so every server number
							// passes through as text; unlike bindToExistingAccount, no mapped
							// codes are produced here, only "B000" on the fallback paths.
							switch (errCodeNumber) {
							
							default:
								errCode = String.valueOf(errCodeNumber);
								break;
							}
						} catch (JSONException e) {
						    errCode = "B000";
                            errMessage = "The errCode field is missing within the JSON object";
                            e.printStackTrace();
                            Log.e(TAG, "The errCode field is missing within the JSON object");
						}
					} else{
						errCode = "B000";
						if (error.getOriginal() == null) {
                            errMessage = error.addtionalDescription;
                        } else {
                            errMessage = error.getOriginal().getMessage();
                        }
						// Logs the error type at debug level only; the result passed to the
						// listener does not change.
						Log.d(TAG, "xxx: " + error.getType().toString());
					}
					
					listener.onBindFinished(false, errCode, errMessage);
				}
			}
		});
	}
}
