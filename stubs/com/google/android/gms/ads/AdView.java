// Stand-in for the Google Mobile Ads banner view (play-services-ads is not served here).
// There is no ad server: nothing ever loads and the listener is never called.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
        Log.i("AdView", "no ad server: banner not loaded");
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
