package com.galvotor.slope.InAppPurchaseStudy.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store's purchase data JSON gives it.
 */
public class Purchase {
	private final String mSku;
	final String mToken;

	Purchase(String purchaseData) throws JSONException {
		JSONObject o = new JSONObject(purchaseData);
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}
}
