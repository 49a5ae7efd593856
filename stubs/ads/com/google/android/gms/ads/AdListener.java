/*
 * A plain stand-in for the mobile-ads SDK's AdListener (no network, no UI): the callbacks
 * the activities override, each doing nothing here.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
