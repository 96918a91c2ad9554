/*
 * Picks the in-app purchase currency from the device's country code, falling back to a currency
 * the caller passes in, and gives the string used to show a currency. Both lookup tables are
 * static and filled on first use. detectByCountry reads the country through DeviceUtil with the
 * application from IGGSDK.sharedInstance(). CNY is in the enum but no country maps to it, so it is
 * only returned when passed as the default.
 */
package com.syvitia.sdk.payment;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.util.DeviceUtil;

import java.util.HashMap;
import java.util.Locale;

/*
 根据设备所在国家选择 IAP 货币, 没有对应的国家则使用传入的默认货币
 AS：USD
 ES：EUR
 TW：TWD
 BR：BRL
 MX：MXN
 TH：THB
 RU：RUB
 JP：JPY
 KR：KRW
 */

public class IGGCurrency {
	

	/**
	 * 可用在这个应用程式的货币
	 * 
	 */
	public enum Currency {
		USD,CNY,EUR,TWD,BRL,MXN,THB,RUB,JPY,KRW
	};
	
	private static HashMap<String,String> countryCurrencyMap;
	private static HashMap<String,String> displayNameMap;

	/**
	 * 国别检测，判断是否处于可提供 IAP 之区域
	 * @param defaultCurrency 国家没有对应货币时使用
	 * @return 检测到的货币
	 * 
	 */
	public static Currency detectByCountry(Currency defaultCurrency) {
	
		// The table is built lazily on the first call. Keys are upper-case two-letter country
		// codes and values are enum names, which valueOf turns back into a Currency at the return.
		if (countryCurrencyMap == null) {
			countryCurrencyMap = new HashMap<String,String>();
			
			countryCurrencyMap.put("AS", Currency.USD.name());
			countryCurrencyMap.put("ES", Currency.EUR.name());
			countryCurrencyMap.put("TW", Currency.TWD.name());
			countryCurrencyMap.put("BR", Currency.BRL.name());
			countryCurrencyMap.put("MX", Currency.MXN.name());
			countryCurrencyMap.put("TH", Currency.THB.name());
			countryCurrencyMap.put("RU", Currency.RUB.name());
			countryCurrencyMap.put("JP", Currency.JPY.name());
			countryCurrencyMap.put("KR", Currency.KRW.name());
		}
		
		// Upper-casing with Locale.US keeps the key in the table's form whatever the default
		// locale is. For example, "jp" becomes "JP" and yields JPY, while an unlisted code such as
		// "DE" returns defaultCurrency.
		String Country = 
				DeviceUtil.getCountryCode(IGGSDK.sharedInstance().getApplication()).toUpperCase(Locale.US);
		String curString = countryCurrencyMap.get(Country);
		return curString != null ? 
				Currency.valueOf(curString) : defaultCurrency;
	}

	public static String getDisplayName(Currency inCur) {
		if (displayNameMap == null) {
			displayNameMap = new HashMap<String,String>();
			
			displayNameMap.put(Currency.TWD.name(), "NT$");
		}
		
		// Only TWD has a special symbol, "NT$". Every other currency falls back to its enum name,
		// so EUR displays as "EUR".
		String display = displayNameMap.get(inCur.name());
		display = (display == null) ? inCur.name() : display;
		
		return display;
	}
}
