/*
 * Builds signed web page URLs for the current game's forum, live chat, service and payment chat
 * pages, all on a host chosen once by the SDK family. Each builder reads the game ID from the
 * IGGSDK singleton at call time. The access key and IGG ID come from the current account session,
 * so a URL built before login carries empty values.
 */
package com.syvitia.sdk;

import android.net.Uri;
import android.os.Build;

import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.util.DeviceUtil;

/**
 * 用于生成各种 URL.
 */
public class IGGURLBundle {

	private String dnsUrl;
	private static IGGURLBundle instance;
	
	/**
	 * The host is fixed when the singleton is first created, so the SDK family must be set before
	 * the first sharedInstance call; a later change of family is not seen here.
	 */
	private IGGURLBundle() {
        if (IGGSDK.sharedInstance().getFamily() == IGGSDKConstant.IGGFamily.FP) {
            dnsUrl = "https://goto.partnerfamily.example";
        } else {
            dnsUrl = "https://goto.gamevendor.example";
        }
	}
	
	/**
	 * Returns an empty string when no session exists, so signed_key is still present but blank.
	 */
	private String readAccessKey() {
		return (IGGAccountSession.currentSession == null) ? "" : IGGAccountSession.currentSession.getAccesskey();
	}
	
	private String readIGGId() {
		return (IGGAccountSession.currentSession == null) ? "" : IGGAccountSession.currentSession.getIGGId();
	}
	
	static public IGGURLBundle sharedInstance() {
		if (instance == null) {
			instance = new IGGURLBundle();
		}
		return instance;
	}
	
	public String forumURL() {
		String url = dnsUrl + "/game/forum/" + IGGSDK.sharedInstance().getGameId();
		url += "?signed_key=" + readAccessKey();
		return url;
	}
	
	public String livechatURL() {
		String url = dnsUrl + "/game/livechat/" + IGGSDK.sharedInstance().getGameId();
		url += "?signed_key=" + readAccessKey();
		url += "&uid=" + readIGGId();
		// The IGG ID is sent as both uid and username, while game_info is left with nothing after
		// the equals sign.
		url += "&username=" + readIGGId();
		url += "&game_info=";
		return url;
	}
	
	public String serviceURL() {
		String url = dnsUrl + "/game/service/" + IGGSDK.sharedInstance().getGameId();
		url += "?mobile=1";
		url += "&login=1";
		url += "&signed_key=" + readAccessKey();
		url += "&dev_ver=" + Uri.encode(Build.MODEL);
		url += "&game_ver=" + DeviceUtil.getAppVersionName(IGGSDK.sharedInstance().getApplication());
		// The l parameter ends the URL with no value, like game_info in the live chat builders.
		url += "&l=";
		return url;
	}
	
	public String paymentLivechatURL() {
		String url = dnsUrl + "/game/livechat/" + IGGSDK.sharedInstance().getGameId() + "/payment";
		url += "?signed_key=" + readAccessKey();
		url += "&uid=" + readIGGId();
		url += "&username=" + readIGGId();
		url += "&game_info=";
		return url;
	}
}
