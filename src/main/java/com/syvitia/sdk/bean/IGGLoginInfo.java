/*
 * Mutable holder of login request fields with plain getters and setters and no validation. Every
 * String field starts as an empty string rather than null. Only setM_device_type turns a null
 * argument back into "", while the other setters store null as given. keep_time has a non-zero
 * default, and logintype starts at 0.
 */
package com.syvitia.sdk.bean;

public class IGGLoginInfo {

	private String m_guest = "";
	private String m_key = "";
	private String m_device_type = "";
	/**
	 * 60*60*24*30 evaluates to 2,592,000, the number of seconds in 30 days.
	 */
	private int keep_time = 60*60*24*30;
	private String m_name = "";
	private String m_pass = "";
	/**
	 * No initializer, so it is 0 until a setter runs.
	 */
	private int logintype;
	private String m_game_id = "";
	private String google_plus_token = "";
	private String third_access_key = "";
	private String access_key = "";
	private String platform_id = "";
	private String s_type = "";
	private String signed_key = "";

	public String getAccess_key() {
		return access_key;
	}

	public String getGoogle_plus_token() {
		return google_plus_token;
	}

	public int getKeep_time() {
		return keep_time;
	}

	public int getLogintype() {
		return logintype;
	}

	public String getM_device_type() {
		return m_device_type;
	}

	public String getM_game_id() {
		return m_game_id;
	}

	public String getM_guest() {
		return m_guest;
	}

	public String getM_key() {
		return m_key;
	}

	public String getM_name() {
		return m_name;
	}

	public String getM_pass() {
		return m_pass;
	}

	public String getPlatform_id() {
		return platform_id;
	}

	public String getThird_access_key() {
		return third_access_key;
	}

	public String getS_type() {
		return s_type;
	}

	public String getSigned_key() {
		return signed_key;
	}

	public void setAccess_key(String access_key) {
		this.access_key = access_key;
	}

	public void setGoogle_plus_token(String google_plus_token) {
		this.google_plus_token = google_plus_token;
	}

	public void setKeep_time(int keep_time) {
		this.keep_time = keep_time;
	}

	public void setLogintype(int logintype) {
		this.logintype = logintype;
	}

	/**
	 * Unboxes its argument, so a null Integer throws NullPointerException. Passing an int literal
	 * selects the int overload instead.
	 */
	public void setLogintype(Integer logintype) {
		this.logintype = logintype;
	}

	public void setM_device_type(String m_device_type) {
		// The only setter that normalizes null, keeping this field's "" default.
		this.m_device_type = m_device_type == null ? "" : m_device_type;
	}

	public void setM_game_id(String m_game_id) {
		this.m_game_id = m_game_id;
	}

	public void setM_guest(String m_guest) {
		this.m_guest = m_guest;
	}

	public void setM_key(String m_key) {
		this.m_key = m_key;
	}

	public void setM_name(String m_name) {
		this.m_name = m_name;
	}

	public void setM_pass(String m_pass) {
		this.m_pass = m_pass;
	}

	public void setPlatform_id(String platform_id) {
		this.platform_id = platform_id;
	}

	public void setThird_access_key(String third_access_key) {
		this.third_access_key = third_access_key;
	}

	public void setS_type(String s_type) {
		this.s_type = s_type;
	}

	public void setSigned_key(String signed_key) {
		this.signed_key = signed_key;
	}
}
