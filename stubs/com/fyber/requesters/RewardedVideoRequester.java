// Stand-in for the ad service's rewarded video requester: no ad network here, every request is
// answered with an intent that shows a rewarded video.
package com.fyber.requesters;

import android.content.Context;

import com.fyber.ads.AdFormat;

public class RewardedVideoRequester {
	private final RequestCallback callback;

	private RewardedVideoRequester(RequestCallback callback) {
		this.callback = callback;
	}

	public static RewardedVideoRequester create(RequestCallback callback) {
		return new RewardedVideoRequester(callback);
	}

	public RewardedVideoRequester withVirtualCurrencyRequester(VirtualCurrencyRequester requester) {
		return this;
	}

	public RewardedVideoRequester notifyUserOnCompletion(boolean notifyUserOnCompletion) {
		return this;
	}

	public void request(Context context) {
		callback.onAdAvailable(AdFormat.REWARDED_VIDEO.intent());
	}
}
