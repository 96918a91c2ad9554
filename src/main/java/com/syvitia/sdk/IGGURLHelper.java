/*
 * Builds the base URLs for app configuration files, CGI calls, device registration and the product
 * list, each picking a host from the SDK platform and family. Platform M176 has its own host in
 * every method. Otherwise the FP family picks its own host over the default one. Only
 * getAppConfigURL also looks at the CDN type and the IDC, and it then appends the game ID, content
 * key and file extension.
 */
package com.syvitia.sdk;

public class IGGURLHelper
{
	public static String getAppConfigURL(String contentKey,
			IGGSDKConstant.IGGAppConfigContentFormat format,
			IGGSDKConstant.CDNType cdnType) {

		String baseURL = "";
		// M176 ignores cdnType and the IDC completely.
		if (IGGSDK.sharedInstance().getPlatform() == IGGSDKConstant.IGGPlatform.M176) {
			baseURL = "http://config.mobileportal.example";
		}
		else {
			// An unlisted CDN type leaves baseURL empty, which yields a relative path such as
			// "/appconf/<gameId>/key.json".
			switch (cdnType) {
			case DYNAMIC_ADDRESS:
				baseURL = (IGGSDK.sharedInstance().getFamily() == IGGSDKConstant.IGGFamily.FP) ?
						"http://config-snd.partnerfamily.example" : "http://config-snd.gamevendor.example";
				break;
			case STATIC_ADDRESS:
				baseURL = "http://config.gamevendor.example";
				// A static address starts from the default config host, which both families share,
				// and switches to a regional host only for TW, SG or NL; a null or other IDC keeps
				// the default.
				IGGSDKConstant.IGGIDC idc = IGGSDK.sharedInstance().getIDC();
				if (idc != null) {
					switch (idc) {
					case TW:
						baseURL = (IGGSDK.sharedInstance().getFamily() == IGGSDKConstant.IGGFamily.FP) ?
								"http://config-tw.partnerfamily.example" : "http://config-tw.gamevendor.example";
						break;
					case SG:
						baseURL = (IGGSDK.sharedInstance().getFamily() == IGGSDKConstant.IGGFamily.FP) ?
								"http://config-sg.partnerfamily.example" : "http://config-sg.gamevendor.example";
						break;
					case NL:
						baseURL = (IGGSDK.sharedInstance().getFamily() == IGGSDKConstant.IGGFamily.FP) ?
								"http://config-nl.partnerfamily.example" : "http://config-nl.gamevendor.example";
						break;
					default:
						break;
					}
				}
				break;
			default:
				break;
			}
		}

		// An unknown format adds no extension; e.g. key "notice" with JSON gives base +
		// "/appconf/" + gameId + "/notice.json".
		String formatExt = "";
		switch (format) {
		case JSON:
			formatExt = ".json";
			break;
		case XML:
			formatExt = ".xml";
			break;
		default:
			break;
		}
		
		return String.format("%s/appconf/%s/%s%s",
						baseURL, IGGSDK.sharedInstance().getGameId(), contentKey, formatExt);
	}
	
	public static String getCGIURL(String subURL) {
		String baseURL = "";
		if (IGGSDK.sharedInstance().getPlatform() == IGGSDKConstant.IGGPlatform.M176) {
			baseURL = "http://cgi.mobileportal.example:9000";
		}
		else {
			baseURL = (IGGSDK.sharedInstance().getFamily() == IGGSDKConstant.IGGFamily.FP) ?
					"http://cgi.partnerfamily.example:9000" : "http://cgi.gamevendor.example:9000";
		}

		// concat adds no separator, so subURL must start with "/", and a null subURL makes concat
		// throw.
		return baseURL.concat(subURL);

	}

	public static String getDeviceRegisterAPI(String api) {
		String baseURL = "";
		if (IGGSDK.sharedInstance().getPlatform() == IGGSDKConstant.IGGPlatform.M176) {
			baseURL = "http://push.mobileportal.example";
		}
		else {
			baseURL = (IGGSDK.sharedInstance().getFamily() == IGGSDKConstant.IGGFamily.FP) ?
					"http://push.partnerfamily.example" : "http://push.gamevendor.example";
		}
		return baseURL.concat(api);
	}
	
	public static String getProductAPI() {
		String baseURL = "";
		if (IGGSDK.sharedInstance().getPlatform() == IGGSDKConstant.IGGPlatform.M176) {
			baseURL = "http://pay.mobileportal.example/api/get_game_card.php";
		}
		else {
			baseURL = (IGGSDK.sharedInstance().getFamily() == IGGSDKConstant.IGGFamily.FP) ?
					"http://pay.partnerfamily.example/api/get_game_card.php" : "http://pay-fb.gamevendor.example/api/get_game_card.php";
		}
		// Unlike the other helpers, this returns a complete endpoint path rather than a base to
		// append to.
		return baseURL;
	}

}
