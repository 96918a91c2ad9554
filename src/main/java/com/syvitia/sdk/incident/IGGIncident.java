package com.syvitia.sdk.incident;

import android.util.Base64;

import java.util.HashMap;

/**
 * An incident report for IGGIncidentCollector: title, description, type, optional data and extra
 * request fields.
 */
public class IGGIncident {
	private String title;
	private String description;
	private String type;
	private byte[] data;
	private HashMap<String, String> extraFields;

	public IGGIncident(String title, String description, String type) {
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Base64 of the data, or null without data.
	 */
	public String getEncodedData() {
		return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public HashMap<String, String> getExtraFields() {
		return extraFields;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setExtraFields(HashMap<String, String> extraFields) {
		this.extraFields = extraFields;
	}
}
