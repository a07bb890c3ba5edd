// Stand-in for the ad service's SDK entry point: there is no ad network here to start.
package com.fyber;

import android.app.Activity;

public class Fyber {
	public static Fyber with(String appId, Activity activity) {
		return new Fyber();
	}

	public Fyber withSecurityToken(String securityToken) {
		return this;
	}

	public void start() {
	}
}
