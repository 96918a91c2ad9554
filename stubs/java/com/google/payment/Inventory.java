// Stand-in for the Play billing sample helper's Inventory: the purchases the user owns and has not consumed.
package com.google.payment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

	/** Adds or replaces the purchase of that SKU. */
	public void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	/** A new mutable list; changing it does not change the inventory. */
	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases.values());
	}
}
