/*
 * Manages GCM push registration through a lazily created singleton. initialize checks a
 * registration ID cached in LocalStorage. If none is valid for the current app version, a worker
 * thread registers with GCM and posts the ID to a handler created with the singleton. That handler
 * reports the ID to the backend through IGGMobileDeviceService; on success it caches the ID and
 * broadcasts success, otherwise it broadcasts failure. Broadcasts use one action that receivers
 * added with registerReceiver listen for, and onDestroy unregisters them. Static helpers mark
 * incoming messages as arrived (foreground or background), and onMessageRead marks them read.
 */
package com.syvitia.sdk.push;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.service.IGGMobileDeviceService;
import com.syvitia.util.LocalStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


public class IGGGCMPushNotification implements IIGGPushNotification 
{
	private static final String TAG = "IGGPushNotification";
	/**
	 * Message code posted by showMsg; it is the only code the constructor's handler acts on.
	 */
	public static final int REGISTERREQUEST = 2;
	/**
	 * LocalStorage key for the cached ID. PROPERTY_APP_VERSION stores the versionCode the ID was
	 * saved under.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";

	private static IGGGCMPushNotification instance = null;
	/**
	 * Created in the constructor, so registration results are handled on the thread that first
	 * called sharedInstance, and that thread needs a Looper.
	 */
	private Handler hander;
	private GoogleCloudMessaging gcm;
	private AsyncTask<Void, Void, Void> registerTask;
	/**
	 * Starts true and becomes false if Play Services is unavailable or checkDevice rejects the
	 * device. initialize does not consult it, so callers check isSupported themselves.
	 */
	private boolean isSupported;

	private Context context;
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private LocalStorage storage;

	/**
	 * Guards initialize and uninitialize so that repeated calls do nothing until the state flips.
	 */
	private boolean isInitialized;

	/**
	 * String object with key = "com.syvitia.sdk.push.NOTIFICATION_ACTION"
	 */
	private static final String NOTIFICATION_ACTION = "com.syvitia.sdk.push.NOTIFICATION_ACTION";

	/**
	 * String object with key = "com.syvitia.sdk.push.NOTIFICATION_ACTION"
	 */
	public static final String BROADCAST_EXTRA_KEY = "com.syvitia.sdk.push.NOTIFICATION_ACTION";

	/**
	 * Reference to the list of registered message receivers
	 */
	private ArrayList<BroadcastReceiver> registeredMessageReceivers;

	/**
	 * @return a reference to the {@link IGGGCMPushNotification} instance
	 */
	public static IGGGCMPushNotification sharedInstance() 
	{
		// The first call runs the constructor. That requires IGGSDK's application to be set
		// already and a Looper on the calling thread for the handler.
		if (instance == null) 
		{
			instance = new IGGGCMPushNotification();
		}
		return instance;
	}
	
	@Override
	public boolean isSupported()
	{
		return this.isSupported;
	}
	
	/**
	 * Private, so the only instances come from sharedInstance.
	 */
	private IGGGCMPushNotification() 
	{
		this.isInitialized = false;
		this.isSupported = true;
		this.hander = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				super.handleMessage(msg);
				switch (msg.what) 
				{
					case REGISTERREQUEST: {
							// The map holds the registrationId and iggId keys written by showMsg.
							HashMap<String, String> map = (HashMap<String, String>) msg.obj;
							final String registrationId = map.get("registrationId");
							String iggId = map.get("iggId");
							Log.i(TAG, "registrationId :" + registrationId);

							IGGMobileDeviceService deviceService = new IGGMobileDeviceService();

							/*
							 * Registration was successful, now send the
							 * registration Id to the server
							 */
							deviceService.registerDevice(registrationId, iggId, new IGGMobileDeviceService.DeviceRegistrationListener() {
										
										@Override
										public void onDeviceRegistrationFinished(IGGError error) 
										{	
											// The ID is cached only after the backend accepts it.
											// A failed backend call leaves nothing stored, so the
											// next initialize registers again.
											if (error.isNone()) 
											{
												// Save registrationId on app version to the preferences
												storeRegistrationId(registrationId);
												// Send broadcast to application
												sendBroadcast(IGGSDKConstant.GCM_REGISTERED_SUCCESS_INFO);
											} 
											else 
											{
												sendBroadcast(IGGSDKConstant.GCM_REGISTERED_FAIL_INFO);
											}

										}
									});

						}
						break;
				}
			}
		};

		// Taken from IGGSDK at construction; this context is then used for storage, receivers and
		// broadcasts.
		context = IGGSDK.sharedInstance().getApplication();

		//! Check the availability of the Google Play Services APK 
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) 
		{
			Log.i(TAG,"This device GCM is not supported. No valid Google Play Services APK found");
			this.isSupported = false;
		} 
		try 
		{
			// checkDevice throws UnsupportedOperationException when the GCM framework package is
			// missing, and that only clears isSupported. checkManifest runs in either case.
			GCMRegistrar.checkDevice(context);
		} 
		catch (UnsupportedOperationException e)
		{
			Log.e(TAG,"GCM does not been supported by this device, package com.google.android.gsf not found");
			this.isSupported = false;
		}
		GCMRegistrar.checkManifest(context);
	}

	/**
	 * Unregisters the broadcast receivers and closes GCM
	 */
	@Override
	public void onDestroy() 
	{
		// gcm is assigned by initialize, uninitialize or the registration thread. onDestroy closes
		// it last, after the task and receivers, if one was assigned.
		if (this.registerTask != null) 
		{
			this.registerTask.cancel(true);
		}

		if (this.registeredMessageReceivers != null) 
		{
			Log.e(TAG, "Destroy unregister Receiver service");
			for (BroadcastReceiver rec : this.registeredMessageReceivers) 
			{
				if (rec != null) 
				{
					// Each entry in the list is unregistered once.
					this.context.unregisterReceiver(rec);					
				}
			}
		}
		// Clearing the list lets a later registerReceiver start a fresh one.
		this.registeredMessageReceivers = null;
		if (this.gcm != null) {
			this.gcm.close();
		}
	}

	@Override
	public IIGGPushNotification initialize(String iggId) 
	{
		if (!this.isInitialized) 
		{	
			this.isInitialized = true;
			/*
			 * Register for notifications if no registration Id is stored yet.
			 */
			this.gcm = GoogleCloudMessaging.getInstance(context);
			String regId = this.getRegistrationId(context);

			// An empty result means no ID is cached or the app version changed since it was
			// stored. Registration then runs in the background and initialize returns right away.
			if (regId.equals("")) 
			{
				this.gcmRegisterDevice(iggId);
			} 
			else 
			{
				Log.i(TAG, " device successfully registered.registrationId Already exists. registrationId:" + regId);
			}
		}	
		return this;
	}

	@Override
	public void uninitialize() 
	{
		if (this.isInitialized) 
		{
			try 
			{	
				Log.e(TAG, "gcm start uninitialize");
				// Uses the same version check as initialize, so after an app update the stale ID
				// counts as absent and unregister is skipped.
				String regId = this.getRegistrationId(context);
				// The cache is cleared before unregister, so an IOException from unregister still
				// leaves no stored ID. isInitialized becomes false either way.
				if(!regId.equals("")){
					//! Unregister the device from GCM, if currently registered
					// Save empty registrationId on app version to the preferences
					storeRegistrationId("");
					if(gcm==null){
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					gcm.unregister();
					Log.e(TAG, "gcm uninitialize success");
				}	
			} 
			catch (IOException e) 
			{
				Log.i(TAG, "gcm uninitialize error: " + e.getMessage());
			}

			this.isInitialized = false;
		}
	}

	private void gcmRegisterDevice(final String iggId) 
	{
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try 
				{
					if (gcm == null)
					{
						Log.i(TAG, "GoogleCloudMessaging Start Initialization");
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					Log.i(TAG, "GoogleCloudMessaging Successful Initialization");
					// register blocks on the network, which is why it runs off the calling thread.
					// An IOException is only logged, leaving nothing cached and no broadcast sent.
					final String registrationId = gcm.register(IGGSDK.sharedInstance().getGCMSenderId());
					Log.i(TAG, "Device registered, registration ID=" + registrationId);
					// Hands the result to the handler's thread, where the backend call and
					// broadcast happen.
					showMsg(registrationId, iggId);
				} 
				catch (IOException ex) 
				{
					Log.e(TAG, "gcmRegisterDevice Error :" + ex.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Packs the ID and user ID into a map keyed registrationId and iggId and posts it as
	 * REGISTERREQUEST. sendMessage lets this be called from the worker thread.
	 */
	public void showMsg(String registrationId, String iggId) 
	{
		Message msg = new Message();
		msg.what = REGISTERREQUEST;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("registrationId", registrationId);
		map.put("iggId", iggId);
		msg.obj = map;
		this.hander.sendMessage(msg);
	}

	/**
	 * Returns the versionCode of the installed package. Looking up the app's own package is not
	 * expected to fail, so NameNotFoundException is rethrown unchecked.
	 */
	private static int getAppVersion(Context context) 
	{
		try 
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Returns the cached ID only if it was stored under the current versionCode. For example, an
	 * ID stored at 12 while running 13 gives "", which makes initialize register again.
	 */
	private String getRegistrationId(Context context) 
	{
		this.storage = new LocalStorage(IGGSDK.sharedInstance().getApplication(),"GCMInfo_file");

		String registrationId = this.storage.readString(IGGGCMPushNotification.PROPERTY_REG_ID);

		if (registrationId.equals("")) 
		{
			Log.i(TAG, "Registration not found.");
			return "";
		}
		int registeredVersion = this.storage.readInt(IGGGCMPushNotification.PROPERTY_APP_VERSION);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) 
		{
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Writes the ID together with the current versionCode. When uninitialize stores "", the
	 * version is written too, but getRegistrationId returns early on an empty ID and never reads
	 * it.
	 */
	private void storeRegistrationId(String regId) 
	{
		this.storage = new LocalStorage(IGGSDK.sharedInstance().getApplication(),"GCMInfo_file");
		int appVersion = getAppVersion(this.context);
		Log.i(TAG, "Saving registrationId: " + regId);
		this.storage.writeString(IGGGCMPushNotification.PROPERTY_REG_ID, regId);
		Log.i(TAG, "Saving registrationId on app version: " + appVersion);
		this.storage.writeInt(IGGGCMPushNotification.PROPERTY_APP_VERSION, appVersion);
	}

	public static void onMessage(final Context context, Intent intent) 
	{
		// m_qid is the message ID passed to markMessage; both values are read from the intent's
		// extras.
		final String message = intent.getExtras().getString("msg");
		final String messageId = intent.getExtras().getString("m_qid");
		Log.i(TAG, "Received message: " + message);
		Log.i(TAG, "Received messageId: " + messageId);

		/*
		 * The queue state depends on whether the app is in foreground ("5")
		 * or background ("2")
		 */
		String state = "";
		if (isAppInForeground(context)) 
		{
			Log.i(TAG, "Received message when app in foreground");
			state = IGGMobileDeviceService.MESSAGE_STATE_ONLINE_ARRIVAL;
		} 
		else 
		{
			Log.i(TAG, "Received message when app in background");
			state = IGGMobileDeviceService.MESSAGE_STATE_OFFLINE_ARRIVAL;
		}

		Log.i(TAG, "State of queue to be updated to: " + state);

		IGGMobileDeviceService deviceService = new IGGMobileDeviceService();

		// The marking result is only logged; nothing is retried and the app is not told.
		deviceService.markMessage(messageId, state,
				new IGGMobileDeviceService.messageMarkingListener() 
				{

					@Override
					public void onMessageMarkingFinished(IGGError error,boolean markedReceived) 
					{
						// success message logs here
						if (markedReceived) 
						{
							Log.i(TAG, "markMessage success");
						} 
						else 
						{
							// failure logs here
							Log.i(TAG, "markMessage failed");
						}
					}
				});
	}

	/**
	 * 
	 * @param context
	 *            - The current application context
	 * @return boolean - True if our application is the top one while running
	 *         and False if running in the background
	 */
	public static boolean isAppInForeground(Context context) 
	{
		boolean foreground = false;
		ActivityManager activityManger = (ActivityManager) context .getSystemService(Context.ACTIVITY_SERVICE);

		// Only the top task is fetched. The app counts as foreground when that task's top activity
		// belongs to this package.
		List<ActivityManager.RunningTaskInfo> taskList = activityManger.getRunningTasks(1);

		if (!taskList.isEmpty()) 
		{
			ComponentName topActivity = taskList.get(0).topActivity;
			if (topActivity.getPackageName().equals(context.getPackageName())) 
			{
				foreground = true;
			}
		}
		return foreground;
	}

	public void registerReceiver(BroadcastReceiver messageReceiver) 
	{
		Log.e(TAG, "register BroadcastReceiver");
		// Receivers listen for the same action that sendBroadcast uses, so they get the success or
		// failure info string under BROADCAST_EXTRA_KEY.
		context.registerReceiver(messageReceiver, new IntentFilter(NOTIFICATION_ACTION));

		/*
		 * Initialize the list of broadcast receivers if necessary.
		 */
		if (this.registeredMessageReceivers == null) 
		{
			Log.e(TAG, "init registeredMessageReceivers");
			this.registeredMessageReceivers = new ArrayList<BroadcastReceiver>();
		}

		// Save the message receiver.
		this.registeredMessageReceivers.add(messageReceiver);
	}
	
	/**
	 * Marks a message read with the offline-read state whatever the foreground state is; the
	 * result is only logged.
	 */
	public void onMessageRead(String messageId) 
	{
		IGGMobileDeviceService deviceService = new IGGMobileDeviceService();

		deviceService.markMessage(messageId, IGGMobileDeviceService.MESSAGE_STATE_OFFLINE_READ,
				new IGGMobileDeviceService.messageMarkingListener() 
				{
					@Override
					public void onMessageMarkingFinished(IGGError error, boolean markedRead) 
					{
						// success message logs here
						if (markedRead) 
						{
							Log.i(TAG, "onMessageRead success");
						} 
						else 
						{
							// failure logs here
							Log.i(TAG, "onMessageRead failed");
						}
					}
				});
	}

	/**
	 * Wraps one of the IGGSDKConstant info strings in an intent with NOTIFICATION_ACTION, sent
	 * through the stored application context.
	 */
	private void sendBroadcast(String message) 
	{
		Intent msgBroadcast = new Intent(NOTIFICATION_ACTION);
		msgBroadcast.putExtra(BROADCAST_EXTRA_KEY, message);
		context.sendBroadcast(msgBroadcast);
	}
}
