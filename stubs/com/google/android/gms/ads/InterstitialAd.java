/*
 * Stand-in for the ad service's interstitial (ads are not served here): loadAd reports
 * onAdLoaded at once, and show on a loaded ad closes it at once, reporting onAdClosed. Each
 * load and show is logged.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {
	private AdListener mAdListener;
	private boolean mLoaded = false;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		// no ads are served, so the unit id is not needed
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	public boolean isLoading() {
		return false;
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void loadAd(AdRequest adRequest) {
		Log.d("ads", "interstitial loaded");
		mLoaded = true;
		if (mAdListener != null) mAdListener.onAdLoaded();
	}

	public void show() {
		if (!mLoaded) return;
		Log.d("ads", "interstitial shown");
		mLoaded = false;
		if (mAdListener != null) mAdListener.onAdClosed();
	}
}
