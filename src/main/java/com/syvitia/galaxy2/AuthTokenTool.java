/*
 * Runs account network calls on AsyncTask background threads and reports the results through
 * callbacks on a single GalaxyOnline2 activity. LoginFacebookAccount exchanges a Facebook id and
 * token for an account id and access key. bindFacebookAccount links a Facebook token to the
 * current session's account. getAllGoogleAccount sends the device's Google account names to
 * InvokeHelper. The static BindEmail and Email fields are read by GoogleBindActivity and
 * GoogleLoginActivity, so they must be set before those activities start.
 */
package com.syvitia.galaxy2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.AsyncTask;
import android.util.Log;

import com.facebook.android.FacebookError;
import com.syvitia.sdk.account.IGGAccountSession;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthTokenTool {
	/**
	 * The placeholders are positional: %1$s is the Facebook id, %2$s the token, %3$s the fixed
	 * "Facebook" type and %4$s the game id.
	 */
	private static String IGG_URL_FACEBOOK = "http://cgi.game.example:9000/public/3rd_guest_login_igg_by_key?platform_id=%1$s&platform_key=%2$s&s_type=%3$s&m_game_id=%4$s&keep_time=1296000";
	/**
	 * A format string with the session access key first and the Facebook token second. Nothing in
	 * this class assigns it, so it must be set before bindFacebookAccount runs.
	 */
	public static String IGG_BIND_FACEBOOK;
	public static String BindEmail;
	public static String Email;

	private static AuthTokenTool instance;
	private GalaxyOnline2 mActivity;

	AuthTokenTool(GalaxyOnline2 mActivity) {
		this.mActivity = mActivity;
	}

	/**
	 * The first call fixes the activity. Later calls return that same instance and ignore their
	 * argument.
	 */
	public static AuthTokenTool getInstance(GalaxyOnline2 mActivity) {
		if (instance == null)
			instance = new AuthTokenTool(mActivity);
		return instance;
	}

	public void LoginFacebookAccount(final String fbId, final String fbToken,
			final String fbGameId, final String fbName) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				try {

					String url_facebook = String.format(IGG_URL_FACEBOOK, fbId,
							fbToken, "Facebook", fbGameId);
					Log.d("hh", "LoginFacebookAccount:" + fbId + "," + fbName + ","
							+ fbGameId);
					// Logs the same URL with the token masked as "***".
					Log.d("hh", "LoginFacebookAccount, url is: " + String.format(IGG_URL_FACEBOOK, fbId,
							"***", "Facebook", fbGameId));
					String iggResult = NetTool.getHtml(url_facebook, "utf-8");
					
					Log.d("hh", " LoginFacebookAccount: iggResult is: "
							+ iggResult);
					
					// A null response is reported as failure code -2.
					if(iggResult == null)
					{
						mActivity.onFacebookLoginFailed(-2);
						
						Log.d("hh", "LoginFacebookAccount iggResult is:null  ");
					}
					else
					{
						// Drops everything after the last closing brace before parsing. If the
						// response has no "}", lastIndexOf gives -1, the substring is empty, and
						// the JSONException catch below takes it.
						String jsonData = iggResult.substring(0,
								iggResult.lastIndexOf("}") + 1);
						JSONObject json = new JSONObject(jsonData);
						// errCode arrives as a string; 0 means success, and any other value is
						// passed to onFacebookLoginFailed.
						final int errCode = Integer.valueOf(json
								.getString("errCode"));
						if (errCode == 0) {
							Log.d("hh", "LoginFacebookAccount errCode == 0");
							JSONObject result = json.getJSONObject("result");
	
							final String iggId = result.getString("iggid");
							final String iggToken = result.getString("access_key");
							// The display name comes from GalaxyOnline2.g_fbName, not from the
							// fbName parameter, which is only logged.
							final String iggName = GalaxyOnline2.g_fbName;
							
							// The callback runs on a further AsyncTask background thread, not on
							// the UI thread.
							new AsyncTask<Void, Void, Void>(){

								@Override
								protected Void doInBackground(Void... params) {
									Log.d("hh", "LoginFacebookAccount:" 
											+ iggId + "::" 
											+ fbId + "::" 
											+ iggName);
									mActivity.onFacebookLoginSuccess(iggId, iggName, iggToken);
									return null;
								}
								
							}.execute();
							
						} else {
							Log.d("hh", "LoginFacebookAccount() Errcode = " + errCode);
	
							new AsyncTask<Void, Void, Void>(){
	
								@Override
								protected Void doInBackground(
										Void... params) {
									mActivity.onFacebookLoginFailed(errCode);
									return null;
								}
								
							}.execute();
						}
					}
				} catch (JSONException e) {
					// These catches only print the stack trace and make no callback to the
					// activity.
					e.printStackTrace();
				} catch (FacebookError e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}

	public void bindFacebookAccount(final String fbToken) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Reads the access key from IGGAccountSession.currentSession, so a session must
				// exist when this runs.
				String url_bind_facebook = String.format(IGG_BIND_FACEBOOK, IGGAccountSession.currentSession.getAccesskey(), fbToken);
				String iggResult_bind_facebook = "";
				try {
					iggResult_bind_facebook = NetTool.getHtml(
							url_bind_facebook, "UTF-8");
					Log.d("hh", "AuthTokenTool,bindFacebookAccount,getHtml: " + iggResult_bind_facebook);
				} catch (Exception e) {
					e.printStackTrace();
					// A network failure is reported as -3 from a new plain thread.
					new Thread(new Runnable() {

						@Override
						public void run() {
							mActivity.onBindFacebookError(-3);
						}
					}).start();
					return null;
				}
				
				try {
					Log.d("hh", "AuthTokenTool,bindFacebookAccount, get response");
					
					JSONObject json = new JSONObject(iggResult_bind_facebook);

					// The outcome is read from result["0"]["return"]. 0 means the bind was refused
					// and maps to -4; any other number counts as success. A parse failure also
					// gives -4.
					int result = Integer.valueOf(json
							.getJSONObject("result").getJSONObject("0")
							.getString("return"));
					Log.d("hh", "AuthTokenTool,bindFacebookAccount, result = " + result);
					if (result == 0) {
						Log.d("hh", "AuthTokenTool,bindFacebookAccount(), errCode=" + json.getString("errCode") + 
								", errStr="+ json.getString("errStr"));
						mActivity.onBindFacebookError(-4);
					} else {
						Log.d("hh", "AuthTokenTool,bindFacebookAccount, Bind OK");
						mActivity.onBindFacebookSuccess();
					}
					
				} catch (Exception e) {
					Log.d("hh", "AuthTokenTool,bindFacebookAccount, Bind Error");
					e.printStackTrace();
					mActivity.onBindFacebookError(-4);
				}
				return null;
			}

		}.execute(null, null, null);
	}

	
	/**
	 * Runs on the caller's thread; with no "com.google" accounts it passes an empty array.
	 */
	public void getAllGoogleAccount() {
		Log.d("zs","AuthTokenTool getAllGoogleAccount");
		String[] accounts = null;
		AccountManager am = AccountManager.get(mActivity);
		Account[] allAccounts = am.getAccountsByType("com.google");
		accounts = new String[allAccounts.length];
		for (int i = 0; i < allAccounts.length; i++) {
			accounts[i] = allAccounts[i].name;
		}
		InvokeHelper.invokeSetAllGoogleAccount(accounts);
	}
	
	public void setBindEmail(String bindEmail){
		// An instance method that writes a static field, so the value is shared by every user of
		// the class.
		this.BindEmail = bindEmail;		
	}
	
	public void setEmail(String email){
		this.Email = email;		
	}

}
