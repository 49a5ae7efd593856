/*
 * A plain stand-in for the mobile-ads SDK's InterstitialAd (no network, no UI), with only
 * the members the activities call: loadAd reports the ad loaded later, on the main looper;
 * show() counts the ad as shown and closed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

	private AdListener adListener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				if (adListener != null) {
					adListener.onAdLoaded();
				}
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		// Closes at once, whether loaded or not; the SDK instead displays the ad and reports
		// closing only after dismissal.
		if (adListener != null) {
			adListener.onAdClosed();
		}
	}
}
