/*
 * Builds a guest identity from a validated domain and subject, and derives its identifier on first
 * request by MD5-hashing "domain.subject.deviceRegisterId.currentTimeMillis", then caching the
 * lowercased hash. The constructor runs both setters, so an instance only exists if both values
 * passed their patterns. setIdentifier only logs a warning, so the cached value can come only from
 * getIdentifier. Because the timestamp is part of the source, instances created in different
 * milliseconds get different identifiers on the same device.
 */
package com.syvitia.sdk.account;

import android.util.Log;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.util.MD5;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 用于刷新游客账号 */
public final class IGGFakeGuest extends IGGGuest {

	public final static String TAG = "IGGFakeGuest";
	protected String domain;
	protected String subject;
	
	public IGGFakeGuest(String domain, String subject) throws Exception {
		setDomain(domain);
		setSubject(subject);
	}
	
	public static IGGFakeGuest quickCreate(String domain, String subject) throws Exception {
		return new IGGFakeGuest(domain, subject);
	}
	
	public String getDomain() {
		return domain;
	}

	/**
	 * Computed once and then cached, so later calls return the same hash even though the clock has
	 * moved on. Throws when the device register ID is null.
	 */
	public String getIdentifier() throws Exception {
		if (identifier == null) {
			String legacyIdentifier = getReadableIdentifier();
			if (legacyIdentifier == null) {
				throw new Exception("IGGSDK.sharedInstance().getDeviceRegisterId() return NULL");
			}
			Log.i(TAG, "Source of identifier is: " + legacyIdentifier);
			// Locale.US keeps the lowercasing of the hex digits independent of the device's
			// locale.
			identifier = new MD5().getMD5ofStr(legacyIdentifier).toLowerCase(Locale.US);
		}
		return identifier;
	}

	public String getReadableIdentifier() {
		String deviceRegisterId = IGGSDK.sharedInstance().getDeviceRegisterId();
		// Example: domain "ab.game-1", subject "s1", register ID "X", time 1000 gives
		// "ab.game-1.s1.X.1000". The string is built even when the ID is null, but it is discarded
		// in that case.
		String r = String.format("%s.%s.%s.%s", domain, subject, deviceRegisterId, System.currentTimeMillis());
		
		return deviceRegisterId == null ? null : r;
	}

	public String getSubject() {
		return subject;
	}

	public void setDomain(String domain) throws Exception {
		// Requires 2 to 5 letters, a dot, then letters, digits or hyphens. The anchors make find()
		// cover the whole string, so "abc.my-game" passes and "a.game" throws. A null domain fails
		// inside matcher().
		Pattern p = Pattern.compile("^[a-z]{2,5}\\.[a-z0-9\\-]+$", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(domain);
		if (m.find()) {
			this.domain = domain;
		} else {
			throw new Exception("Invalid domain with wrong format");
		}
	}

	public void setIdentifier(String identifier) throws Exception {
		Log.w(TAG, "setIdentifier is not supported in IGGFreshFakeGuest");
	}

	public void setSubject(String subject) throws Exception {
		// Only letters, digits and hyphens: "room-7" is accepted, while "room_7" or "" throws.
		Pattern p = Pattern.compile("^[a-z0-9\\-]+$", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(subject);
		if (m.find()) {
			this.subject = subject;
		} else {
			throw new Exception("Invalid subject with wrong format");
		}
	}
}
