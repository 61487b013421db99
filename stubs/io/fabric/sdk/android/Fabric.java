// Stand-in for Fabric (not served here): with(...) starts nothing; Crashlytics.logException only logs.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Empty body, so no kit starts, unlike Fabric, where with initializes the given kits.
     */
    public static void with(Context context, Kit... kits) {
    }
}
