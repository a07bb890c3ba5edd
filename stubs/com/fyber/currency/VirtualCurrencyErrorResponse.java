// Stand-in for the ad service's virtual currency error.
package com.fyber.currency;

public class VirtualCurrencyErrorResponse {
	private final String errorMessage;

	public VirtualCurrencyErrorResponse(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
