/*
 * Wraps the store's billing service for one app. startSetup binds it and keeps the binder in
 * mService. The inventory query, purchase launch and consume then call it synchronously on the
 * caller's thread. Each of these sets a shared busy flag on entry and clears it before its
 * listener runs, except a started purchase flow: that keeps the flag, request code and listener
 * until handleActivityResult takes the result. Owned and fresh purchases both pass through
 * verifyPurchase, and dispose unbinds and drops the pending listener.
 */
package com.galvotor.slope.InAppPurchaseStudy.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (API 3, in-app items) and accepts a purchase only
 * when its data is signed with the key that matches the app's public key. One operation runs at a
 * time; a purchase flow lasts until handleActivityResult.
 */
public class IabHelper {
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Negative codes are this helper's own, so they cannot clash with the store's non-negative
	 * response codes; IabResult treats anything but 0 as failure.
	 */
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private boolean mAsyncInProgress;
	private int mRequestCode;
	/**
	 * Set just before the buy intent starts; handleActivityResult and dispose clear it, and while
	 * it is null handleActivityResult ignores every result.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context rather than the caller's, so the binding and
		// getPackageName do not rest on an activity that may be destroyed.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/** Binds the store's billing service and reports whether it supports in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection conn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Starts as unavailable so that a null binder reports code 3 without a call to the
				// service.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null) {
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (Exception e) {
					// Any exception from the call, not only a RemoteException, is reported as
					// IABHELPER_REMOTE_EXCEPTION.
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response));
			}

			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, the query, launch and consume calls throw inside their try
				// blocks and report IABHELPER_REMOTE_EXCEPTION.
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// From Android 5.0 on, bindService rejects an implicit service intent, so the store's
		// package is named.
		serviceIntent.setPackage("com.android.vending");
		// On a failed bind the listener hears at once, and conn is not kept, so dispose has
		// nothing to unbind.
		if (mContext.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = conn;
		} else {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
		}
	}

	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/** Owned purchases whose signature checks out, and, if asked, the details of moreSkus. */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		// Throws IllegalStateException before any work if another operation holds the flag,
		// including a purchase flow still waiting for its result.
		flagStartAsync("refresh inventory");
		Inventory inventory = new Inventory();
		int response;
		try {
			String packageName = mContext.getPackageName();
			// The null continuation token asks for the first page, and no continuation in the
			// answer is followed.
			Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
			response = owned.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// Data and signatures are paired by index. An entry that fails verification is
				// skipped without failing the query, and a later purchase of the same SKU replaces
				// an earlier one.
				for (int i = 0; i < data.size(); i++) {
					if (verifyPurchase(data.get(i), signatures.get(i))) {
						Purchase purchase = new Purchase(data.get(i));
						inventory.mPurchaseMap.put(purchase.getSku(), purchase);
					}
				}
			}
			// If the details answer is not OK, its code becomes the result but the verified
			// purchases stay; for example, code 3 here gives a failed result with a filled
			// purchase map.
			if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails && moreSkus != null) {
				Bundle query = new Bundle();
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
				Bundle details = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
				response = details.getInt(RESPONSE_CODE);
				if (response == BILLING_RESPONSE_RESULT_OK) {
					for (String json : details.getStringArrayList("DETAILS_LIST")) {
						SkuDetails sku = new SkuDetails(json);
						inventory.mSkuMap.put(sku.mSku, sku);
					}
				}
			}
		} catch (Exception e) {
			// Remote errors, a null mService and unparsable JSON all land here, and the inventory
			// keeps whatever was added before the throw.
			response = IABHELPER_REMOTE_EXCEPTION;
		}
		// The flag is cleared before the listener runs, so the listener may start the next
		// operation.
		flagEndAsync();
		listener.onQueryInventoryFinished(new IabResult(response), inventory);
	}

	/** Asks the store for the buy intent of sku and starts it; its answer comes to handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		flagStartAsync("launchPurchaseFlow");
		int response;
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			response = buy.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				// The return below leaves the busy flag set; handleActivityResult clears it when
				// this request code comes back.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
				act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			response = IABHELPER_REMOTE_EXCEPTION;
		}
		flagEndAsync();
		listener.onIabPurchaseFinished(new IabResult(response), null);
	}

	/**
	 * Takes the store's answer to the purchase flow: a purchase is handed on only when its data is
	 * signed for the public key. Returns false when requestCode is not the flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Results with another request code, or with no flow pending, go back to the caller and
		// leave the flag alone.
		if (requestCode != mRequestCode || listener == null) {
			return false;
		}
		mPurchaseListener = null;
		flagEndAsync();
		// Result codes other than OK or CANCELED, and OK with no data, end as
		// IABHELPER_BAD_RESPONSE.
		int response = IABHELPER_BAD_RESPONSE;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		} else if (resultCode == Activity.RESULT_OK && data != null) {
			// A result without a RESPONSE_CODE extra counts as OK.
			response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				try {
					// When the purchase data is missing, verifyPurchase catches the
					// NullPointerException and returns false, so the result is
					// IABHELPER_VERIFICATION_FAILED.
					if (verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
						purchase = new Purchase(purchaseData);
					} else {
						response = IABHELPER_VERIFICATION_FAILED;
					}
				} catch (Exception e) {
					// A verified payload whose JSON lacks productId or purchaseToken fails in the
					// Purchase constructor and lands here.
					response = IABHELPER_BAD_RESPONSE;
				}
			}
		}
		listener.onIabPurchaseFinished(new IabResult(response), purchase);
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		flagStartAsync("consume");
		int response;
		try {
			response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
		} catch (Exception e) {
			response = IABHELPER_REMOTE_EXCEPTION;
		}
		flagEndAsync();
		listener.onConsumeFinished(purchase, new IabResult(response));
	}

	/** True when signature is the SHA1withRSA signature of data for the base64 X.509 public key. */
	boolean verifyPurchase(String data, String signature) {
		try {
			// The key is decoded on every call. A key that is not base64 X.509 RSA throws here, so
			// with such a key every check returns false.
			byte[] key = Base64.decode(mSignatureBase64, Base64.DEFAULT);
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
			sig.update(data.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	void flagStartAsync(String operation) {
		if (mAsyncInProgress) {
			throw new IllegalStateException("Can't start " + operation + ": another operation is in progress");
		}
		mAsyncInProgress = true;
	}

	public void flagEndAsync() {
		mAsyncInProgress = false;
	}

	public boolean isAsyncInProgress() {
		return mAsyncInProgress;
	}
}
