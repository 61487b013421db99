// Stand-in for Crashlytics crash reporting (not served here): exceptions go to the device log only.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void logException(Throwable throwable) {
        // Writes to the device log only, whereas Crashlytics records a non-fatal report.
        Log.e("Crashlytics", "logged exception", throwable);
    }
}
