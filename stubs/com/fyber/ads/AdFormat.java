// Stand-in for the ad service's ad formats.
package com.fyber.ads;

import android.content.Intent;

public enum AdFormat {
	OFFER_WALL, REWARDED_VIDEO, INTERSTITIAL;

	/** The intent that shows an ad of this format; the requesters hand it to onAdAvailable. */
	public Intent intent() {
		return new Intent("com.fyber.ads.SHOW").putExtra("AD_FORMAT", name());
	}

	public static AdFormat fromIntent(Intent intent) {
		return valueOf(intent.getStringExtra("AD_FORMAT"));
	}
}
