package at.teltetia.android.vending;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases owned by the user, keyed by SKU, as returned by an inventory query.
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	Inventory() { }

	/** Returns the purchase of the given SKU, or null if it is not owned. */
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

	void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
