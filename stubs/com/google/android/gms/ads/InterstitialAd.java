// Stand-in for the Google Mobile Ads full-screen ad (play-services-ads is not served here).
// There is no ad server: isLoaded() stays false, the listener is never called, show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void loadAd(AdRequest request) {
        Log.i("InterstitialAd", "no ad server: interstitial not loaded");
    }

    public void show() {
    }
}
