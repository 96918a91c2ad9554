/*
 * Maps an IDC to the collect-server endpoint for ad logs or login logs, as used by IGGLogger's
 * adLog and loginLog. Both methods share one pattern: for each IDC the endpoint depends on whether
 * IGGSDK.sharedInstance().getFamily() is FP, read at call time, so the result follows the SDK's
 * current family. An IDC outside the four cases yields an empty string.
 */
package com.syvitia.sdk.log;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;

public class IGGLoggerHelper {
	/**
	 * Returns the adlog.php endpoint for idc; for example, idc SG with a family other than FP
	 * selects the second SG URL.
	 */
	public static String ADXLogAPI(IGGSDKConstant.IGGIDC idc) {
		String serverUrl = "";
		switch (idc) {
		case SND:
			if (IGGSDK.sharedInstance().getFamily() == IGGSDKConstant.IGGFamily.FP)
				serverUrl = "http://collect.snd.partner.example/adlog.php";
			else
				serverUrl = "http://collect.snd.studio.example/adlog.php";
			break;
		case TW:
			if (IGGSDK.sharedInstance().getFamily() == IGGSDKConstant.IGGFamily.FP)
				serverUrl = "http://collect.partner.example/adlog.php";
			else
				serverUrl = "http://collect.tw.studio.example/adlog.php";
			break;
		case SG:
			if (IGGSDK.sharedInstance().getFamily() == IGGSDKConstant.IGGFamily.FP)
				serverUrl = "http://collect.sg.partner.example/adlog.php";
			else
				serverUrl = "http://collect.sg.studio.example/adlog.php";
			break;
		case NL:
			if (IGGSDK.sharedInstance().getFamily() == IGGSDKConstant.IGGFamily.FP)
				serverUrl = "http://collect.nl.partner.example/adlog.php";
			else
				serverUrl = "http://collect.nl.studio.example/adlog.php";
			break;
		// Unlisted IDCs fall through with serverUrl still empty, so callers receive "".
		default:
			break;
		}

		return serverUrl;
	}

	/**
	 * Uses the same IDC and family selection as ADXLogAPI but returns the loginlog.php path.
	 */
	public static String loginLogAPI(IGGSDKConstant.IGGIDC idc) {
		String serverUrl = "";
		switch (idc) {
		case SND:
			if (IGGSDK.sharedInstance().getFamily() == IGGSDKConstant.IGGFamily.FP)
				serverUrl = "http://collect.snd.partner.example/loginlog.php";
			else
				serverUrl = "http://collect.snd.studio.example/loginlog.php";
			break;
		case TW:
			if (IGGSDK.sharedInstance().getFamily() == IGGSDKConstant.IGGFamily.FP)
				serverUrl = "http://collect.partner.example/loginlog.php";
			else
				serverUrl = "http://collect.tw.studio.example/loginlog.php";
			break;
		case SG:
			if (IGGSDK.sharedInstance().getFamily() == IGGSDKConstant.IGGFamily.FP)
				serverUrl = "http://collect.sg.partner.example/loginlog.php";
			else
				serverUrl = "http://collect.sg.studio.example/loginlog.php";
			break;
		case NL:
			if (IGGSDK.sharedInstance().getFamily() == IGGSDKConstant.IGGFamily.FP)
				serverUrl = "http://collect.nl.partner.example/loginlog.php";
			else
				serverUrl = "http://collect.nl.studio.example/loginlog.php";
			break;
		default:
			break;
		}

		return serverUrl;
	}
}
