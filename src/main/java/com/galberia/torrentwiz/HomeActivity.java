/*
 * Hosts the torrent screens. It starts and binds TorrentDownloadService in onStart, shows
 * TorrentListFragment when the binding first connects, and unbinds in onStop. A local receiver
 * passes download-status broadcasts to the most recently added TorrentAddListener, and that list
 * works as a stack that Back presses trim. A Back press goes first to an optional Dismissable,
 * then to the fragment back stack, then to an optional BackHandler, and last to a
 * press-twice-to-exit check. The billing setup result decides whether the banner, interstitial and
 * exit ads load, and a confirmed purchase hides the banner and clears adsEnabled.
 */
package com.galberia.torrentwiz;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Toast;

import com.galberia.torrentwiz.billing.BillingHelper;
import com.galberia.torrentwiz.callbacks.ActionCallbacks;
import com.galberia.torrentwiz.callbacks.DismissCallback;
import com.galberia.torrentwiz.callbacks.TaskCallbacks;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class HomeActivity extends AppCompatActivity{

    AdView adView;
    BillingHelper billingHelper;
    /**
     * Consulted in onBackPressed only when the fragment back stack is empty; a true return
     * consumes the press.
     */
    public BackHandler backHandler;
    AppSettings purchaseStore;
    TorrentDownloadService service;
    AdRequest adRequest;
    boolean serviceBound = false;
    /**
     * Set and cleared through setDismissHandler and clearDismissHandler, and asked first on every
     * Back press; a true result ends the handling there.
     */
    Dismissable dismissHandler;
    private Intent serviceIntent;
    private InterstitialAd interstitialAd, exitAd;
    /**
     * Time in milliseconds of the last addFragmentWithDebounce call, whether accepted or dropped;
     * it starts at 0, so the first call always passes.
     */
    private long lastAddTime;
    /**
     * True for 3000 ms after a first Back press on an empty back stack; a second press inside that
     * window finishes the activity.
     */
    private Boolean backPressedOnce = false;
    /**
     * Used as a stack: broadcasts go to the last element, and Back removes the last element but
     * never the first.
     */
    ArrayList<TorrentAddListener> listeners=new ArrayList<>();
    private boolean fragmentShown = false;
    /**
     * Cleared once a billing check or purchase reports ad removal; it is checked before the exit
     * ad is shown.
     */
    boolean adsEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No fragments are restored: they need the bound service, which connects only after
        // onStart, and the list is shown anew once it does.
        super.onCreate(null);
        TorrentUtils.applyTheme(this);
        setContentView(R.layout.frame_layout);
        purchaseStore = new AppSettings(getApplicationContext());
        adView = (AdView) findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();
        interstitialAd = new InterstitialAd(this);
        exitAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        exitAd.setAdUnitId("YOUR_EXIT_AD_UNIT_ID");

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked() {
            }
        });
        // The interstitial is shown as soon as it finishes loading, so each successful loadAd
        // below leads straight to a display.
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {

                interstitialAd.show();
            }

            @Override
            public void onAdClicked() {

            }
        });
        billingHelper=new BillingHelper(this);
        // Ads are requested only from the onCancel path of setup; onRetry is empty, so that
        // outcome loads no ad here.
        billingHelper.startSetup(new ActionCallbacks() {
            @Override
            public void onCancel() {
                // onProgress is handled as ad removal being owned, as in onActivityResult: the
                // banner is hidden and adsEnabled cleared. onStart and onComplete both load the
                // banner and any interstitial not already loaded.
                billingHelper.checkAdRemoval(new TaskCallbacks() {
                    @Override
                    public void onStart() {
                        adView.loadAd(adRequest);


                        if (!interstitialAd.isLoaded()) {
                            interstitialAd.loadAd(adRequest);
                        }

                        if (!exitAd.isLoaded()) {
                            exitAd.loadAd(adRequest);
                        }


                    }

                    @Override
                    public void onProgress() {
                        adView.setVisibility(View.GONE);
                        adsEnabled=false;
                    }

                    @Override
                    public void onComplete() {

                        adView.loadAd(adRequest);


                        if (!interstitialAd.isLoaded()) {
                            interstitialAd.loadAd(adRequest);
                        }

                        if (!exitAd.isLoaded()) {
                            exitAd.loadAd(adRequest);
                        }


                    }
                });
            }

            @Override
            public void onRetry() {

            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // startService keeps the service running after the unbind in onStop; bindService then
        // delivers the binder to serviceConnection.
        serviceIntent = new Intent(this, TorrentDownloadService.class);
        startService(serviceIntent);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Registered here and unregistered in onStop, so listeners get broadcasts only while the
        // activity is started.
        LocalBroadcastManager.getInstance(HomeActivity.this).
                registerReceiver(downloadReceiver, new IntentFilter("com.example.devuser.torrentdownloadsample"));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // unbindService does not call onServiceDisconnected, so the service is told here.
        if (service != null)
            service.setAppVisible(false);
        serviceBound = false;
        unbindService(serviceConnection);


        // An exception while unregistering is printed rather than allowed to propagate out of
        // onStop.
        try {
            LocalBroadcastManager.getInstance(HomeActivity.this).unregisterReceiver(downloadReceiver);
        }catch (Exception z)
        {
            z.printStackTrace();
        }

    }

    @Override
    protected void onResume() {

        if (adView != null) {
            adView.resume();
        }
        super.onResume();
        Log.i("shut_down_count","aaaaaa");

        // Requested again on each resume while not granted, with request code 5; this class does
        // not handle the permission result.
        if (!hasStoragePermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
        }
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

    }
    public boolean hasStoragePermission() {
        // Below Android 6.0 permissions are granted at install, so only newer versions query the
        // runtime grant.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onBackPressed() {
        Log.e("DevUser", "onBackPressed");

        boolean isHandled = false;
        if (dismissHandler != null) {
            isHandled = dismissHandler.tryDismiss();
        }

        if (!isHandled) {
            // With entries on the back stack, Back goes straight to super.onBackPressed, which
            // pops one, and then the top listener is dropped.
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                Log.e("DevUser", "count");

                if (backHandler != null && backHandler.handleBackPress()) return;

                // A first press preloads the exit ad, warns and arms a 3000 ms window. Presses at
                // 0 ms and 2500 ms exit, while a second press at 3500 ms only re-arms the window.
                if (!backPressedOnce) {
                    if (!exitAd.isLoaded()) {
                        exitAd.loadAd(adRequest);
                    }
                    Toast.makeText(this, "Press Back again to Exit.", Toast.LENGTH_SHORT).show();
                    backPressedOnce = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backPressedOnce = false;
                        }
                    }, 3000);
                    return;
                } else {
                    // A second press inside the window finishes the activity and shows the exit ad
                    // if it loaded and ads are still enabled; execution then falls through to
                    // super.onBackPressed.
                    finish();
                    if (exitAd.isLoaded() && adsEnabled) {
                        exitAd.show();
                    } else {
                        Log.d("Ads", "closinginterstitialAd Not loaded yet");
                    }
                }
            }
            super.onBackPressed();
            // The first listener is never removed here, so once one has been added the list keeps
            // at least one entry.
            if(listeners.size()>1)
            {
                listeners.remove(listeners.size()-1);
            }
        }
    }
    /**
     * Each connection marks the app as visible to the service. The list fragment is shown only on
     * the first connection, because fragmentShown stays true afterwards.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.i("reconnn","connected");
            TorrentDownloadService.LocalBinder b = (TorrentDownloadService.LocalBinder) binder;
            service = b.getService();
            service.setAppVisible(true);
            serviceBound = true;
            if (!fragmentShown) {
                showFragment(new TorrentListFragment());
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            service.setAppVisible(false);
            serviceBound = false;
        }
    };
    /**
     * A true ke_fini_act extra calls finishAffinity, which closes this activity and those below it
     * in the task. Otherwise the ke_sp_str status and key_added flag go to the top listener.
     */
    BroadcastReceiver downloadReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {

          // Any exception during delivery is caught and printed inside onReceive.
          try
          {
              if(intent.getBooleanExtra("ke_fini_act",false))
              {
                  finishAffinity();
              }
              else if(listeners!=null)
              {
                  if (listeners.size() > 0) {
                      String status = intent.getStringExtra("ke_sp_str");
                      boolean added = intent.getBooleanExtra("key_added", false);
                      listeners.get(listeners.size() - 1).onDownloadAdded(status,
                              added);
                  }
                  // Once only the base listener is left, the service's active torrent is cleared.
                  if(listeners.size()==1)
                  {

                      if(service!=null)
                      {
                          service.setActiveTorrent(null);
                      }
                  }
              }



          }catch (Exception z)
          {
              z.printStackTrace();
          }

        }
    };
    /**
     * Pushes a listener; it receives download broadcasts until a Back press pops it or another
     * listener is added on top.
     */
    public void addListener(TorrentAddListener listener)
    {
        listeners.add(listener);

    }
    /**
     * A null fragment does nothing. Otherwise popping with a null name and the inclusive flag
     * empties the whole back stack, and then the frame content is replaced without a back-stack
     * entry.
     */
    private void showFragment(Fragment fragment)
    {
        if (fragment != null) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentManager fm = this.getFragmentManager();
            FragmentTransaction tx = fm.beginTransaction();
            tx.replace(R.id.framelayout, fragment, "detailFragment");
            tx.commit();
            fragmentShown = true;

        }
    }
    interface TorrentAddListener
    {
        void onDownloadAdded(String status, boolean added);

    }
     /**
      * Adds the fragment over the frame and commits the caller's transaction with a back-stack
      * entry that Back later pops. lastAddTime moves even on dropped calls, so calls at t+1500,
      * t+2200 and t+2900 after an add at t add only at t+1500: the last two are each 700 ms after
      * the call before them.
      */
     public void addFragmentWithDebounce(Fragment fragment,FragmentTransaction fragmentTransaction)
    {
        long now=System.currentTimeMillis();
        long diff=now-lastAddTime;
        Log.i("diffff",""+diff);
        // Ignore requests that come within a second of the previous one
        if(diff<1000)
        {

            lastAddTime=now;
            return;
        }
        lastAddTime=now;
        fragmentTransaction.add(R.id.framelayout, fragment, "detailFragment");
        fragmentTransaction.addToBackStack("");
        fragmentTransaction.commit();

    }
    public int getScreenWidth() {
        // Width in pixels of the default display, as reported by getMetrics.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;

    }

    public void setDismissHandler(Dismissable handler) {
        this.dismissHandler = handler;
    }

    public void clearDismissHandler() {
        this.dismissHandler = null;
    }

    /**
     * Runs the ad-removal purchase flow. When its DismissCallback fires, a Remove_Is_Purchased
     * broadcast is sent, the banner is hidden and adsEnabled is cleared. Unlike onActivityResult,
     * this path does not write purchaseStore.
     */
    public void checkAlreadyPurchased()
    {
        billingHelper.purchaseAdRemoval(this,new DismissCallback() {
            @Override
            public void onDismiss() {
                LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(new Intent("Remove_Is_Purchased"));
                adView.setVisibility(View.GONE);
                adsEnabled=false;
                Log.d("RemoveAds", "RemoveAdsIsAlreadyPurchased");

            }
        });
    }
    public interface Dismissable {
        boolean tryDismiss();
    }

    public interface BackHandler {
        boolean handleBackPress();
    }
    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        Log.e("onDestroy", "DisposeIabHelper");
        // billingHelper is always set in onCreate, so it is disposed here after super.onDestroy.
        billingHelper.dispose();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 12345 are handled. On RESULT_OK ownership is checked
        // again, and only onProgress records it in purchaseStore, broadcasts it and hides the ads.
        if (requestCode == 12345) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d("RESULT_OK", "true");
                billingHelper.checkAdRemoval(new TaskCallbacks() {
                    @Override
                    public void onStart() {
                        Log.d("RemoveAds", "purchase not found");
                    }

                    @Override
                    public void onProgress() {
                        purchaseStore.setRemoveAdsPurchased(true);
                        LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(new Intent("Remove_Is_Purchased"));
                        adView.setVisibility(View.GONE);
                        adsEnabled = false;
                    }

                    @Override
                    public void onComplete() {
                        Log.d("RemoveAds", "purchase check failed");
                    }
                });
            } else {
                Log.d("RESULT_OK", "false");
            }
        }

    }
}
