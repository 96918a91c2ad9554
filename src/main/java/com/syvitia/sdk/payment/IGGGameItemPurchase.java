package com.syvitia.sdk.payment;

import android.util.Log;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Price data for one item. The currency is taken from the device country when created, with USD
 * when the country has no mapping.
 */
public class IGGGameItemPurchase {

	public static final String TAG = "IGGGameItemPurchase";


	/** 交易中美元的货币资料 */
	private double USDPrice;

	private IGGCurrency.Currency currency;

	/** 如果交易灵出现问题，可提供服务中心，找出该笔交易 */
	private String memo;

	/** 各货币价格組成的字串：EUR:100|USD:100|TWD:3980|JPY:3000 */
	private String priceRawConfig;

	/** 计费点ID */
	private String thirdPartyId;

	/**
	 * <p/>
	 * 返回一个 IGG 点数。
	 * <p/>
	 *
	 * @param jsonData
	 * @return the IGG 游戏点数实例
	 */
	public static synchronized IGGGameItemPurchase createFromJSON(JSONObject jsonData) 
			throws JSONException {
		IGGGameItemPurchase purchase = new IGGGameItemPurchase();
		
		purchase.priceRawConfig = jsonData.getString("pcc_price_cfg");
		purchase.memo = jsonData.getString("pcc_memo");
		// The USD price arrives as a string. Non-numeric text throws JSONException.
		purchase.USDPrice = jsonData.getDouble("pcc_price_usd");
		// Can be overridden later through setCurrency.
		purchase.currency = IGGCurrency.detectByCountry(IGGCurrency.Currency.USD);

		return purchase;
	}

	/**
	 * Look up the value for a particular currency key in the price data
	 * 
	 *
	 */
	private String[] lookUpCurrencyPrice(String key) {
		
		// For "EUR:100|USD:100|TWD:3980" and key "TWD" this returns {"TWD","3980"}. The first
		// matching entry wins, and null is returned when no entry matches.
		Log.i(TAG, "lookUpCurrencyPrice for " + key);
		// step 1 split for |
		String[] items = priceRawConfig.split("\\|");
		// step 2 loop split till find the key
		// return arrays of key and priceValue
		for (int i = 0; i < items.length;i++) {
			String item = items[i];
			String[] keyValue = item.split(":");
			if (keyValue[0].equals(key)) {
				return keyValue;
			}
		}
		
		return null;
	}

	/**
	 * <p/>
	 * 返回一件有效的货币资料。
	 * <p/>
	 *
	 * @return 货币
	 */
	public IGGCurrency.Currency getCurrency() {
		return currency;
	}

	/**
	 * <p/>
	 * 返回交易中货币的显示字符。
	 * <p/>
	 *
	 * @return 显示货币
	 */
	public String getCurrencyDisplay() {
		return IGGCurrency.getDisplayName(currency);
	}

	/**
	 * <p/>
	 * 返回文本格式商品周边的价格。
	 * <p/>
	 *
	 * @return 格式化后的字符

	 */
	public String getFormattedPrice() throws Exception {
		
		double price = getPriceByCurrency(currency);
		
		// Uses the device's default locale, so 3980 may show as "3,980" or "3.980".
		return NumberFormat.getNumberInstance().format(price);
	}

	/**
	 * <p/>
	 * 返回如果交易灵出现问题，可提供服务中心，找出该笔交易。
	 * <p/>
	 *
	 * @return 交易ID
	 */
	public synchronized String getMemo() {
		return memo;
	}

	/**
	 * <p/>
	 * 返回交易的本地货币价格。
	 * <p/>
	 *
	 * @return 本地货币价格
	 */
	public double getPrice() throws Exception {
		return getPriceByCurrency(currency);
	}

	/**
	 * <p/>
	 * 指定的货币价格
	 * <p/>
	 *
	 * @return 指定货币的价格
	 */
	public double getPriceByCurrency(IGGCurrency.Currency inCurrency)
			throws Exception {
		double price = 0.0d;
		String[] keyValue = lookUpCurrencyPrice(inCurrency.name());
		if (keyValue != null) {
			// An entry without a colon has no value part and fails here with an index error.
			price = Double.parseDouble(keyValue[1]);
		} else {
			String message = String.format("The price of %s is not found",
					inCurrency.name());
			// A missing currency throws rather than giving zero. getPrice and getFormattedPrice
			// therefore throw when the detected currency has no entry in the price config.
			throw new Exception(message);
		}

		return price;
	}

	/**
	 * 返回各货币价格組成的字串
	 * 
	 * @return
	 *  
	 */
	public String getPriceRawConfig() {
		return priceRawConfig;
	}

	/**
	 * 返回计费点ID
	 * 
	 * @return 计费点ID
	 */
	public synchronized String getThirdPartyId() {
		return thirdPartyId;
	}

	/**
	 * <p/>
	 * 返回美元的货币资料。
	 * <p/>
	 *
	 * @return USD 价格
	 */
	public double getUSDPrice() {
		return USDPrice;
	}


	public void setCurrency(IGGCurrency.Currency currency) {
		this.currency = currency;
	}

}
