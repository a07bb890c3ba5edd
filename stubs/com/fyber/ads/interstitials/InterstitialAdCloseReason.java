// Stand-in for the ad service's reasons an interstitial closed, sent back as AD_STATUS.
package com.fyber.ads.interstitials;

public enum InterstitialAdCloseReason {
	ReasonUserClosedAd, ReasonError
}
