/*
 * Activity with no layout that, on creation, logs in with Google Play for AuthTokenTool.Email. It
 * returns the session's access key and account id to its caller as the "token" and "iggid" extras
 * with RESULT_OK. When the login finishes with a session on the IGG platform, it first
 * uninitializes push notifications for the current session. The static googleAccessKey and
 * googleIggId carry the values from the listener into the UI-thread runnable, and each attempt
 * clears them first. An OK result for the auth-recovery request retries the login, and a cancel
 * finishes with no data.
 */
package com.syvitia.galaxy2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.account.IGGAccountBind;
import com.syvitia.sdk.account.IGGAccountLogin;
import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.sdk.push.IGGGCMPushNotification;
import com.syvitia.sdk.push.IGGPushNotification;

public class GoogleLoginActivity extends Activity {
	public static final String TAG = "GoogleLoginActivity";
	public static GoogleLoginActivity switchInstance = null;
	/**
	 * Static, so the value is shared across instances; only performSpecificLogin and the listener
	 * write it.
	 */
	private static String googleAccessKey = "";
	private static String googleIggId = "";
	private Toast toast = null;
	
	private boolean isDeviceOnline() 
	{
		ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}
	
	private void performSpecificLogin()
	{
		// Clears the values so a failed retry cannot return the previous attempt's key or id.
		googleAccessKey = "";
		googleIggId = "";
		// Offline only shows a toast; the login attempt still goes ahead.
		if (!isDeviceOnline()) {
			showToast("No network connection available!");
		}

		new IGGAccountLogin().loginWithGooglePlay(AuthTokenTool.Email, this, new IGGAccountLogin.LoginListener() {
			@Override
			public void onLocalSessionExpired(boolean isExpired, IGGAccountSession session) {

			}

			@Override
			public void onLoginFinished(IGGAccountSession session) {

				// A null session only logs; no result is set here. A later OK result for
				// REQUEST_CODE_RECOVER_FROM_AUTH_ERROR retries the login from onActivityResult.
				if (session == null) 
				{
					Log.e(TAG, "Need user permission.");
				} else {
					IGGSDKConstant.IGGPlatform platform = IGGSDK.sharedInstance().getPlatform();
					if(platform == IGGSDKConstant.IGGPlatform.IGG)
					{
						// Uses IGGAccountSession.currentSession's id, not the session passed in,
						// and runs whether or not the session turns out valid.
						IGGGCMPushNotification gcm = (IGGGCMPushNotification)IGGPushNotification.getCurrent().initialize(IGGAccountSession.currentSession.getIGGId());
						gcm.uninitialize();
					}
					if (session.isValid()) {
						Log.e(TAG, "切换账户登录成功跳转，Accesskey 已经变化！");
						googleAccessKey = session.getAccesskey();
						googleIggId = session.getIGGId();
						
						runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Log.d("hh", "onLoginFinished, Email = " + AuthTokenTool.Email);
										// Stores the email locally through InvokeHelper before
										// returning the key and id.
										InvokeHelper.invokeSetGoogleAccountToLocal(AuthTokenTool.Email);
										Intent resData = new Intent();
										Bundle bundle = new Bundle();
										bundle.putString("token", googleAccessKey);
										bundle.putString("iggid", googleIggId);
										resData.putExtras(bundle);
										setResult(RESULT_OK, resData);
										finish();
									}
								});
					} else {
						// With an invalid session, nothing is returned and the activity stays
						// open.
						Log.d("hh", " session NOT valid!!!");
					}
				}
			}
		});

	}
	
	private void showToast(final String message) 
	{
		if (toast == null) {
			toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
		} else {
			toast.setText(message);
		}
		toast.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		System.out.println("GoogleLoginActivity onActivityResult");
		switch (requestCode) 
		{
		case IGGAccountBind.REQUEST_CODE_RECOVER_FROM_AUTH_ERROR:
			if (resultCode == RESULT_OK) 
			{
				performSpecificLogin();
			} else if (resultCode == RESULT_CANCELED) {
				showToast("User Canceled!");
				// A cancel finishes with null data, so the caller gets no ErrorCode extra, unlike
				// the cancel in GoogleBindActivity.
				setResult(RESULT_CANCELED, null);
				finish();
			}
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		switchInstance = this;
		performSpecificLogin();
	}
	
}
