// Stand-in for the ad service's answer to a virtual currency request.
package com.fyber.requesters;

import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;

public interface VirtualCurrencyCallback {
	void onSuccess(VirtualCurrencyResponse virtualCurrencyResponse);

	void onError(VirtualCurrencyErrorResponse virtualCurrencyErrorResponse);
}
