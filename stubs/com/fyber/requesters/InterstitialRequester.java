// Stand-in for the ad service's interstitial requester: no ad network here, every request is
// answered with an intent that shows an interstitial.
package com.fyber.requesters;

import android.content.Context;

import com.fyber.ads.AdFormat;

public class InterstitialRequester {
	private final RequestCallback callback;

	private InterstitialRequester(RequestCallback callback) {
		this.callback = callback;
	}

	public static InterstitialRequester create(RequestCallback callback) {
		return new InterstitialRequester(callback);
	}

	public void request(Context context) {
		callback.onAdAvailable(AdFormat.INTERSTITIAL.intent());
	}
}
