/*
 * Receives push broadcasts and branches on the integer "action" extra. For a message payload it
 * parses the bytes as JSON, reads "m_qid" and asks IGGMobileDeviceService to mark that message as
 * arrived online or offline; isAppInForeground picks which. For a client id it compares the id
 * with the one held by IGGGeTuiPushStorageService. It registers the device only when the two
 * differ, and stores the new id only after registration succeeds. All network results arrive
 * through listeners that log the outcome.
 */
package com.syvitia.sdk.push;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.service.IGGMobileDeviceService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类用户接收个推推送事件
 * 
 * 
 */
public class IGGGeTuiIntentService extends BroadcastReceiver {

	private static final String TAG = "IGGGeTuiIntentService";

	/**
	 * Looks only at the single topmost running task. It takes the package name from the SDK's
	 * application when one is set and falls back to the broadcast context otherwise. Returns false
	 * when the task list is empty or when the top activity belongs to another package.
	 */
	public boolean isAppInForeground(Context context) {
		ActivityManager am;
		List<ActivityManager.RunningTaskInfo> list;
		if (IGGSDK.sharedInstance().getApplication() != null) {
			am = (ActivityManager) IGGSDK.sharedInstance().getApplication()
					.getSystemService(Context.ACTIVITY_SERVICE);
			list = am.getRunningTasks(1);
			if (!list.isEmpty()
					&& list.get(0).topActivity.getPackageName().equals(
							IGGSDK.sharedInstance().getApplication()
									.getPackageName()))
				return true;
		} else {
			am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			list = am.getRunningTasks(1);
			if (!list.isEmpty()
					&& list.get(0).topActivity.getPackageName().equals(
							context.getPackageName()))
				return true;
		}

		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d(TAG, "onReceive() action:" + bundle.getInt("action"));
		// Both branches key off the same "action" int; any other value reaches default and is
		// ignored.
		switch (bundle.getInt("action")) {
		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");
			String qid = null;
			if (payload != null) {
				String data = new String(payload);
				Log.d(TAG, "Get payload data:" + data);
				if (data != null) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(data);
						// getString throws JSONException when "m_qid" is absent, so no marking
						// request is sent and control lands in the catch below, which only logs.
						qid = jsonObject.getString("m_qid");
						Log.i(TAG, "Received messageId: " + qid);

						// 如果是收到某个Message消息，则更新此条Message的状态
						String queue_state = null;
						//判断app是在前台还是后台，更新消息队列状态
						if (isAppInForeground(context)) {
							Log.i(TAG, "Received message when app in foreground");
							queue_state = IGGMobileDeviceService.MESSAGE_STATE_ONLINE_ARRIVAL;
						} else {
							Log.i(TAG, "Received message when app in background");
							queue_state = IGGMobileDeviceService.MESSAGE_STATE_OFFLINE_ARRIVAL;
						}

						Log.i(TAG, "State of queue to be updated to: " + queue_state);
						// 更新qid至服务器
						IGGMobileDeviceService deviceService = new IGGMobileDeviceService();
						deviceService.markMessage(qid, (queue_state),
								new IGGMobileDeviceService.messageMarkingListener() {

									@Override
									public void onMessageMarkingFinished(IGGError error, boolean result) {

										if (result) {
											Log.i(TAG, "markMessage success");
										} else {
											Log.i(TAG, "markMessage failed");
										}
									}
								});

					} catch (JSONException e) {
						Log.w(TAG, "Data format error:" + data);
						Log.w(TAG, "Data format error:" + e.getMessage());
					}

				}
			}

			break;

		case 10002:
			// 获取ClientID(CID)
			String registrationId = bundle.getString("clientid");
			Log.d(TAG, "registrationId:" + registrationId);

			// 填充本地存储对象
			IGGGeTuiPushStorageService iggGeTuiPushStorageService = new IGGGeTuiPushStorageService();
						
			// 比较是否和上次存储的已注册的registrationId相同
			String currentRegistrationId = iggGeTuiPushStorageService.currentRegId();
			String currentIGGId = iggGeTuiPushStorageService.currentIGGId();
			
			// Registration runs only when the pushed id differs from the stored one, and the
			// stored IGG id is sent along with it. An unchanged id is just logged.
			if(!currentRegistrationId.equals(registrationId)) {				
				Log.d(TAG, "storaged registrationId: " + currentRegistrationId);
				Log.d(TAG, "current registrationId: " + registrationId);
				
				IGGMobileDeviceService iggMobileDevcieService = new IGGMobileDeviceService();
				iggMobileDevcieService.registerDevice(registrationId, currentIGGId, new IGGMobileDeviceService.DeviceRegistrationListener() {

					@Override
					public void onDeviceRegistrationFinished(IGGError result) {
						// The new id is written to storage only on success, so after a failure the
						// old id stays and the next broadcast carrying this id attempts
						// registration again.
						if (result.isOccurred()) {
							Log.d(TAG, "registrationId:" + registrationId + " Registered Device  failure");
						} else {
							Log.d(TAG, "registrationId:" + registrationId + " Registered Device  successfully");
							// 存储业务信息
							iggGeTuiPushStorageService.setRegId(registrationId);
						}

					}
				});
				
				
			}else {
				Log.d(TAG, "registrationId: " + registrationId + " has already been registered");
			}
			
			break;
		default:
			break;
		}
	}
}
