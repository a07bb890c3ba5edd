// Stand-in for the store behind the billing service: it sells the products that a caller adds,
// owns nothing until a caller adds a purchase (with its signature), and takes no payment. The buy
// intent names the product; nothing answers it here.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingStore extends IInAppBillingService.Stub {
	static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, String> prices = new LinkedHashMap<>();
	/** Owned purchases by purchase token: sku, purchase data and signature. */
	private final Map<String, String[]> owned = new LinkedHashMap<>();

	public BillingStore(Context context) {
		this.context = context;
	}

	public void addProduct(String sku, String price) {
		prices.put(sku, price);
	}

	public void addPurchase(String purchaseData, String signature) throws JSONException {
		JSONObject purchase = new JSONObject(purchaseData);
		owned.put(purchase.getString("purchaseToken"),
				new String[] {purchase.getString("productId"), purchaseData, signature});
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (prices.containsKey(sku)) {
				// Details here carry only productId, type and price, whereas the real service's
				// JSON also has fields such as title and description.
				details.add(new JSONObject(Map.of("productId", sku, "type", type, "price", prices.get(sku))).toString());
			}
		}
		Bundle answer = answer(OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!prices.containsKey(sku)) {
			return answer(ITEM_UNAVAILABLE);
		}
		Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle answer = answer(OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
		// The continuation token is ignored, so every owned item comes back in one answer, whereas
		// the real service may page a long list with INAPP_CONTINUATION_TOKEN.
		for (String[] purchase : owned.values()) {
			skus.add(purchase[0]);
			data.add(purchase[1]);
			signatures.add(purchase[2]);
		}
		Bundle answer = answer(OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}

	private static Bundle answer(int responseCode) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		return answer;
	}
}
