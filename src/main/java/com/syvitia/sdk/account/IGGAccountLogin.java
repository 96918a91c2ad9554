/*
 * Signs a player in to the IGG server by four routes and hands the outcome to listener callbacks.
 * login() restores the stored session and lets IGGAccountSession.verifyIfNeed decide whether it is
 * still usable; otherwise it falls back to loginAsGuest with the device id. The Google Play route
 * fetches an OAuth token on a background AsyncTask before the server call, while the IGG account
 * login and register routes post form fields to CGI endpoints. Each successful login goes through
 * IGGAccountSession.quickCreate, which persists the session and makes it the static
 * currentSession. Login failures either clear currentSession or just pass null.
 */
package com.syvitia.sdk.account;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.syvitia.sdk.IGGAppProfile;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant.IGGLoginType;
import com.syvitia.sdk.IGGURLHelper;
import com.syvitia.sdk.bean.IGGLoginInfo;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.service.IGGLoginService;
import com.syvitia.sdk.service.IGGLoginService.LoginOperationListener;
import com.syvitia.sdk.service.IGGService;
import com.syvitia.sdk.service.IGGService.CGIRequestListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IGGAccountLogin {

	public final static String TAG = "IGGLogin";
	
	/**
	 * Key lifetime in seconds, sent to the server as keep_time or m_keeptime and also used for the
	 * local expiry: 2592000 s = 30 × 24 × 3600.
	 */
	public static int ACCESS_KEY_EXPIRED_IN = 2592000; // 30 days, in seconds
	private String getExpireTime() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// Formats now plus the key lifetime as a local-time string in the pattern verifyIfNeed
		// parses back. The 1000L keeps the product in long arithmetic, since 2592000 × 1000 =
		// 2,592,000,000 would exceed the int maximum of 2,147,483,647.
		return formatter.format(new Date().getTime() + ACCESS_KEY_EXPIRED_IN * 1000L);
	}
	
	/**
	 * Callbacks for login(), loginAsGuest and loginWithGooglePlay; onLoginFinished receives null
	 * when no session could be obtained.
	 */
	public interface LoginListener {
		public void onLoginFinished(IGGAccountSession session);
		
		/**
		 * Invoked by login() when the session restored from local storage is already expired or
		 * could not be renewed by the server. The session parameter carries the login type used before,
		 * so the user can be re-authenticated to the IGG server if needed.
		 */
		public void onLocalSessionExpired(boolean isExpired, IGGAccountSession session);
	}
	
	/**
	 * get session.</br>
	 */
	public void login(final LoginListener listener) {

		//try to restore session from local storage
		Log.i(TAG, "Attempt to restore session from local storage");
		// Reads the persisted fields and already replaces currentSession with the result, even
		// when that result is invalid.
		final IGGAccountSession session = IGGAccountSession.restoreAsCurrent();
		// Valid means a login type other than NONE and a non-empty access key; anything else falls
		// through to a device guest login.
		if (session.isValid()) {
			Log.i(TAG, "Session fetched from local storage is valid:");
			session.dumpToLogCat();
	
			//verify if valid session from local storage is expired
			session.verifyIfNeed(new IGGAccountSession.IGGSessionListener() {
				// verifyIfNeed reloads the session from storage itself. A key found expired by the
				// local clock (expired) or refused by the server on renewal (expiredResolvedError)
				// goes to onLocalSessionExpired. A network failure during renewal comes back as
				// not expired and finishes the login with the stored session.
				public void onSessionExpired(boolean expired, boolean expiredResolvedError, IGGAccountSession verifiedSession) {
					if (expired || expiredResolvedError) {
						listener.onLocalSessionExpired(true, verifiedSession);
					} else {
						listener.onLoginFinished(verifiedSession);
						IGGAppProfile.sharedInstance().updateLastLoginTime();
					}
				}
			});
			
		} else {
			Log.i(TAG, "Session fetched from local storage is valid. Trying to login as guest with device identifier");
			try {
				// loginAsGuest reports its own failures through the listener; this catch covers
				// anything thrown while constructing the guest or starting the request.
				loginAsGuest(new IGGDeviceGuest(), listener);
			} catch (Exception e1) {
				listener.onLoginFinished(null);
			}
		}
	}
	
	/**
	 * The expiry string is computed before the request is sent, so it is measured from the request
	 * time rather than from the reply.
	 */
	public void loginAsGuest (IGGGuest guest, final LoginListener listener) {
		Log.i("GuestLoginOperation", "requestLogin");
		IGGLoginInfo loginInfo = new IGGLoginInfo();

		try {
			loginInfo.setM_guest(guest.getIdentifier());
		} catch (Exception e) {
			e.printStackTrace();
			// An identifier that cannot be read ends the attempt here with a null session, and no
			// request is sent.
			listener.onLoginFinished(null);
			return;
		}

		final String expireTime = getExpireTime();
		Log.i("GuestLoginOperation", "expireTime：" + expireTime);

		// The client key is the decimal digits of System.currentTimeMillis().
		loginInfo.setM_key(String.valueOf(System.currentTimeMillis()));
		loginInfo.setKeep_time(ACCESS_KEY_EXPIRED_IN);
		loginInfo.setM_game_id(IGGSDK.sharedInstance().getGameId());
		
		IGGLoginService loginSrv = new IGGLoginService();
		loginSrv.guestLogin(loginInfo, new LoginOperationListener() {

			@Override
			public void onLoginOperationFinished(IGGError error, Map<String, Object> output) {
				// A request error clears currentSession and reports null.
				if( error.isOccurred() ) {
					listener.onLoginFinished(IGGAccountSession.invalidateCurrentSession());
				} else {
					if(! ((String)output.get("login")).equals("1") ) {//返回的状态必须等于1 才可以算注册成功并且完成登录 其余情况返回nil 
						listener.onLoginFinished(IGGAccountSession.invalidateCurrentSession());
					} else {
						// IggId goes through toString, so a numeric value is accepted, while
						// AccessKey and hasbind must already be Strings; the bind flag is true
						// only for "1".
						IGGAccountSession.currentSession = IGGAccountSession.quickCreate(IGGLoginType.GUEST, output.get("IggId").toString() , (String)output.get("AccessKey"), 
								((String)output.get("hasbind")).equals("1"),expireTime);
						listener.onLoginFinished(IGGAccountSession.currentSession);
						IGGAppProfile.sharedInstance().updateLastLoginTime();
					}
				}
			}
			
		});
		
	}
	
	
	/**
	 * Needs an account email on the device. getToken blocks, so it runs in doInBackground, and the
	 * server call is made from onPostExecute on the main thread.
	 */
	public void loginWithGooglePlay(final String email, final Activity activity, final LoginListener listener) {
		AsyncTask<Object, Integer, Object> task = new AsyncTask<Object, Integer, Object>() {

			@Override
			protected Object doInBackground(Object... arg0) {

				try {
					Log.i("loginWithGooglePlay", email + "oauth2:" + "https://www.googleapis.com/auth/plus.me" + " " + "https://www.googleapis.com/auth/userinfo.profile"
							+ activity.getApplicationContext().toString());
					String token = GoogleAuthUtil.getToken(activity.getApplicationContext(),
							email, "oauth2:https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.profile");
					Log.i("loginWithGooglePlay", "get google play account token");
					// Drops the token from Google's local cache right after reading it, so the
					// next getToken call asks for a new one; the string already obtained is still
					// returned and sent.
					GoogleAuthUtil.invalidateToken(activity.getApplicationContext(), token);
					Log.i("loginWithGooglePlay", "GoogleAuthUtil.invalidateToken");
					return token;
					
				} catch (GooglePlayServicesAvailabilityException playEx) {
					Log.i("loginWithGooglePlay", "GooglePlayServicesAvailabilityException: " + playEx.getMessage());
				} catch (UserRecoverableAuthException userAuthEx) {
					// Starts Google's recovery screen with the request code from IGGAccountBind.
					// This attempt still falls through to return null and reports a null session;
					// the login is not resumed here.
					activity.startActivityForResult(userAuthEx.getIntent(), IGGAccountBind.REQUEST_CODE_RECOVER_FROM_AUTH_ERROR);
				} catch (GoogleAuthException authEx) {
					Log.i("loginWithGooglePlay", "GoogleAuthException: " + authEx.getMessage());
				} catch (IOException ioEx) {
					Log.i("loginWithGooglePlay", "IOException: " + ioEx.getMessage());
				}
				// Every caught failure ends here, so onPostExecute receives null.
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				if (result != null) {
					IGGLoginInfo loginInfo = new IGGLoginInfo();
					loginInfo.setGoogle_plus_token((String)result);
					// The device register id is sent as the guest field alongside the Google
					// token.
					loginInfo.setM_guest(IGGSDK.sharedInstance().getDeviceRegisterId());
					loginInfo.setM_key(String.valueOf(System.currentTimeMillis()));
					loginInfo.setM_game_id(IGGSDK.sharedInstance().getGameId());		
					loginInfo.setKeep_time(ACCESS_KEY_EXPIRED_IN);
					final String expireTime = getExpireTime();
					try {
						IGGLoginService loginSrv = new IGGLoginService();
						loginSrv.thirdAccountLogin(loginInfo, new LoginOperationListener()  {
							@Override
							public void onLoginOperationFinished(IGGError error, Map<String, Object> output) {
								if (error.isNone()) {
									if (((String)output.get("login")).equals("1") ) {//返回的状态必须等于1 才可以算注册成功并且完成登录 其余情况返回nil
										HashMap<String, String> extra = new HashMap<String, String>();
										extra.put("email", email);	
										// Unlike the guest route, the bind state is always
										// recorded as true. The email is saved as a session extra
										// after quickCreate has persisted the base fields.
										IGGAccountSession session = IGGAccountSession.quickCreate(IGGLoginType.GOOGLE_PLAY, (String)output.get("IggId") , output.get("AccessKey").toString(), true, expireTime); 
										session.setExtra(extra);
										IGGAccountSession.currentSession = session;
										listener.onLoginFinished(IGGAccountSession.currentSession);
										IGGAppProfile.sharedInstance().updateLastLoginTime();
									} else {
										listener.onLoginFinished(IGGAccountSession.invalidateCurrentSession());
									}
								} else {
									listener.onLoginFinished(IGGAccountSession.invalidateCurrentSession());
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						listener.onLoginFinished(null);
					}
				} else {
					listener.onLoginFinished(null);				
				}
			}
		};
		
		// The single null argument is ignored by doInBackground.
		task.execute(new Object[]{null});
	}
	
	/**
	 * Reports the outcome of loginWithIGGAccount. On success errorCode is "0" with an empty
	 * message; otherwise it is a B-code or the server's numeric code as text.
	 */
	public interface IGGLoginListener {
		public void onLoginFinished(IGGAccountSession session, String errorCode, String errorMsg);
	}
	
	/**
	 * IGG login account
	 * @param account
	 * @param pwd
	 */
	public void loginWithIGGAccount(String account, String pwd, final IGGLoginListener listener){		
		String subURL="/public/igg_login";
		String httpUrl = IGGURLHelper.getCGIURL(subURL);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m_game_id", IGGSDK.sharedInstance().getGameId());
		params.put("m_name", account);
		params.put("m_pass", pwd);			
		params.put("m_keeptime", String.valueOf(ACCESS_KEY_EXPIRED_IN));
		
		final String expireTime = getExpireTime();
		
		new IGGService().CGIRequestForFlatStruct(httpUrl, params, new CGIRequestListener(){

			@Override
			public void onCGIRequestFinished(IGGError error,
					JSONObject responseJSONObject, String responseString) {
				String errorCode = "0";
				String errorMsg = "";
				
				if(error.isNone()){
					try {
						// getInt throws JSONException when login is missing or not numeric, and
						// that is reported as B001 with the parser's message.
						int loginStatus = responseJSONObject.getInt("login");
						if(loginStatus == 1){
							IGGAccountSession.currentSession = IGGAccountSession.quickCreate(
									IGGLoginType.IGG, 
									responseJSONObject.get("iggid").toString(), 
									(String)responseJSONObject.get("access_key"), 
									true, expireTime);
							listener.onLoginFinished(IGGAccountSession.currentSession,errorCode,errorMsg); 
							IGGAppProfile.sharedInstance().updateLastLoginTime();
						}
						else{
							errorCode = "B001";
							errorMsg = "The value of field login is not equal to integer 1, expected 0";			
							listener.onLoginFinished(IGGAccountSession.invalidateCurrentSession() , errorCode,  errorMsg);
						}
			         } catch (JSONException e) {
			        	errorCode = "B001";
			        	errorMsg = e.getMessage();
			        	e.printStackTrace();
			        	listener.onLoginFinished(IGGAccountSession.invalidateCurrentSession() , errorCode,  errorMsg);
			        }					
				}
				else{
					errorMsg = "";
					// Only BUSINESS errors are read as carrying a JSONObject in userData with the
					// server's errCode.
					if (error.getType() == IGGError.Type.BUSINESS) {										
						JSONObject errorJSONObject = (JSONObject)error.userData;
						try {
							final int errorCodeInObj = errorJSONObject.getInt("errCode");
							
							switch (errorCodeInObj) {
								
								// Server codes 100005 and 100006 both become B101; any other code
								// is passed on as its decimal text, e.g. 100007 becomes "100007".
								case 100005:
								case 100006:{
									errorCode = "B101";
								}
								break;
								
								default:{
									errorCode = String.valueOf(errorCodeInObj);
								}
								break;
							}					
						} catch (JSONException e) {
							errorCode = "B000";
							errorMsg = "The errCode field is missing within the JSON object";
							e.printStackTrace();
							Log.e(TAG, errorMsg);
						}												
					} else {
						errorCode = "B000";
						// Without an underlying exception, the error's added description is used
						// as the message.
						if (error.getOriginal() == null) {
							errorMsg = error.addtionalDescription;
						} else {
							errorMsg = error.getOriginal().getMessage();
						}
					}	
										
					// Every failure in this branch reports null and clears currentSession.
					listener.onLoginFinished(IGGAccountSession.invalidateCurrentSession() , errorCode,  errorMsg);									
				}
			}	
		});		
	}
	
	public interface IGGRegisterListener {
		public void onRegisterFinished(String iggid, String errorCode, String errorMsg);
	}
	
	/**
	 * IGG register account
	 * @param account
	 * @param pwd
	 * @param email
	 */
	public void registerIGGAccount(String account, String pwd,
			String email, final IGGRegisterListener listener) {
		// Registers without logging in afterwards.
		registerIGGAccount(account, pwd, email, false, listener);
	}
	
	/**
	 * With shouldLoginAlso, the new key is persisted through quickCreate, which also makes it
	 * currentSession; otherwise only the IGG id is returned. The password is sent twice, as m_pass
	 * and m_pass2.
	 */
	public void registerIGGAccount(String account, String pwd,
			String email, final boolean shouldLoginAlso, final IGGRegisterListener listener) {
		String subURL = "/public/igg_register";
		String httpUrl = IGGURLHelper.getCGIURL(subURL);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m_game_id", IGGSDK.sharedInstance().getGameId());
		params.put("m_name", account);
		params.put("m_pass", pwd);
		params.put("m_pass2", pwd);
		params.put("email", email);		
		params.put("m_keeptime", String.valueOf(ACCESS_KEY_EXPIRED_IN));
		
		final String expireTime = getExpireTime();
		
		new IGGService().CGIRequestForFlatStruct(httpUrl, params, new CGIRequestListener(){

			@Override
			public void onCGIRequestFinished(IGGError error,
					JSONObject responseJSONObject, String responseString) {
				String errorCode = "0";	
				String errorMsg = "";
				if(error.isNone()){
					try {
						int loginStatus = responseJSONObject.getInt("login");
						if(loginStatus == 1){
							/* success. */
							if (shouldLoginAlso) {
								/* register scenario also login at the same time.*/
								IGGAccountSession.quickCreate(
										IGGLoginType.IGG, 
										responseJSONObject.get("iggid").toString(), 
										(String)responseJSONObject.get("access_key"), 
										true, expireTime);
							}
							// The IGG id is returned whether or not a session was created.
							listener.onRegisterFinished(responseJSONObject.get("iggid").toString(), errorCode, errorMsg);							
						}else{
							errorCode = "B001";
							errorMsg = "The value of field login is not equal to integer 1, expected 0";			
							// Failures report the IGG id as "0".
							listener.onRegisterFinished("0", errorCode,  errorMsg);
						}
			         } catch (JSONException e) {
			        	errorCode = "B001";
			        	errorMsg = e.getMessage();
			        	e.printStackTrace();
			        	listener.onRegisterFinished("0" , errorCode,  errorMsg);
			        }					
				}
				else{
					if (error.getType() == IGGError.Type.BUSINESS) {										
						JSONObject errorJSONObject = (JSONObject)error.userData;
						try {
							final int errorCodeInObj = errorJSONObject.getInt("errCode");
							
							// Maps server codes to SDK codes: 100002 and 100003 to B101, 100005 to
							// B102, 100008 and 100009 to B103, and 100011 to 100013 to B104;
							// others pass through as text. This table differs from the login
							// mapping, where 100005 gives B101.
							switch (errorCodeInObj) {
								case 100002:
								case 100003:{
									errorCode = "B101";
								}
								break;
		
								case 100005:{
									errorCode = "B102";
								}
								break;
								
								case 100008:
								case 100009:{
									errorCode = "B103";
								}
								break;
		
								case 100011:
								case 100012:
								case 100013:{
									errorCode = "B104";
								}
								break;
								
								default:{
									errorCode = String.valueOf(errorCodeInObj);
								}
								break;
							}					
						} catch (JSONException e) {
							errorCode = "B000";
							errorMsg = "The errCode field is missing within the JSON object or some unexcepted error occured during the reading process. Details: " + e.getMessage();
							e.printStackTrace();
							Log.e(TAG, errorMsg);
						}												
					} else {
						errorCode = "B000";
						if (error.getOriginal() == null) {
							errorMsg = error.addtionalDescription;
						} else {
							errorMsg = error.getOriginal().getMessage();
						}
					}						
					// Registration failures leave currentSession untouched.
					listener.onRegisterFinished("0" , errorCode,  errorMsg);									
				}
			}			
		});				
	}
}
