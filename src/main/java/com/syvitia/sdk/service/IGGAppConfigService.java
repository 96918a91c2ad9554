/*
 * Loads an app config file by name and format, first from the static address. On any error it
 * tries once more from the dynamic address. A successful reply becomes an IGGAppConfig built from
 * the raw body plus the X-IGG-* response headers. A second failure reaches the listener as that
 * error with a null config.
 */
package com.syvitia.sdk.service;

import android.util.Log;

import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.IGGURLHelper;
import com.syvitia.sdk.error.IGGError;

import org.apache.http.Header;

/**
 * 该类用于下载开发者本地游戏app localization 信息,用于存储用户配置的csv文件信息/json格式文件信息.
 * 在{@link AppConfigListener}完成后会通知用户当前存储信息
 * 
 * @see IGGService 系统service的基类 ,用于请求返回处理
 * 
 * 
 */
public class IGGAppConfigService extends IGGService {

	public interface AppConfigListener {
		public void onAppConfigLoadFinished(IGGError result, IGGAppConfig appConfig);
	}

	public IGGAppConfigService() {
		super();
	}

	/**
	 * 下载开发者本地游戏app localization 信息
	 * @param name 需要下载文件的名称
	 * @param format 需要下载文件的格式
	 * @param listener 完成后通用通知,用于显示文件中的内容
	 */
	public void load(final String name, final IGGSDKConstant.IGGAppConfigContentFormat format,
			final AppConfigListener listener) {
		// Only one fallback exists: a failure here triggers the dynamic-address request, and a
		// failure there ends the load.
		super.getRequest(IGGURLHelper.getAppConfigURL(name, format, IGGSDKConstant.CDNType.STATIC_ADDRESS), null,
				new HeadersRequestListener() {
					@Override
					public void onHeadersRequestFinished(IGGError result, Header[] headers, String rawResult) {
						if (result.isNone()) {
							setAppConfigLoadFinished(result, headers,
									rawResult, listener);
						} else {
							// continue to do remote retry
							getRequest(IGGURLHelper.getAppConfigURL(name, format,
									IGGSDKConstant.CDNType.DYNAMIC_ADDRESS), null,
									new HeadersRequestListener() {
										@Override
										public void onHeadersRequestFinished(
												IGGError result,
												Header[] headers,
												String rawResult) {
											if (result.isNone()) {
												setAppConfigLoadFinished(result,
														headers, rawResult,
														listener);
											} else {
												// The listener receives the second request's error;
												// the first request's error is not passed on.
												listener.onAppConfigLoadFinished(
														result, null);
											}

										}
									});
						}

					}
				});
	}
	
	/**
	 * 
	 * 下载完成通知
	 * @param result 请求的错误信息
	 * @param headers HTTP协议请求头
	 * @param rawResult 请求的原始字符串
	 * @param listener 下载完成的回调
	 */
	private void setAppConfigLoadFinished(IGGError result, final Header[] headers, String rawResult, AppConfigListener listener) {
		IGGAppConfig appConfig = new IGGAppConfig();
		appConfig.setRawString(rawResult);

		// Header names are matched exactly and case-sensitively, and unmatched headers are only
		// logged. If a name repeats, the later header overwrites the earlier value.
		for (Header header : headers) {
			if (header.getName().equals("X-IGG-Id")) {
				// Integer.parseInt accepts only a decimal integer such as "42"; any other value
				// throws NumberFormatException out of this callback.
				appConfig.setId(Integer.parseInt(header.getValue()));
			}
			if (header.getName().equals("X-IGG-Source")) {
				String sourceString = header.getValue();
				// A source value other than "remote", "local" or "rescue" leaves the config's
				// source unset.
				if (sourceString.equals("remote")) {
					appConfig.setSource(IGGSDKConstant.IGGAppSource.REMOTE);
				} else if (sourceString.equals("local")) {
					appConfig.setSource(IGGSDKConstant.IGGAppSource.LOCAL);
				} else if (sourceString.equals("rescue")) {
					appConfig.setSource(IGGSDKConstant.IGGAppSource.RESCUE);
				}
			}
			if (header.getName().equals("X-IGG-Updated-At")) {
				appConfig.setUpdateAt(header.getValue());
			}
			Log.i("headers", "Key : " + header.getName() + " ,Value : "
					+ header.getValue());
		}
		listener.onAppConfigLoadFinished(result, appConfig);
	}

}
