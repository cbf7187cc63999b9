/*
 * Stand-in for the Facebook Android SDK (com.facebook): the sign-in service is not reachable
 * here, so initialising it does nothing.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private FacebookSdk() {
	}

	public static void sdkInitialize(Context context) {
	}
}
