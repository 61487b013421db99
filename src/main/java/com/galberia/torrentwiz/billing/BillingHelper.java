/*
 * Wraps an IabHelper to learn and record whether the ad-removal item is owned, and stores the
 * result through AppSettings. startSetup must run first, because only its successful callback sets
 * setupDone, and checkAdRemoval and purchaseAdRemoval test that flag before touching the helper.
 * checkAdRemoval turns the stored flags into one of the TaskCallbacks signals, querying the store
 * inventory only on a first run. purchaseAdRemoval launches the purchase flow and records success.
 * dispose releases the helper and clears setupDone, so later calls fall into their not-ready
 * branches.
 */
package com.galberia.torrentwiz.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.galberia.torrentwiz.AppSettings;
import com.galberia.torrentwiz.callbacks.ActionCallbacks;
import com.galberia.torrentwiz.callbacks.DismissCallback;
import com.galberia.torrentwiz.callbacks.TaskCallbacks;
import com.galberia.torrentwiz.util.IabHelper;
import com.galberia.torrentwiz.util.IabResult;
import com.galberia.torrentwiz.util.Inventory;
import com.galberia.torrentwiz.util.Purchase;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper {
    AppSettings adStore;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    // In-app payment
    private IabHelper iabHelper;
    /**
     * Set only in the successful setup callback and cleared by dispose; both billing operations
     * require it.
     */
    private boolean setupDone = false;
    private String initTag = "MyIabHelperInitialization";
    private Context context;

    public BillingHelper(Context context) {
        adStore = new AppSettings(context);
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();
        prefsEditor.apply();
    }

    /**
     * Creates a new IabHelper on each call and reports asynchronously: onCancel when setup
     * succeeded and the helper still exists, onRetry otherwise.
     */
    public void startSetup(final ActionCallbacks callbacks) {
        // Setup In App Payment
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        iabHelper = new IabHelper(context, base64EncodedPublicKey);
        // Initialize In App Payment
        iabHelper
                .startSetup(new IabHelper.SetupListener() {

                    @Override
                    public void onSetupFinished(IabResult result) {
                        // The null test covers dispose running while setup is still pending; that
                        // case reports onRetry.
                        if (result.isSuccess() && iabHelper != null) {
                            setupDone = true;
                            callbacks.onCancel();
                        } else {
                            callbacks.onRetry();
                        }
                    }
                });
    }

    /**
     * Each path fires exactly one callback. onProgress means ads are already removed and
     * onComplete means this is not the first run. onStart means ownership is still unknown:
     * billing is not set up, the query failed or threw, or the item is not owned.
     */
    public void checkAdRemoval(final TaskCallbacks taskCallbacks) {
        if (!adStore.isRemoveAdsPurchased()) {
            if (adStore.isFirstTimeRunning()) {
                if (isSetupDone() && iabHelper != null) {
                    // Holds the single SKU; the listener reads it back with get(0).
                    final List<String> skus = new ArrayList<>();
                    skus.add("com.galberia.torrentwiz.remove_ads");
                    if (iabHelper != null) {
                        iabHelper.flagEndAsync();
                    }
                    try {
                        iabHelper.queryInventoryAsync(true, skus,
                                new IabHelper.InventoryListener() {

                                    @Override
                                    public void onInventoryLoaded(IabResult result, Inventory inventory) {
                                        if (result.isSuccess() && iabHelper != null) {
                                            // Cleared only after a successful query, so a failed,
                                            // thrown or skipped query leaves the first-run flag
                                            // set and the store is queried again on the next call.
                                            adStore.setFirstTimeRunning(false);

                                            // For example, if the query returns a purchase for
                                            // this SKU, the removal flag is stored and onProgress
                                            // fires, the same outcome as a later call where the
                                            // flag is already stored.
                                            if (inventory.getPurchase(skus.get(0)) != null) {
                                                taskCallbacks.onProgress();
                                                adStore.setRemoveAdsPurchased(true);
                                            } else {
                                                taskCallbacks.onStart();
                                            }
                                        } else {
                                            taskCallbacks.onStart();
                                        }
                                    }
                                });
                    } catch (Exception e) {
                        // A synchronous failure to start the query is handled like a failed query.
                        taskCallbacks.onStart();
                        e.printStackTrace();
                    }
                } else {
                    taskCallbacks.onStart();
                }
            } else {
                taskCallbacks.onComplete();
            }
        } else {
            taskCallbacks.onProgress();
        }
    }

    /**
     * Needs completed setup, otherwise only a Toast is shown and dismissCallback never fires. When
     * the flow finishes, the callback fires only for the accepted results below and other outcomes
     * are ignored.
     */
    public void purchaseAdRemoval(final Activity activity, final DismissCallback dismissCallback) {
        if (isSetupDone() && iabHelper != null) {
            iabHelper.flagEndAsync();
            try {
                iabHelper.launchPurchaseFlow(activity,
                        "com.galberia.torrentwiz.remove_ads", 12345,
                        new IabHelper.PurchaseListener() {
                            @Override
                            public void onPurchaseFinished(IabResult iabResult, Purchase info) {
                                // A completed purchase or an item that is already owned both unlock ad removal
                                if (iabResult.isSuccess()
                                        || iabResult.getResponse() == 7
                                        || iabResult.getMessage().contains(
                                        "Item Already Owned")) {
                                    adStore.setRemoveAdsPurchased(true);
                                    dismissCallback.onDismiss();
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                // Reached when launching the flow throws synchronously; dismissCallback does not
                // fire.
                Toast.makeText(context, "Something went wrong try later", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(
                    context,
                    "Please check is your PlayStore setup then restart this app",
                    Toast.LENGTH_SHORT).show();

        }
    }


    public boolean isSetupDone() {
        return setupDone;
    }

    /**
     * Each step checks for null, so repeated calls do nothing more. Clearing setupDone makes both
     * billing operations take their not-set-up branches.
     */
    public void dispose() {
        try {
            if (iabHelper != null) {
                Log.d("iabHelper", "disposed");
                setupDone = false;
                iabHelper.dispose();
                iabHelper = null;
            }
            if (context != null)
                this.context = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
