// Stand-in for the Play billing sample helper's Inventory: the purchases the user owns and has not consumed.
package com.google.payment;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	/** A new mutable list; this store has no owned purchases. */
	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>();
	}
}
