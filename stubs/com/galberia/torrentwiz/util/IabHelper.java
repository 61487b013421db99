// Stand-in for the in-app billing helper (there is no Play Store here): a store that answers unpaid.
// Setup succeeds, inventories are empty and purchases fail, unless a test records a purchase.
package com.galberia.torrentwiz.util;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

    // Response 3 is "billing unavailable"; 7 would mean "already owned".
    private static final int BILLING_UNAVAILABLE = 3;
    private static final Set<String> owned = Collections.synchronizedSet(new HashSet<String>());

    public interface SetupListener {
        void onSetupFinished(IabResult result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(IabResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * The context and public key are ignored, so no purchase signature is ever checked.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: makes the store report the SKU as owned. Nothing in the app calls it. */
    public static void recordPurchaseForTest(String sku) {
        owned.add(sku);
    }

    /**
     * Every listener here runs on the caller's thread before the method returns; the usual
     * IabHelper reports setup, inventory and purchase results later, asynchronously.
     */
    public void startSetup(SetupListener listener) {
        listener.onSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void flagEndAsync() {
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    InventoryListener listener) {
        Inventory inventory = new Inventory();
        synchronized (owned) {
            for (String sku : owned) {
                inventory.purchases.put(sku, new Purchase());
            }
        }
        listener.onInventoryLoaded(new IabResult(0, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseListener listener) {
        if (owned.contains(sku)) {
            listener.onPurchaseFinished(new IabResult(0, "Success"), new Purchase());
        } else {
            listener.onPurchaseFinished(new IabResult(BILLING_UNAVAILABLE,
                    "Billing unavailable: no store on this device"), null);
        }
    }

    public void dispose() {
    }
}
