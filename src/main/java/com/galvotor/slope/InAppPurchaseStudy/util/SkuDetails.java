package com.galvotor.slope.InAppPurchaseStudy.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store's SKU details JSON gives it.
 */
public class SkuDetails {
	final String mSku;
	private final String mPrice;

	SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mPrice = o.getString("price");
	}

	/** The price as the store formats it in the user's currency. */
	public String getPrice() {
		return mPrice;
	}
}
