// Stand-in for the Google Mobile Ads listener (play-services-ads is not served here).
// HomeActivity overrides onAdLoaded() and onAdClicked(); with no ad server neither is ever called.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }
}
