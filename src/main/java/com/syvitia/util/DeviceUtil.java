package com.syvitia.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceUtil {
	private static final String TAG = "DeviceUtil";
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * "yyyy-MM-dd HH:mm:ss" from one zone to another; the input is returned as is when it does not
	 * parse.
	 */
	private static String convert(String time, TimeZone from, TimeZone to) {
		SimpleDateFormat in = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		in.setTimeZone(from);
		SimpleDateFormat out = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		out.setTimeZone(to);
		try {
			return out.format(in.parse(time));
		} catch (ParseException e) {
			Log.w(TAG, "Unparsable time: " + time);
			return time;
		}
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getCountryCode(Context context) {
		return context.getResources().getConfiguration().locale.getCountry();
	}

	/**
	 * The device id, or "" when it can't be read (no permission, no telephony). Never null.
	 */
	public static String getIMEI(Context context) {
		String imei = null;
		try {
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephony.getDeviceId();
		} catch (Exception e) {
			Log.w(TAG, "IMEI unavailable: " + e.getMessage());
		}
		return imei == null ? "" : imei;
	}

	public static String getLanguage(Context context) {
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	/**
	 * The Wi-Fi MAC address, or null when there is none.
	 */
	public static String getLocalMacAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			return info == null ? null : info.getMacAddress();
		} catch (Exception e) {
			Log.w(TAG, "MAC unavailable: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Offset of the default zone from UTC, in hours.
	 */
	public static int getTimeZoneOffset() {
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
	}

	public static String localTimeToUTC(String localTime) {
		return convert(localTime, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
	}

	public static String UTCTimeToLocal(String utcTime) {
		return convert(utcTime, TimeZone.getTimeZone("UTC"), TimeZone.getDefault());
	}
}
