// Stand-in for the ad service's virtual currency answer.
package com.fyber.currency;

public class VirtualCurrencyResponse {
}
