/*
 * Keeps one login session in a named LocalStorage store and in the static currentSession. Setters
 * write each field straight through to storage. quickCreate writes all fields and then reloads
 * them with restoreAsCurrent, so callers receive the object read back from storage. Expiry times
 * are held in local time in memory and converted to UTC on the way into storage and back on the
 * way out. verifyIfNeed compares that expiry with the clock and, when the key is within an hour of
 * expiring or has no expiry, renews it with a key login; if the server returns no IGG id, it wipes
 * the stored fields.
 */
package com.syvitia.sdk.account;

import android.util.Log;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant.IGGLoginType;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.service.IGGLoginService;
import com.syvitia.sdk.service.IGGLoginService.LoginOperationListener;
import com.syvitia.util.DeviceUtil;
import com.syvitia.util.LocalStorage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * IGGAccountSession represents the account session persisted in local storage.
 *
 */
public class IGGAccountSession {

	public final static String TAG = "IGGLoginSession";
	/**
	 * Extras share the session storage file under this prefix; for example, key "email" is stored
	 * as "com.syvitia.sdk.account.session.extra.email".
	 */
	private final static String EXTRA_DATA_KEY_PREFIX = "com.syvitia.sdk.account.session.extra.";
	
	/**
	 * isExpired means the stored expiry has passed; isExpiredResolvedFromServer means the server
	 * refused the key during renewal. Both false means the session may be used.
	 */
	public interface IGGSessionListener {
		public void onSessionExpired(boolean isExpired, boolean isExpiredResolvedFromServer, IGGAccountSession session);
	}
	
	/**
	 * restoreAsCurrent and quickCreate replace this; invalidateCurrentSession sets it to null
	 * without touching storage.
	 */
	public static IGGAccountSession currentSession = null;
	public final static String storageName = "igg_login_session";
	private String IGGId;
	private String accessKey;
	private String timeToVerify;
	private IGGLoginType loginType;
	private boolean hasBind;
	
	/**
	 * Every instance opens the same storage name, so all instances read and write one shared set
	 * of keys.
	 */
	private LocalStorage storage = new LocalStorage(IGGSDK.sharedInstance().getApplication(), storageName);
	
	/**
	 * Reset current session.
	 * @return
	 */
	public static IGGAccountSession invalidateCurrentSession() {
		Log.d(TAG, "invalidateCurrentSession");
		currentSession = null;
		return currentSession;
	}
	
	/**
	 * Create an account session, store it in local storage and restore it as current session.
	 * @param loginType
	 * @param igg_id
	 * @param accessKey
	 * @param hasBind
	 * @param timeToVerify
	 * @return
	 */
	public static IGGAccountSession quickCreate(IGGLoginType loginType, String igg_id, String accessKey, boolean hasBind, String timeToVerify) {
		IGGAccountSession newSession = new IGGAccountSession();
		newSession.setLoginType(loginType);
		newSession.setIGGId(igg_id);
		newSession.setAccesskey(accessKey);
		newSession.setHasBind(hasBind);

		// An empty time skips conversion and is stored as empty, which verifyIfNeed treats as
		// having no expiry.
		if (!timeToVerify.equals("")) {
			timeToVerify = DeviceUtil.localTimeToUTC(timeToVerify);
		}
		newSession.setTimeToVerify(timeToVerify);
		
		Log.d(TAG ,"quickCreate => loginType: " + loginType.name() 
				+ "|IGGId: "+ igg_id  
				+ "|accesskey: "+ maskSecret(accessKey)
				+ "|hasBind: "+ hasBind
				+ "|timeToVerify(UTC):"+ timeToVerify
					);
		
		// Returns a new instance built from storage, not newSession.
		return restoreAsCurrent();
	}
	
	/**
	 * Restore an account session from local storage and set it as currentSession if success.
	 * @return 
	 */
	public static IGGAccountSession restoreAsCurrent() {

		LocalStorage sessionStorage = new LocalStorage(IGGSDK.sharedInstance().getApplication(), storageName);
		String s = sessionStorage.readString("loginType");

		IGGLoginType type;
		try {
			// An unknown stored name falls back to NONE, which isValid rejects.
			type = IGGLoginType.valueOf(s);
		} catch (IllegalArgumentException e) {
			type =  IGGLoginType.NONE;
		}
	
		IGGAccountSession newSession = new IGGAccountSession();
		newSession.loginType = type;
		newSession.IGGId = sessionStorage.readString("IGGId");
		newSession.accessKey = sessionStorage.readString("accesskey");
		newSession.hasBind = sessionStorage.readBoolean("hasBind");
		// stored time is UTC, convert it to local time
		if (!sessionStorage.readString("timetoverify").equals("")) {
			newSession.timeToVerify =  DeviceUtil.UTCTimeToLocal(sessionStorage.readString("timetoverify"));
		} else {
			newSession.timeToVerify="";
		}

		
		Log.d(TAG, "loginType: "+ type.name() 
				+ "|IGGId: "+ newSession.IGGId 
				+ "|accesskey: "+ maskSecret(newSession.accessKey)
				+ "|hasBind: "+ newSession.hasBind
				+ "|timeToVerify(local):"+ newSession.timeToVerify
				);
		
		// Replaced even when the stored data is empty or invalid.
		IGGAccountSession.currentSession = newSession;
		return IGGAccountSession.currentSession;
	}
	
	// keeps secret values out of the log
	private static String maskSecret(String secret) {
		return (secret == null || secret.equals("")) ? "" : "***";
	}
	
	public synchronized void dumpAll() {
		Log.i(TAG, "dumpAll start");		
		
		for(Map.Entry<String, ?> item: storage.getAll().entrySet()) {
			// Only the accesskey entry is masked; extras and other fields are logged as stored.
			String value = "accesskey".equals(item.getKey()) ? maskSecret(item.getValue().toString()) : item.getValue().toString();
			Log.i(TAG, String.format("%s:%s",item.getKey(), value));
		}
		
		Log.i(TAG, "dumpAll end");
	}
	
	public synchronized void dumpExtra() {
		Log.i(TAG, "dumpExtra start");		
		
		for(Map.Entry<String, ?> item: storage.getAll().entrySet()) {
			if (item.getKey().startsWith(EXTRA_DATA_KEY_PREFIX)) {
				// Keys are logged without the prefix, e.g. "email" rather than the full stored
				// key.
				Log.i(TAG, String.format("%s:%s",item.getKey().substring(EXTRA_DATA_KEY_PREFIX.length()), item.getValue().toString()));
			}
		}
		
		Log.i(TAG, "dumpExtra end");
	}
	
	public synchronized void dumpToLogCat() {
		Log.i(TAG, "Session loginType: " + loginType);
		Log.i(TAG, "Session IGG Id: " + IGGId);
		Log.i(TAG, "Session accessKey: " + maskSecret(accessKey));
		Log.i(TAG, "Session accessKey timeToVerify: " + timeToVerify);		
		Log.i(TAG, "Session bind state: " + hasBind);	
		
		dumpExtra();
	}
	
	public synchronized String getAccesskey() {
		return accessKey;
	}
	
	public synchronized Map<String, String> getExtra() {
		
		// Built fresh from storage on each call. Extras written for an earlier session remain
		// until overwritten, since nothing here removes keys.
		Map<String, String> extra = new HashMap<String,String>();
		for(Map.Entry<String, ?> item: storage.getAll().entrySet()) {
			if (item.getKey().startsWith(EXTRA_DATA_KEY_PREFIX)) {
				extra.put(item.getKey().substring(EXTRA_DATA_KEY_PREFIX.length()), item.getValue().toString());
			}
		}
		
		return extra;
	}
	
	/**
	 * Get the IGG ID of current session.
	 * @return
	 */
	public synchronized String getIGGId() {
		return IGGId;
	}
	
	public synchronized IGGLoginType getLoginType() {
		return loginType;
	}

	public synchronized String getTimeToVerify() {
		return timeToVerify;
	}
	
	/**
	 * Check whether the account of this session is bound.
	 * @return
	 */
	public synchronized boolean isHasBind() {
		return hasBind;
	}
	
	/**
	 * Check the session if valid.
	 * @return
	 */
	public boolean isValid() {
		Log.i(TAG, "In isValid");
		
		//check accessKey
		boolean isAccessKeyOK = false;
		// Only the login type and key are checked; the IGG id and expiry are not looked at here.
		if (loginType == IGGLoginType.NONE) {
			isAccessKeyOK = false;
		} else {
			if (accessKey.equals("")) {
				isAccessKeyOK = false;
			} else {
				isAccessKeyOK = true;
			}
		}
		
		if( isAccessKeyOK ) {
			Log.i(TAG, "Session is valid");
		} else {
			Log.w(TAG, "Session is invalid");
		}
		
		Log.i(TAG, "Out isValid");
		return isAccessKeyOK;
	}
	
	public synchronized void setAccesskey(String accessKey) {
		// Null is stored as an empty string, which isValid treats as having no key.
		this.accessKey = accessKey!=null?accessKey:"";
		storage.writeString("accesskey", this.accessKey);
	}

	public synchronized void setExtra(Map<String,String> extra) {
		for (Map.Entry<String, String> item: extra.entrySet()) {
			storage.writeString(EXTRA_DATA_KEY_PREFIX + item.getKey(), item.getValue());
		}
	}
	
	public synchronized void setHasBind(boolean hasBind) {
		this.hasBind = hasBind;
		storage.writeBoolean("hasBind", this.hasBind);
	}
	
	public synchronized void setIGGId(String igg_id) {
		this.IGGId = igg_id!=null?igg_id:"";
		storage.writeString("IGGId", this.IGGId);
	}
	
	public synchronized void setLoginType(IGGLoginType loginType) {
		this.loginType = loginType;
		storage.writeString("loginType", this.loginType.name());
	}
	
	public synchronized void setTimeToVerify(String timeToVerify) {
		this.timeToVerify = timeToVerify!=null?timeToVerify:"";
		storage.writeString("timetoverify", this.timeToVerify);
	}
	
	/**
	 * Works from storage, not from this instance: it reloads the session, then reports through the
	 * listener, either directly or after the renewal request returns.
	 */
	public void verifyIfNeed(final IGGSessionListener listener) {
		// renew the accesskey when it is about to expire
		
		final IGGAccountSession session = restoreAsCurrent();
		if (session.isValid()) {
			Log.i(TAG, "Session fetched from local storage is valid:");
			session.dumpToLogCat();
		
			String expiryTime = session.getTimeToVerify();
			String needsRenewal="0";
			String storedAccessKey=session.getAccesskey();
			try {
				if (!expiryTime.equals("")) {
					// Same pattern as the local-time strings produced by getExpireTime and by the
					// renewal below.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);					
					Date now = new Date();
					Date endDate = sdf.parse(expiryTime);
					if (now.getTime()>= endDate.getTime()){					
						Log.i(TAG, "The current time is greater than the period of time");

						/* clean and return session as invalid */
						quickCreate(IGGLoginType.GUEST, "", "", false,"");
						invalidateCurrentSession();
						
						listener.onSessionExpired(true, false, session);
						return;
					} else {
						long timeLeft = (endDate.getTime()-now.getTime()); // in ms

						// 1000*60*60 = 3,600,000 ms, or one hour. For example, an expiry 30
						// minutes away leaves 1,800,000 ms and triggers renewal, while one 2 hours
						// away reports the session as usable.
						if (timeLeft<=1000*60*60) {
							 Log.i(TAG, "The current time period of time of less than One hour away");
							 needsRenewal="1";
								
							} else {
								Log.i(TAG, "Local seesion normal, not expired");
								listener.onSessionExpired(false, false, session);
							}
			           }
					} else {
						// A stored key without an expiry is always sent for renewal.
						if (!storedAccessKey.equals("")) {
							Log.i(TAG, "Local effective time is empty, Session accessKey is not empty");
							needsRenewal="1";
						} else {
							Log.i(TAG, "No Local seesion");
							listener.onSessionExpired(false, false, session);
						}
					}
					
					
					// needsRenewal "1" means the key needs server renewal: it either expires
					// within an hour or has no stored expiry.
					if (needsRenewal.equals("1")) {
					//对accesskey 进行有效性验证
						IGGLoginService loginSrv = new IGGLoginService();
				
						loginSrv.keyLogin(storedAccessKey, new LoginOperationListener() {
							
							@Override
							public void onLoginOperationFinished(IGGError error,
									Map<String, Object> output) {
								if (error.isOccurred()) {
									Log.e(TAG, " Because the network can not connect, accesskey could not be verified");
									// Not expired by the local clock, so the stored session stays.
									listener.onSessionExpired(false, false, session);
								} else {
									String iggId = (String)output.get("IggId");	
									if (iggId!=null && !iggId.equals("")) {
										// keep_time arrives as a string of seconds. The new expiry
										// is now plus keepTime × 1000 ms in long arithmetic, so
										// "2592000" gives a time 30 days ahead.
										long keepTime = Long.parseLong((String)output.get("keep_time"));
										SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
										String dateString = formatter.format(new Date().getTime() + keepTime * 1000);
										// quickCreate then rewrites this expiry together with the
										// renewed key, id and bind flag, keeping the original
										// login type.
										session.setTimeToVerify(dateString);	
										IGGAccountSession.quickCreate(session.loginType, output.get("IggId").toString(), (String)output.get("AccessKey"), 
												((String)output.get("hasbind")).equals("1"),dateString);
										Log.i(TAG, "after  accesskey expirtion time have updated,Session fetched from local storage is valid:");
										session.dumpToLogCat();
										// The listener gets the pre-renewal object: its expiry is
										// updated in memory, but its key field still holds the old
										// value, while currentSession holds the renewed fields.
										listener.onSessionExpired(false, false, session);
									} else {
										Log.i(TAG, "accesskey expirtion from local storage is Invalid");
										 /* clean and return session as invalid */
										quickCreate(IGGLoginType.GUEST, "", "", false,"");
										invalidateCurrentSession();
										// Reported as a server-side expiry, which login() treats
										// as expired.
										listener.onSessionExpired(false, true, session);
									}

								}

							}
						});
					}
					
				
			} catch (ParseException e) {
				e.printStackTrace();
			}				
		} else {
			listener.onSessionExpired(false, false, session);
		}
	}
}
