/*
 * Holds a guest identifier as a plain string that both getters return, and that subclasses may
 * override to derive instead.
 */
package com.syvitia.sdk.account;

/** 用于游客账号 */
public class IGGGuest {

	public final static String TAG = "IGGGuest";
	protected String identifier;
	
	public IGGGuest() {
		// do nothing
	}
	
	public String getIdentifier() throws Exception {
		return identifier;
	}

	public String getReadableIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) throws Exception {
		this.identifier = identifier;
	}
	
}
