/*
 * Receives push broadcasts and forwards them to GalaxyGCMIntentService as a wakeful service while
 * the stored "GcmStatus" is above zero. Before forwarding, it swaps a numeric "msg" extra for one
 * of the localized strings. The same intent then goes on, retargeted, to the service.
 */
package com.syvitia.android.galaxyonline3_beta;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syvitia.sdk.push.IGGGcmBroadcastReceiver;

public class GalaxyGCMReceiver extends IGGGcmBroadcastReceiver{
	/**
	 * Shared with GalaxyGCMIntentService; both overwrite it from the "GcmStatus" preference on
	 * each message.
	 */
	public static int g_gcmStatus = 1;
	
	/**
	 * Order matters: payload "1" selects gcm_msg_1, and payload "5" selects gcm_msg_5.
	 */
	static int[] GALAXY_MSG_LIST = {	R.string.gcm_msg_1,
										R.string.gcm_msg_2,
										R.string.gcm_msg_3,
										R.string.gcm_msg_4,
										R.string.gcm_msg_5,
								};
	
	@Override
	public void onReceive(Context context, Intent intent) {
		g_gcmStatus = PreferenceManager
				.getDefaultSharedPreferences(context)
				.getInt("GcmStatus", 1);
		Log.d("hh", "Step(1) onReceive, status = " + g_gcmStatus);
		if(g_gcmStatus > 0)
		{			
			String msgString = intent.getStringExtra("msg");
			String gcmQID = intent.getStringExtra("m_qid");
			
			Log.e("hh","msg = " + msgString + " msgid = " + gcmQID);
			
			if (msgString != null)
			{
				try
				{
					int msgId = Integer.parseInt(msgString);
					// The payload is 1-based. For example, "3" becomes index 2, which is
					// gcm_msg_3. "0" or "6" fall outside the range, and non-numeric text lands in
					// the catch; both leave "msg" as it was.
					msgId --;
					if(msgId>=0 && msgId<GALAXY_MSG_LIST.length)
					{
						String msg = context.getResources().getString(GALAXY_MSG_LIST[msgId]);
						intent.putExtra("msg", msg);
					}
				}
				catch(Exception e)
				{
					Log.e("hh","msg not number");
				}
					
			}
			
			// The component points the original intent, with any rewritten "msg", at the service
			// in this same package.
			ComponentName comp = new ComponentName(context.getPackageName(),
					GalaxyGCMIntentService.class.getName());
			// Start the service, keeping the device awake while it is
			// launching.
			startWakefulService(context, (intent.setComponent(comp)));
			setResultCode(Activity.RESULT_OK);
			
			Log.e("hh", "onReceive End");
		}
	}

}
