/*
 * Activity with no layout that, on creation, binds the account to Google Play for
 * AuthTokenTool.BindEmail and finishes with a result for its caller. Success returns RESULT_OK. A
 * failure because the account was already bound returns RESULT_CANCELED with ErrorCode -7.
 * Cancelling the Play services recovery request returns RESULT_CANCELED with ErrorCode -2, while
 * an OK result from that request retries the bind.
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

import com.syvitia.sdk.account.IGGAccountBind;

public class GoogleBindActivity extends Activity{
	public static final String TAG = "GoogleBindActivity";
	/**
	 * Set in onCreate to the most recently created instance.
	 */
	public static GoogleBindActivity googleBindInstance = null;
	static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;
	private Toast toast = null;
	
	private boolean isDeviceOnline() 
	{
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}
	
	private void performBind()
	{
		// When offline it only shows a toast; the bind attempt still goes ahead.
		if (!isDeviceOnline()) 
		{
			showToast("No network connection available!");
		} 	
		new IGGAccountBind().bindToGooglePlay(AuthTokenTool.BindEmail, this,new IGGAccountBind.BindListener() 
		{
			@Override
			public void onBindFinished(boolean success, boolean hadBeenBound) 
			{
				Log.d("hh", "onBindFinished, success = "+ success + " hadBeenBound = " + hadBeenBound);
				if(success) 
				{
					// runOnUiThread makes setResult and finish run on the UI thread, whatever
					// thread calls the listener.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setResult(RESULT_OK, null);
							finish();
						}
					});
				} else {
					
					if(hadBeenBound)
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Intent resData = new Intent();
								Bundle bundle = new Bundle();
								bundle.putInt("ErrorCode", -7);
								resData.putExtras(bundle);
								setResult(RESULT_CANCELED, resData);
								finish();
							}
						});
					}
				}
			}
		});
	}
	
	private void showToast(final String message) 
	{
		// A single Toast is reused, so a new message replaces the shown text instead of queuing
		// another toast.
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
		System.out.println("GoogleBindActivity onActivityResult");
		// Only request code 1002 is handled. Other request codes, and result codes other than OK
		// or CANCELED, are ignored.
		switch (requestCode) 
		{
		case REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR:
			if (resultCode == RESULT_OK) 
			{
				performBind();
			} else if (resultCode == RESULT_CANCELED) {
				showToast("User Canceled!");
				Intent resData = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("ErrorCode", -2);
				resData.putExtras(bundle);
				setResult(RESULT_CANCELED, resData);
				finish();
			}
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		googleBindInstance = this;

		performBind();
	}

}
