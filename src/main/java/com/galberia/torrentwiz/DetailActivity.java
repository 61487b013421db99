/*
 * Shows the live state of one torrent, picked by the "sha" string extra of the launching intent,
 * and lets the user share its magnet link, pause or resume, delete, reannounce or recheck it. On
 * start and resume it starts and binds TorrentDownloadService. The first connection fetches the
 * handle, fills the header views through refreshInfo, builds the six-tab pager and rebuilds the
 * options menu so the pause/play icon matches the handle. While resumed, a local broadcast
 * receiver refreshes the header and then calls the listener the visible tab's fragment registered.
 * Fragments read torrent data through the public getters, which forward to the service with the
 * current handle.
 */
package com.galberia.torrentwiz;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.frostwire.jlibtorrent.TorrentHandle;
import com.galberia.torrentwiz.models.Peer;
import com.galberia.torrentwiz.models.Piece;
import com.galberia.torrentwiz.models.TorrentFiles;
import com.galberia.torrentwiz.models.TorrentInfo;
import com.galberia.torrentwiz.models.Tracker;
import com.galberia.torrentwiz.fragments.FilesFragment;
import com.galberia.torrentwiz.fragments.InfoFragment;
import com.galberia.torrentwiz.fragments.PeersFragment;
import com.galberia.torrentwiz.fragments.PiecesFragment;
import com.galberia.torrentwiz.fragments.StatsFragment;
import com.galberia.torrentwiz.fragments.TrackersFragment;

import java.util.ArrayList;
import java.util.List;

public class DetailActivity extends AppCompatActivity {
    /**
     * Set true on connect and false on disconnect.
     */
    boolean serviceBound = false;
    /**
     * Key of the shown torrent, read from the intent in onCreate; it names the torrent to the
     * service for lookup, the active marker, pause toggling and completed-piece flags.
     */
    String sha = "";
    /**
     * Null until the first onServiceConnected; methods that use it without a check must only run
     * after that.
     */
    public TorrentHandle torrent;
    TorrentDownloadService service;
    private ViewPager viewPager;
    private FragmentTabAdapter pagerAdapter;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    /**
     * Limits tab and pager setup to the first connection, since onStart and onResume both bind and
     * onServiceConnected may run more than once.
     */
    private boolean serviceConnected = false;
    private Menu menu;
    private TextView nameView;
    private ProgressBar progressBar;
    private TextView upSpeedView;
    private TextView downSpeedView;
    private TextView statusView;
    private TextView peersView;
    private TextView ratioView;
    private TextView sizeView;
    private TextView uploadedView;
    /**
     * Fragments assign these listeners directly, while the files and stats listeners go through
     * setters; each stays null until its fragment sets it, and broadcast refreshes skip null ones.
     */
    public PeersListener peersListener;
    public PieceListener pieceListener;
    public TrackerListener trackerListener;
    private FilesListener filesListener;
    StatsListener statsListener = null;
    View fabView;
    /**
     * Measured once in onCreate and not updated afterwards.
     */
    public int screenWidth = 0;
    /**
     * Snapshot replaced by each refreshInfo call; getPieceCount treats non-null as proof that the
     * handle has been fetched.
     */
    public TorrentInfo torrentInfo;

    /**
     * The order of addFragment calls fixes the page indices: 0 Info, 1 Stats, 2 Files, 3 Trackers,
     * 4 Peers, 5 Pieces; the FAB check below and the receiver's switch depend on these numbers.
     */
    private void setupTabs(ViewPager viewPager) {
        pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new InfoFragment(), getResources().getString(R.string.tab_info));
        pagerAdapter.addFragment(new StatsFragment(), getResources().getString(R.string.tab_stats));
        pagerAdapter.addFragment(new FilesFragment(), getResources().getString(R.string.tab_files));
        pagerAdapter.addFragment(new TrackersFragment(), getResources().getString(R.string.tab_trackers));
        pagerAdapter.addFragment(new PeersFragment(), getResources().getString(R.string.tab_peers));
        pagerAdapter.addFragment(new PiecesFragment(), getResources().getString(R.string.tab_pieces));
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Index 3 is the TrackersFragment added above, so reordering the tabs needs this
            // number changed as well.
            @Override
            public void onPageSelected(int position) {
                // the FAB is only shown on the trackers tab
                if (position == 3)
                    fabView.setVisibility(View.VISIBLE);
                else {
                    fabView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Sends an implicit ACTION_SEND with the magnet URI as plain text; no chooser is wrapped
     * around it, so the system resolves the receiving app.
     */
    private void shareMagnet(String magnet) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check it out this Magnet Link");
        shareIntent.putExtra(Intent.EXTRA_TEXT, magnet);
        startActivity(shareIntent);
    }

    /**
     * Must run after setContentView. The FAB click is forwarded to trackerListener and does
     * nothing until the trackers tab has registered one.
     */
    private void bindViews() {
        nameView = (TextView) findViewById(R.id.tv_torrent_name);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        upSpeedView = (TextView) findViewById(R.id.tv_up_speed);
        downSpeedView = (TextView) findViewById(R.id.tv_down_speed);
        statusView = (TextView) findViewById(R.id.tv_torr_status);
        peersView = (TextView) findViewById(R.id.tv_torr_peers);
        ratioView = (TextView) findViewById(R.id.tv_torr_ratio);
        sizeView = (TextView) findViewById(R.id.tv_torr_size);
        uploadedView = (TextView) findViewById(R.id.tv_torr_uploaded);
        fabView = findViewById(R.id.fab);
        fabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trackerListener != null)
                    trackerListener.onFabClick();
            }
        });
    }

    /**
     * Needs both service and torrent set. The fresh TorrentInfo is kept in the field so the
     * receiver's tab refresh can read isComplete from the same snapshot.
     */
    private void refreshInfo() {
        torrentInfo = service.getTorrentInfo(torrent);
        nameView.setText(torrentInfo.getName());
        progressBar.setIndeterminate(false);
        progressBar.setProgress(torrentInfo.getProgress());
        // Both speeds go into upSpeedView; downSpeedView is bound but not written here.
        upSpeedView.setText(getString(R.string.txt_down) + " " + torrentInfo.getDownSpeed() + " | " + getString(R.string.txt_up) + " " + torrentInfo.getUpSpeed());
        // torrent information
        sizeView.setText(getString(R.string.txt_size) + " " + Storage.formatSize(this, torrentInfo.getSize()));
        String status = torrentInfo.getStatus();
        peersView.setText(getString(R.string.txt_peers) + torrentInfo.getPeerCount());
        ratioView.setText(getString(R.string.txt_ratio) + " " + torrentInfo.getRatio());
        uploadedView.setText(Storage.formatSize(this, torrentInfo.getUploaded()));
        // show percentage as well if downloading
        if (status.equalsIgnoreCase("downloading")) {
            // A status of "downloading" with progress 42 shows as "downloading 42%".
            statusView.setText(status + " " + torrentInfo.getProgress() + "%");
        } else if (status.equalsIgnoreCase("seeding")) {
            // A seeding torrent can have a paused handle, so the handle's flag decides between the
            // paused label and the raw status.
            if (torrent.status().isPaused())
                statusView.setText(getString(R.string.slide_item_paused));
            else {
                statusView.setText(status);
            }
        } else {
            statusView.setText(status);
        }
    }

    /**
     * Returns null before the service is bound; callers must handle that.
     */
    public TorrentFiles getTorrentFiles() {
        if (service == null)
            return null;
        return service.getTorrentFiles(torrent);
    }

    /**
     * Runs on the caller's thread and needs a bound service.
     */
    public void setPiecePriority(int priority, int index) {
        service.setPiecePriority(torrent, priority, index);
    }

    /**
     * Each call starts its own thread and returns at once, so two quick calls may reach the
     * service in either order.
     */
    public void applyPiecePriority(final int priority, final Piece piece) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                service.applyPiecePriority(torrent, piece, priority);
            }
        })).start();
    }


    /**
     * Called on the main thread when the files tab (index 2) is visible and the torrent is not
     * complete.
     */
    public interface FilesListener {
        void refresh();
    }

    public void setFilesListener(FilesListener filesListener) {
        this.filesListener = filesListener;
    }

    /**
     * Called on the main thread after each status broadcast while the stats tab (index 1) is
     * visible.
     */
    public interface StatsListener {
        void refresh();
    }

    public void setStatsListener(StatsListener statsListener) {
        this.statsListener = statsListener;
    }

    /**
     * Dropped without effect if the service is not yet bound, so the caller must register again
     * after connection.
     */
    public void setStatusListener(TorrentDownloadService.StatusListener statusListener) {
        if (service != null)
            service.setStatusListener(statusListener);
    }

    /**
     * refreshTrackers runs on broadcasts while tab 3 is visible; onFabClick runs when the FAB is
     * pressed.
     */
    public interface TrackerListener {
        void refreshTrackers();

        void onFabClick();
    }

    /**
     * Refreshed on broadcasts while tab 2 or tab 4 is visible.
     */
    public interface PieceListener {
        void refresh();
    }

    /**
     * Refreshed on broadcasts while tab 4 is visible.
     */
    public interface PeersListener {
        void refresh();
    }

    /**
     * Needs a bound service and a fetched handle.
     */
    public void moveStorage(String newSaveDir) {
        Log.d("New Path", "moveStorage: " + newSaveDir);
        service.moveStorage(newSaveDir, torrent);
    }

    /**
     * Queries the service on every call, unlike the torrentInfo field, which changes only in
     * refreshInfo; returns null before binding.
     */
    public TorrentInfo getTorrentInfo() {
        if (service == null)
            return null;
        return service.getTorrentInfo(torrent);
    }

    /**
     * Needs a bound service; there is no null check here as there is in getTorrentInfo.
     */
    public ArrayList<Tracker> getTrackers() {
        return service.getTrackers(torrent);
    }

    public ArrayList<Peer> getPeers() {
        return service.getPeers(torrent);
    }

    /**
     * Width in pixels of the default display at the time of the call.
     */
    public int getScreenWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    public ArrayList<Piece> getPieces() {
        if (service == null) {
            return null;
        }
        // Returns null before binding, like getTorrentFiles.
        return service.getPieces(torrent);
    }

    /**
     * Counts pieces as the length of the handle's per-piece priority array, and returns -1 until
     * refreshInfo has run at least once.
     */
    public int getPieceCount() {
        if (torrentInfo != null) {
            return (torrent.getPiecePriorities().length);
        }
        return -1;
    }

    /**
     * Looks up flags by the sha key rather than by handle.
     */
    public boolean[] getCompletedPieces() {
        return service.getCompletedFlags(sha);
    }

    /**
     * With 120 of 400 pieces done and 262144-byte pieces, this is "(120/400)" followed directly,
     * with no separator, by Storage.formatSize of 262144; the size comes from piece 0.
     */
    public String getPieceSummary() {
        String summary = "(" + torrent.status().numPieces() + "/" + torrent.getPiecePriorities().length + ")";
        summary += Storage.formatSize(getApplicationContext(), torrent.torrentFile().pieceSize(0));
        return summary;
    }

    /**
     * The checkbox listener does nothing; its state is read only when Yes is pressed. The dialog
     * is not cancelable, so only its buttons close it.
     */
    public void showDeleteDialog() {
        View layout = View.inflate(this, R.layout.checkbox, null);
        CheckBox checkbox = (CheckBox) layout.findViewById(R.id.checkbox);
        checkbox.setText(getString(R.string.delete_check_txt));
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.delete_title));
        alertDialogBuilder.setMessage(getString(R.string.delete_detail)).setView(layout)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.txt_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                boolean deleteDirectory = checkbox.isChecked();
                                // The checkbox decides whether the downloaded data is removed
                                // along with the torrent.
                                service.removeTorrent(torrent, deleteDirectory);
                                // Closes the screen because the handle it shows has just been
                                // removed.
                                DetailActivity.this.finish();

                            }
                        })
                .setNegativeButton(getString(R.string.txy_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        alertDialogBuilder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Status bar coloring uses APIs from Lollipop onward, so older versions keep the theme
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        setContentView(R.layout.activity_detail);
        bindViews();
        // Needs the window attached, so it comes after setContentView.
        screenWidth = getScreenWidth();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("cek", "home selected");
                finish();
            }
        });
        ActionBar supportActionBar = getSupportActionBar();
        assert supportActionBar != null;
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        // Read here, before onStart binds, so onServiceConnected sees the key.
        sha = getIntent().getStringExtra("sha");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.detail_menu, menu);
        // Kept so onOptionsItemSelected can swap the pause/play icon without a new inflate.
        this.menu = menu;
        // Until the binding delivers the handle the icon stays unset; the first connection
        // recreates the menu.
        if (torrent != null)
            menu.findItem(R.id.action_togg_pause_play)
                    .setIcon(torrent.status().isPaused() ? VectorDrawableCompat.create(getResources(), R.drawable.ic_play, getTheme()) : VectorDrawableCompat.create(getResources(), R.drawable.ic_btn_pause, getTheme()));
        return true;
    }

    /**
     * Share, pause, reannounce and recheck use the handle directly, so these items assume the
     * service has connected. Returns true for every item, handled or not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share_magn:
                shareMagnet(torrent.makeMagnetUri());
                break;
            case R.id.action_togg_pause_play:
                // The icon is chosen from the state before the toggle, so a paused torrent gets
                // the pause icon because it is about to resume.
                MenuItem menuItem = menu.findItem(R.id.action_togg_pause_play);
                if (torrent.status().isPaused()) {
                    menuItem.setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_btn_pause, getTheme()));
                } else {
                    menuItem.setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_play, getTheme()));
                }
                // Toggled by key in the service, after the icon has already changed.
                service.togglePause(sha);
                break;
            case R.id.action_delete:
                showDeleteDialog();
                break;
            case R.id.action_reann:
                torrent.forceReannounce();
                break;
            case R.id.action_rechk:
                torrent.forceRecheck();
                break;
            case android.R.id.home:
                Log.i("finishing", "finishing");
                // app icon in action bar clicked; go home
                finish();
                break;

        }
        return true;
    }


    /**
     * The active sha is given to the service before the handle is fetched. Later connections
     * refresh the service, handle and active flag but skip the one-time UI setup.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            TorrentDownloadService.ServiceBinder myBinder = (TorrentDownloadService.ServiceBinder) binder;
            service = myBinder.getService();
            service.setActiveSha(sha);
            serviceBound = true;
            torrent = service.getTorrent(sha);
            service.setActive(true);
            if (!serviceConnected) {
                // Runs before the tabs exist, so fragments created next can read torrentInfo.
                refreshInfo();
                Log.i("service_ conn", "service");
                tabLayout = (TabLayout) findViewById(R.id.tabs);
                viewPager = (ViewPager) findViewById(R.id.viewpager);
                setupTabs(viewPager);
                tabLayout.setupWithViewPager(viewPager);
                serviceConnected = true;
                // Rebuilds the menu now that the handle exists, so onCreateOptionsMenu can set the
                // pause/play icon.
                invalidateOptionsMenu();
            }
        }

        // Android calls this when the service's process is lost; the service field keeps its old
        // reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            service.setActive(false);
            serviceBound = false;
        }
    };

    /**
     * Pairs with the registration in onResume, so status updates arrive only while the screen is
     * in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(torrentReceiver);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i("onrestart", "onrestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, TorrentDownloadService.class);
        // Starting before binding keeps the service running after this screen unbinds.
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Only broadcasts with this exact action string reach the receiver, so the sender must use
        // the same one.
        LocalBroadcastManager.getInstance(this).registerReceiver(torrentReceiver, new IntentFilter("com.example.jdoe.torrentdownloadsample"));
    }

    /**
     * Same start and bind as onResume, so a connection is requested on every return to the screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, TorrentDownloadService.class);
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The service is told no torrent is on screen before the binding is dropped. Both are
        // null if the binding never connected.
        if (service != null)
            service.setActiveSha(null);
        // Unbinding here pairs with the bind in onStart.
        unbindService(serviceConnection);
        if (torrent != null)
            torrent.saveResumeData();
    }

    /**
     * Posts all view work to a main-looper handler. Every broadcast first rebuilds the header,
     * then refreshes only the visible tab's listener.
     */
    BroadcastReceiver torrentReceiver = new BroadcastReceiver() {
        Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void onReceive(Context context, Intent intent) {

            // A true "ke_fini_act" extra finishes this activity and every activity below it in the
            // same task affinity, and skips the refresh.
            boolean killActivity = intent.getBooleanExtra("ke_fini_act", false);
            if (killActivity) finishAffinity();
            else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing to refresh before the first connection has built the tabs.
                        if (!serviceConnected)
                            return;
                        // Comes first so the isComplete check in case 2 reads the snapshot from
                        // this broadcast.
                        refreshInfo();
                        // Positions 0 and 5 have no case, so on those tabs only the header is
                        // refreshed.
                        switch (viewPager.getCurrentItem()) {
                            case 1:

                                if (statsListener != null) {
                                    statsListener.refresh();
                                }
                                break;
                            case 2:
                                // reload files
                                if (filesListener != null && !torrentInfo.isComplete()) {
                                    filesListener.refresh();
                                }
                                if (pieceListener != null) {
                                    pieceListener.refresh();
                                }
                                break;
                            case 3:
                                // tracker listener
                                if (trackerListener != null) {
                                    trackerListener.refreshTrackers();
                                }
                                break;
                            case 4:
                                // peers listener
                                if (peersListener != null) {
                                    peersListener.refresh();
                                }
                                if (pieceListener != null) {
                                    pieceListener.refresh();
                                }
                                break;
                        }
                    }
                });
            }
        }
    };

    /**
     * Holds fragments and titles in matching insertion order, so the same index gives a page and
     * its tab label.
     */
    class FragmentTabAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        /**
         * Clears the activity's fragment back stack and commits an empty transaction before any
         * page is added.
         */
        private FragmentTabAdapter(FragmentManager fm) {
            super(fm);
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction().commit();
        }

        private void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page whenever the data set changes,
            // instead of keeping existing ones.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * Only delegates to the base class.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }
}
