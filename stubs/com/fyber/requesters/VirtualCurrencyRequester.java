// Stand-in for the ad service's virtual currency requester: there is no currency server here.
package com.fyber.requesters;

public class VirtualCurrencyRequester {
	public static VirtualCurrencyRequester create(VirtualCurrencyCallback callback) {
		return new VirtualCurrencyRequester();
	}

	public VirtualCurrencyRequester notifyUserOnReward(boolean notifyUserOnReward) {
		return this;
	}
}
