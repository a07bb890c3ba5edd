package com.galvotor.slope.InAppPurchaseStudy.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What the store reported: the owned purchases whose signature checked out, and the details of the
 * SKUs that were asked for.
 */
public class Inventory {
	final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}
}
