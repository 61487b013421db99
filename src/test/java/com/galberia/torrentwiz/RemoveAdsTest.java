/*
 * Follows the remove-ads purchase through HomeActivity. The drawer's remove-ads item and the
 * toolbar's buy_pro item both start IabHelper's purchase flow. The outcome shows in adsEnabled,
 * the ad view, AppSettings, and the menus of a later activity. The purchase is recorded before
 * buy_pro is tapped, so that flow finds the product owned.
 */
package com.galberia.torrentwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.galberia.torrentwiz.util.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * The purchase flow answers unpaid and the ads stay on; a purchase the test records
 * turns them off, and they stay off on the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {

    @Test
    public void unpaidKeepsAdsAndARecordedPurchaseRemovesThem() throws Exception {
        AndroidHost host = new AndroidHost();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        host.run(300);
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.nav_view);
        // With nothing recorded the flow ends unpaid: ads stay on and no purchase is stored.
        drawer.getMenu().performIdentifierAction(R.id.nav_remove_ads, 0);
        host.run(100);
        assertTrue(activity.adsEnabled);
        assertFalse(new AppSettings(activity).isRemoveAdsPurchased());

        // The product id must be the one the purchase flow asks for, or the tap below would still
        // end unpaid.
        IabHelper.recordPurchaseForTest("com.galberia.torrentwiz.remove_ads");
        try {
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            toolbar.getMenu().performIdentifierAction(R.id.buy_pro, 0);
            host.run(100);
            assertFalse(activity.adsEnabled);
            assertEquals(View.GONE, activity.adView.getVisibility());
            assertTrue(new AppSettings(activity).isRemoveAdsPurchased());

            // A new activity reads the stored purchase: ads off, the drawer item hidden, and
            // buy_pro absent from the toolbar menu altogether rather than just hidden.
            HomeActivity next = Robolectric.buildActivity(HomeActivity.class).setup().get();
            host.run(300);
            assertFalse(next.adsEnabled);
            NavigationView nextDrawer = (NavigationView) next.findViewById(R.id.nav_view);
            assertFalse(nextDrawer.getMenu().findItem(R.id.nav_remove_ads).isVisible());
            assertNull(((Toolbar) next.findViewById(R.id.toolbar)).getMenu().findItem(R.id.buy_pro));
        } finally {
            // The stand-in's store is static: leave it unpaid for the other tests.
            Field owned = IabHelper.class.getDeclaredField("owned");
            owned.setAccessible(true);
            ((Set<?>) owned.get(null)).clear();
        }
    }
}
