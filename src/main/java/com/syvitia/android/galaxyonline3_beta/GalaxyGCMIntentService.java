/*
 * Shows a push message as a status-bar notification, but only while the stored "GcmStatus"
 * preference is above zero. messageHandler reloads that preference into the static
 * GalaxyGCMReceiver.g_gcmStatus, which the receiver also writes. It then reads the "msg" extra and
 * passes it, with the launch activity class, to generateNotification. That method builds a
 * notification whose tap opens the launch activity, and posts it.
 */
package com.syvitia.android.galaxyonline3_beta;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syvitia.galaxy2.GalaxyOnline2;
import com.syvitia.sdk.push.IGGGCMIntentService;

public class GalaxyGCMIntentService extends IGGGCMIntentService {
	public static final String TAG = "GalaxyGCMIntentService";
	
	public GalaxyGCMIntentService()
	{
		super(GalaxyOnline2.GO3_Sender_ID);
	}
	
	// custom the notification
	private  void generateNotification(Context context, String msg,Class<?> activityClass) {
		Log.d("hh", "Step(3) generateNotification");
		
		String appName = notificationTitle(context);
		
		Intent notificationIntent = new Intent(context, activityClass);
		
		// With SINGLE_TOP and CLEAR_TOP, a tap brings an existing instance of the activity to the
		// front and closes anything above it, instead of stacking a new copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		PendingIntent intent =
	            PendingIntent.getActivity(context, 0, notificationIntent, 0);
		
		int API_VERSION = 0 ;
		try
		{
			API_VERSION = Build.VERSION.SDK_INT;
		}
		catch (NumberFormatException e)
		{
			
		}
		Notification notification;
		// Notification.Builder first exists at HONEYCOMB (API 11), so older devices use the
		// constructor plus setLatestEventInfo.
		if (API_VERSION < android.os.Build.VERSION_CODES.HONEYCOMB) {
			notification = new Notification(R.drawable.ic_launcher, msg, System.currentTimeMillis());
			notification.setLatestEventInfo(context, appName, msg, intent);
	        
		} else {
			Bitmap icon = BitmapFactory.decodeResource(getResources(), 
					R.drawable.ic_launcher);
			notification = new Notification.Builder(context)
		            .setWhen(System.currentTimeMillis())
		            .setSmallIcon(R.drawable.ic_launcher)
		            .setContentIntent(intent)
		            .setContentTitle(appName)
		            .setContentText(msg)
		            .setLargeIcon(icon)
		            .build();
		}
		 // Hide the notification after its selected    
		notification.flags |= Notification.FLAG_AUTO_CANCEL;  
		// Assigning defaults, rather than or-ing into it, leaves lights as the only default, so
		// there is no default sound or vibration.
		notification.defaults = Notification.DEFAULT_LIGHTS;
		NotificationManager notificationManager = (NotificationManager) 
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is fixed at 0, so each new message replaces the previous notification instead of
		// adding another.
		notificationManager.notify(0, notification);    
		}
	
	@Override
	protected void messageHandler(Context context,Intent intent)
	{
		// The default is 1, so notifications stay on until the preference is saved as 0 or below.
		GalaxyGCMReceiver.g_gcmStatus = PreferenceManager
				.getDefaultSharedPreferences(this)
				.getInt("GcmStatus", 1);
		Log.d("hh", "Step(2) messageHandler, status = " + GalaxyGCMReceiver.g_gcmStatus);
		if(GalaxyGCMReceiver.g_gcmStatus > 0)
		{
			try {
				String msg = intent.getExtras().getString("msg");
				
				generateNotification(context, msg, this.getLaunchActivity(context));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} 
		}
	}
	
}
