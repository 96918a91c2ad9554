/*
 * Keeps the last registered push id and IGG id in a LocalStorage store named "getui_push_message",
 * under the keys "regId" and "iggId". Each instance opens that store with the SDK's application.
 * The receiver reads from it and writes back the push id after a successful registration.
 */
package com.syvitia.sdk.push;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.util.LocalStorage;

/**
 * 该类用户存储个推推送相关的数据
 * 
 * 
 */
public class IGGGeTuiPushStorageService {
	
	/**
	 * 存储用户的注册信息,类似于设备的ID
	 */
	final static String REG_ID = "regId";
	
	/**
	 * 存储用户的IggId
	 */
	final static String IGG_ID = "iggId";
	
	private LocalStorage storage;
	
	public final static String storagePushName = "getui_push_message";
	
	
	public IGGGeTuiPushStorageService(){
		//初始化本地存储的对象
		storage = new LocalStorage(IGGSDK.sharedInstance().getApplication(), storagePushName);
	}
	
	/**
	 * 从本地返回已注册的推送ID
	 * @return 注册的有效id
	 */
	public String currentRegId(){
		
		return storage.readString(REG_ID);
		
	}
	
	/**
	 * 从本地返回已存过的IggId
	 * @return 已存的IggId
	 */
	public String currentIGGId(){
		
		return storage.readString(IGG_ID);
		
	}
	
	/**
	 * 设置注册Id到本地
	 * @param id 有效注册Id
	 */
	public synchronized void setRegId(String id) {
		// A null id is written as the empty string; setIGGId below applies the same rule.
		if (id == null) {
			id = "";
		}
		storage.writeString(REG_ID, id);
	}
	
	/**
	 * 保存iggId到本地
	 * @param id 有效id
	 */
	public synchronized void setIGGId(String id) {
		if (id == null) {
			id = "";
		}
		storage.writeString(IGG_ID, id);
	}
	
}
