/*
 * A plain holder for one loaded app config: its id, source, update time and raw content.
 * GalaxyOnline2.getLoginServer parses getRawString as JSON. Each field starts null or zero and is
 * set only through its setter.
 */
package com.syvitia.sdk.service;

import com.syvitia.sdk.IGGSDKConstant;

/**
 * An app config as loaded by IGGAppConfigService: the raw content and the X-IGG-* headers.
 */
public class IGGAppConfig {
	private int id;
	private IGGSDKConstant.IGGAppSource source;
	private String updateAt;
	private String rawString;

	public int getId() {
		return id;
	}

	public String getRawString() {
		return rawString;
	}

	public IGGSDKConstant.IGGAppSource getSource() {
		return source;
	}

	public String getUpdateAt() {
		return updateAt;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setRawString(String rawString) {
		this.rawString = rawString;
	}

	public void setSource(IGGSDKConstant.IGGAppSource source) {
		this.source = source;
	}

	public void setUpdateAt(String updateAt) {
		this.updateAt = updateAt;
	}
}
