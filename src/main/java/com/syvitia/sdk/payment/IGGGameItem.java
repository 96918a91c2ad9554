package com.syvitia.sdk.payment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 代表游戏中的充值项目，称为“点卡”。
 * 
 * {@link IGGGameItem} Contains and represents the corresponding game items 
 * to a purchase.
 */
public class IGGGameItem {


	/** 点卡标示 */
	public static class Flag {
		
		/** 正常	 */
		public final int NORMAL = 1;       
		
		/** 折扣 */
		public final int DISCOUNTED = 2;

		/** 热销 */
		public final int HOT = 3;    

		/** 新推出 */
		public final int NEW = 4; 
	}

	/** 
	 * 货币类型 
	 */
	public static class Type {
		
		/** 现金 */
		public final int CASH = 1;

		/** 点数 */
		public final int COIN = 2;
	}
	
	/** 点卡标示，见 {@link Flag} */
	private int flag;

	/** 点数 id */
	private Integer id;

	/** igg 游戏点卡交易和IAP 交易 */
	private IGGGameItemPurchase purchase;

	/** 充值点数：现金充值 */
	private Integer point;

	/** 免费赠送点数的数量 */
	private Integer freePoint;

	/** 是否被选中 */
	private boolean selected;

	/**充值 IGG 电子钻石和 USD 货币的比率 */
	private double creditRate;

	/**点数标题：菜单上点数的标题 */
	private String title;

	/** 货币类型：点数购买时使用的货币单位 :1 现金充值 2 点数充值*/
	private int type;

	/**
	 * <p/>
	 * 返回一个 IGG 游戏点数实例。
	 * <p/>
	 *
	 * @param jsonData
	 *            点数json.
	 * @return IGG 游戏点数实例
	 */
	public static IGGGameItem createFromJSON(JSONObject jsonData)
			throws JSONException {
		// Every field is read with getInt or getString. A missing or mistyped key throws
		// JSONException and no item is built.
		IGGGameItem gameItem = new IGGGameItem();
		gameItem.id = jsonData.getInt("pc_id");
		gameItem.title = jsonData.getString("pc_name");
		gameItem.point = jsonData.getInt("pc_point");
		gameItem.freePoint = jsonData.getInt("pc_free_point");
		gameItem.type = jsonData.getInt("pc_type");
		gameItem.flag = jsonData.getInt("pc_flag");
		// Selected only when pc_selected is exactly the string "1". Any other value, including
		// "true", gives false.
		gameItem.selected = jsonData.getString("pc_selected").equals("1");
		gameItem.creditRate = jsonData.getDouble("pc_credit_rate");
		// The purchase data is parsed from the same JSON object, so its pcc_* keys sit beside the
		// pc_* keys.
		gameItem.purchase = IGGGameItemPurchase.createFromJSON(jsonData);
		return gameItem;
	}

	/**
	 * <p/>
	 * 返回充值 IGG 电子钻石和 USD 货币的比率。
	 * <p/>
	 *
	 * @return 兑换比率
	 */
	public synchronized double getCreditRate() {
		return creditRate;
	}

	/**
	 * <p/>
	 * 返回点卡标示，见 {@link Flag}。
	 * <p/>
	 *
	 * @return 标志
	 */
	public synchronized int getFlag() {
		return flag;
	}

	/**
	 * <p/>
	 * 返回免费赠送点数的数值。
	 *
	 * <p/>
	 *
	 * @return 免费赠送点数
	 */
	public synchronized Integer getFreePoint() {
		return freePoint;
	}

	/**
	 * <p/>
	 * 返回点数id。
	 * <p/>
	 *
	 * @return 点数id
	 */
	public synchronized Integer getId() {
		return id;
	}

	/**
	 * <p/>
	 * 返回充值点数：现金充值。
	 * <p/>
	 *
	 * @return 现金充值
	 */
	public synchronized Integer getPoint() {
		return point;
	}

	/**
	 * <p/>
	 * 返回一个件有效的 IGG 游戏点卡交易，IAP 交易。
	 * <p/>
	 *
	 * @return the IGG Payment
	 */
	public synchronized IGGGameItemPurchase getPurchase() {
		return purchase;
	}

	/**
	 * <p/>
	 * 返回点数标题，菜单上点数的标题。
	 * <p/>
	 *
	 * @return 点数标题
	 */
	public synchronized String getTitle() {
		return title;
	}

	/**
	 * <p/>
	 * 返回点数's 货币类型：点数购买时使用的货币单位。
	 * 1 现金充值  2 点数充值
	 * <p/>
	 *
	 * @return 点数's 货币类型
	 */
	public synchronized int getType() {
		return type;
	}

	/**
	 * <p/>
	 * 返回是否被选中。
	 * <p/>
	 *
	 * @return 是否被选中
	 */
	public synchronized boolean isSelected() {
		return selected;
	}

}
