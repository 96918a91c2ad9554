/*
 * Checks an incident's title, description and type, picks a collect endpoint from the IDC and the
 * SDK family, builds a form-parameter map and posts it through the inherited postRequest. Every
 * outcome reaches the caller through IncidentListener.onFinished as a string code: 101, 102 or 103
 * for a missing required field, 105 for a failed request, 106 for a server rejection or an
 * unreadable reply, and "0" for success. A failed check reports and returns before any request is
 * made.
 */
package com.syvitia.sdk.incident;

import android.os.Build;
import android.util.Log;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.service.IGGService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 發送異常報告服務類.
 * 
 */
public class IGGIncidentCollector extends IGGService {
	
	protected static String TAG = IGGIncidentCollector.class.getSimpleName();

	/**
	 * save incident to server.
	 * @param incident
	 * 			IGGIncident arg.
	 * @param gameVersion
	 * 			game version.
	 * @param idc
	 * 			IGG IDC
	 * @param listener
	 * 			IncidentListener arg.
	 */
	public void saveIncident( IGGIncident incident,
			final String gameVersion,
			final IGGSDKConstant.IGGIDC idc,
			final IncidentListener listener) 
	{		
		//check param
		final String title = incident.getTitle();
		// A null or empty title reports code 101 and stops here, so no request is sent.
		if(title == null || title.equals("")){
			listener.onFinished(false, "101", "b_title is not null");
			return;
		}
		
		final String description = incident.getDescription();
		if(description == null || description.equals("")){
			listener.onFinished(false, "102", "b_note is not null");
			return;
		}
		
		final String type = incident.getType();
		if(type == null || type.equals("")){
			listener.onFinished(false, "103", "b_type is not null");
			return;
		}
		
		
		// Stays empty when idc matches none of the cases below.
		String serverUrl = "";
		
		switch (idc) {
		case SND:
			// Each IDC has two endpoints: family FP takes the first, any other family takes the
			// second.
			if(IGGSDK.sharedInstance().getFamily() == IGGSDKConstant.IGGFamily.FP)
				serverUrl = "http://collect.snd.partner.example/bugcollect.php";
			else
				serverUrl = "http://collect.snd.studio.example/bugcollect.php";
			break;
		case TW:
			if(IGGSDK.sharedInstance().getFamily() == IGGSDKConstant.IGGFamily.FP)
			    serverUrl = "http://collect.partner.example/bugcollect.php";
			else
				serverUrl = "http://collect.tw.studio.example/bugcollect.php";
			break;
		case SG:
			if(IGGSDK.sharedInstance().getFamily() == IGGSDKConstant.IGGFamily.FP)
				serverUrl = "http://collect.sg.partner.example/bugcollect.php";
			else
				serverUrl = "http://collect.sg.studio.example/bugcollect.php";
			break;
		case NL:
			if(IGGSDK.sharedInstance().getFamily() == IGGSDKConstant.IGGFamily.FP)
				serverUrl = "http://collect.nl.partner.example/bugcollect.php";
			else
				serverUrl = "http://collect.nl.studio.example/bugcollect.php";
			break;
		default:
			break;
		}
		
		//param
		HashMap<String, String> httpParam = new HashMap<String, String>();
		httpParam.put( "g_id", IGGSDK.sharedInstance().getGameId() );
		httpParam.put( "b_title", title );
		httpParam.put( "b_note", description );
		httpParam.put("b_type", type);
		httpParam.put("b_device_mode", Build.MODEL);
		
		// b_version_name is always sent, as an empty string when gameVersion is null or empty.
		if(gameVersion != null && !gameVersion.equals(""))
		{
			httpParam.put("b_version_name", gameVersion);
		}else {
			httpParam.put("b_version_name", "");
		}

		// b_info is added only when the incident has encoded data.
		String info = incident.getEncodedData();
		if(info != null)
			httpParam.put("b_info", info);
		
		// Extra fields are copied after the standard keys, so an extra field named, for example,
		// "b_title" replaces the title set above.
		HashMap<String, String> extraFields = incident.getExtraFields();
		if(extraFields != null){
			for (String key : extraFields.keySet()) {
				httpParam.put(key, extraFields.get(key));
			}
		}
		
		// Put last, so no extra field can override the reply format that the JSON parsing below
		// relies on.
		httpParam.put("return_format", "json");
		
		//http
		super.postRequest(serverUrl, httpParam, new GeneralRequestListener() {
			
			@Override
			public void onGeneralRequestFinished(IGGError error,
					Integer statusCode, String resultString) {
				// A transport-level error gives code 105 with the raw result string as the
				// message.
				if(error.isOccurred()){
					Log.w(TAG, "saveIncident request failed: " + resultString);
					listener.onFinished(false, "105", resultString);
				}else{
					
					JSONObject jsonResponse;
					try {
						jsonResponse = new JSONObject(resultString);
						
						// A reply without error_code throws JSONException and ends in the catch
						// below; only the value "1" counts as success.
						String error_code = jsonResponse.getString("error_code");
						if(error_code != null && error_code.equals("1")){
							listener.onFinished(true, "0", resultString);
						}else{
							listener.onFinished(false, "106", resultString);
						}
					} catch (JSONException e) {
						// An unparseable reply also gives code 106, but with an empty message
						// instead of the body.
						e.printStackTrace();
						listener.onFinished(false, "106", "");
					}
				}
			}
		});
	}
	
	/**
	 * IncidentListener.
	 */
	public static interface IncidentListener{
		/**
		 * call when saveIncident finished.
		 * @param success
		 * 			msg return success or fail.
		 * @param code
		 * 			success to return "0", fail to return error code.
		 * @param msg
		 * 			error msg.
		 */
		public void onFinished(boolean success, String code, String msg);
		 
	}
}
