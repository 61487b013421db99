/*
 * Settings screen that shows a settings fragment and passes each change to a bound torrent
 * download service, also writing numeric limits to a Settings store. onStart starts and binds the
 * service, and the ServiceConnection fills torrentService, so the setters and getSettings rely on
 * a connection having arrived first. Toggles such as DHT, LSD, uTP and UPnP reach the session as
 * small SettingsPack objects, while limits use the session manager's own setters. A local
 * broadcast carrying a true "ke_fini_act" extra closes this activity together with the others in
 * its task.
 */
package com.galberia.torrentwiz;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.frostwire.jlibtorrent.SettingsPack;
import com.frostwire.jlibtorrent.swig.ip_filter;
import com.frostwire.jlibtorrent.swig.settings_pack;
import com.galberia.torrentwiz.fragments.SettingsFragment;
import com.galberia.torrentwiz.ipfilter.IpFilterParser;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Created in onCreate; the setters write their values here under their string keys.
     */
    Settings prefs;
    /**
     * Null until onServiceConnected runs, and every setter dereferences it.
     */
    TorrentDownloadService torrentService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop clears it.
     */
    boolean bound = false;
    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as false, so only a sender that sets it to true ends the task;
            // finishAffinity closes this activity and those beneath it in the same task.
            if (intent.getBooleanExtra("ke_fini_act", false))
                finishAffinity();
        }
    };

    /**
     * Replaces whatever is in the setting_parent container and tags it "detailFragment"; a null
     * argument leaves the screen unchanged.
     */
    private void showFragment(Fragment preference) {
        if (preference != null) {
            FragmentTransaction fragTran = getFragmentManager().beginTransaction();
            fragTran.replace(R.id.setting_parent, preference, "detailFragment");
            fragTran.commit();
        }
    }

    public void clearIpFilter() {
        // A new ip_filter has no rules, so installing it removes any blocking that a loaded list
        // had set up.
        torrentService.sessionManager.swig().set_ip_filter(new ip_filter());
    }

    public void setMaxConnections(int maxConnections) {
        prefs.putInt("key_no_conn", maxConnections);
        torrentService.sessionManager.maxConnections(maxConnections);
    }

    public void setDhtEnabled(Boolean dht) {
        SettingsPack sp = new SettingsPack();
        sp.enableDht(dht);
        torrentService.sessionManager.applySettings(sp);
    }

    /**
     * The parser reports back through the listener; the filter is installed only on success and
     * when the session manager exists, but the toast shows in both cases.
     */
    public void loadIpFilter(String get) {
        IpFilterParser p = new IpFilterParser(get);
        p.setListener(new IpFilterParser.Listener() {
            @Override
            public void onFilterLoaded(ip_filter filter, boolean success) {
                if (success && torrentService.sessionManager != null)
                    torrentService.sessionManager.swig().set_ip_filter(filter);

                Toast.makeText(getApplicationContext(), getString(R.string.filter_message), Toast.LENGTH_LONG).show();

            }
        });
        p.parse();
    }

    public SettingsPack getSettings() {
        return torrentService.sessionManager.settings();
    }

    public void setDownloadRateLimit(int downloadRateLimit) {
        prefs.putInt("key_down_max_speed", downloadRateLimit);
        // The value is multiplied by 1024 before it reaches the session, so a stored 50 becomes a
        // limit of 51200.
        torrentService.sessionManager.downloadRateLimit(downloadRateLimit * 1024);
    }

    public void setLsdEnabled(Boolean lsd) {
        SettingsPack sp = new SettingsPack();
        sp.broadcastLSD(lsd);
        torrentService.sessionManager.applySettings(sp);
    }

    public void pauseAll() {
        torrentService.pauseAll();
    }

    public void setUploadRateLimit(int uploadRate) {
        prefs.putInt("key_up_max_speed", uploadRate);
        // Same scaling as the download limit: 20 is stored and 20480 is applied.
        torrentService.sessionManager.uploadRateLimit(uploadRate * 1024);
    }

    public void setUtpEnabled(Boolean utp) {
        SettingsPack mPref = new SettingsPack();
        // Only incoming uTP is switched, through the enum index of the setting; the pack is new,
        // so it carries just this one flag.
        mPref.setBoolean(settings_pack.bool_types.enable_incoming_utp.swigValue(), utp);
        torrentService.sessionManager.applySettings(mPref);
    }

    public void resumeAll() {
        torrentService.resumeAll();
    }

    public void setMaxActiveDownloads(int activeDownloads) {
        prefs.putInt("key_act_downo", activeDownloads);
        torrentService.sessionManager.maxActiveDownloads(activeDownloads);
    }

    public void setUpnpEnabled(Boolean upnp) {
        SettingsPack mPref = new SettingsPack();
        mPref.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), upnp);
        torrentService.sessionManager.applySettings(mPref);
    }

    public void refreshAll() {
        torrentService.refreshAll();
    }

    public void setMaxActiveSeeds(int seedLimit) {
        torrentService.sessionManager.maxActiveSeeds(seedLimit);
        prefs.putInt("key_act_upo", seedLimit);
    }

    public void setActiveTorrentLimit(int torrentLimit) {
        prefs.putInt("key_max_act_torrents", torrentLimit);
        // Unlike the toggles, this takes the full current settings, changes only the active limit
        // and applies the whole pack back.
        SettingsPack sp = torrentService.sessionManager.settings();
        sp.activeLimit(torrentLimit);
        torrentService.sessionManager.applySettings(sp);

    }

    public void setListenPort(int p) {
        // The port goes through the service rather than straight to the session manager.
        torrentService.setListenPort(p);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        prefs = new Settings(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Status bar colouring needs API 21; older versions keep the theme's default.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
        // The toolbar's navigation icon behaves like the back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ActionBar ab = getSupportActionBar();
        // The toolbar was installed as the action bar just above, so ab is expected to be present
        // here.
        assert ab != null;
        ab.setDisplayHomeAsUpEnabled(true);

        showFragment(new SettingsFragment());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any menu item, home included, leaves the screen through back navigation.
        onBackPressed();
        return super.onOptionsItemSelected(item);

    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is taken to be the service's LocalBinder, which gives direct access to
            // the service object.
            TorrentDownloadService.LocalBinder binder = (TorrentDownloadService.LocalBinder) service;
            torrentService = binder.getService();
            torrentService.setBound(true);
            bound = true;
            // Called after torrentService and bound are set, so the service is already marked
            // bound when it reacts.
            torrentService.onActivityBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            torrentService.setBound(false);
            bound = false;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // BIND_AUTO_CREATE creates the service if it is not running; the receiver registered next
        // is unregistered in onStop.
        bindService(new Intent(this, TorrentDownloadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("com.example.sampledev.torrentdownloadsample"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent i = new Intent(this, TorrentDownloadService.class);
        // Starting the service before binding keeps it alive after the unbind in onStop.
        startService(i);
        bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onServiceDisconnected does not run on a normal unbind, so the service is told here.
        if (bound) {
            torrentService.setBound(false);
            bound = false;
        }
        // Runs whether or not a connection arrived, because onStart always called bindService.
        unbindService(serviceConnection);
        // A failure while unregistering is only printed, so onStop still completes.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
