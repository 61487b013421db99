/*
 * Shows and controls one torrent, named by the sha argument, in a fragment with a summary header
 * and six tabs. On view creation it registers with HomeActivity, marks the torrent active in the
 * bound service, binds the header views and builds the pager once. refreshViews redraws the header
 * from a fresh TorrentDetails. It is triggered by onDownloadAdded and by a broadcast receiver that
 * posts to the main thread, and both then refresh only the visible tab through the listener that
 * tab's fragment has set. Most actions resolve the torrent's handle anew through the service, so
 * the service must be bound before they run.
 */
package com.galberia.torrentwiz;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.frostwire.jlibtorrent.TorrentHandle;
import com.galberia.torrentwiz.adapters.TabFragmentAdapter;
import com.galberia.torrentwiz.fragments.FileSelectFragment;
import com.galberia.torrentwiz.fragments.GeneralInfoFragment;
import com.galberia.torrentwiz.fragments.PiecesFragment;
import com.galberia.torrentwiz.fragments.StatsFragment;
import com.galberia.torrentwiz.fragments.TrackersFragment;
import com.galberia.torrentwiz.fragments.TrackersFragment2;
import com.galberia.torrentwiz.models.Bookmark;
import com.galberia.torrentwiz.models.ExtendedTorrentConfig;
import com.galberia.torrentwiz.models.PeerStats;
import com.galberia.torrentwiz.models.TorrentDetails;
import com.galberia.torrentwiz.models.TorrentSummary;

import java.util.ArrayList;
import java.util.List;

public class TorrentHost extends Fragment implements HomeActivity.TorrentAddListener {
    /**
     * The last TorrentDetails fetched by refreshViews; both refresh paths read isFinished from it.
     */
    public TorrentDetails torrentInfo;
    /**
     * Tab callbacks like this one are set from outside by the tab fragments and stay null until
     * then; every call site checks for null first.
     */
    public TrackerActionListener trackersListener;
    View fab;
    /**
     * Info-hash key read from the arguments; getTorrentHandle looks the handle up by it on every
     * call.
     */
    String torrentSha = "";
    /**
     * The page last chosen in the pager, kept current by the page-change listener.
     */
    public int currentTab = 0;
    private View rootView;
    private TextView nameText;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;
    private ProgressBar progressBar;
    public PeersListener peersListener;
    public PiecesListener piecesListener;
    public AddTrackerListener progressListener;
    private boolean tabsInitialized = false;
    private TextView upSpeedText, downSpeedText, statusText, peersText, ratioText, sizeText, uploadedText;
    private HomeActivity homeActivity;
    Refreshable statsListener = null;
    private RefreshListener filesListener;
    public int screenWidth = 0;
    private Toolbar toolbar;
    /**
     * Work is posted to a main-looper Handler, so the view updates always run on the main thread.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void onReceive(Context context, Intent intent) {
            Runnable ui = new Runnable() {
                @Override
                public void run() {
                    refreshViews();
                    // Only the visible tab is refreshed: 1 stats, 2 files, 3 trackers, 4 peers,
                    // following the order of the addTab calls in setupTabs. On tab 2 the file
                    // refresh is skipped once torrentInfo, just reloaded by refreshViews, reports
                    // finished.
                    switch (viewPager.getCurrentItem()) {
                        case 1:
                            if (statsListener != null)
                                statsListener.onStatsRefresh();
                            break;
                        case 2:
                            if (filesListener != null) {
                                if (!torrentInfo.isFinished())
                                    filesListener.onFilesRefresh();
                            }
                            if (progressListener != null)
                                progressListener.onProgressChanged();
                            break;
                        case 3:
                            if (trackersListener != null) {
                                trackersListener.onTrackersTabSelected();
                            }
                            break;
                        case 4:
                            if (peersListener != null) {
                                peersListener.onPeersRefresh();
                            }
                            if (progressListener != null)
                                progressListener.onProgressChanged();
                            break;
                    }
                }
            };
            handler.post(ui);
        }
    };
    /**
     * Stores the sha in the arguments bundle, and onCreateView reads it back under the same key,
     * so the fragment must be made through this factory.
     */
    public static TorrentHost newInstance(String sha) {
        TorrentHost torrentHost = new TorrentHost();
        Bundle b = new Bundle();
        b.putString("sha", sha);
        torrentHost.setArguments(b);
        return torrentHost;
    }
    private Menu menu;
    /**
     * Hides the activity's main group and adds this screen's items. The toggle shows play while
     * the torrent is paused and pause otherwise, and checking that state needs the bound service,
     * because getTorrentHandle goes through it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.setGroupVisible(R.id.main, false);

        inflater.inflate(R.menu.detail_menu, menu);
        this.menu = menu;
        if (TorrentDownloadService.isPaused(getTorrentHandle().status())) {
            menu.findItem(R.id.action_togg_pause_play).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_play, getActivity().getTheme()));
        } else {
            menu.findItem(R.id.action_togg_pause_play).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_btn_pause, getActivity().getTheme()));
        }
    }
    public void setStatsListener(Refreshable listener) {
        statsListener = listener;

    }

    public void setFilesListener(RefreshListener listener) {
        filesListener = listener;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                Log.i("finishing", "finishing");

                homeActivity.onBackPressed();
                break;
            case R.id.action_delete:
                showDeleteDialog();
                break;
            case R.id.action_togg_pause_play:
                MenuItem toggleItem = this.menu.findItem(R.id.action_togg_pause_play);
                // The icon is chosen from the state before the toggle: a paused torrent is about
                // to resume, so it gets the pause icon, and the reverse.
                if (TorrentDownloadService.isPaused(getTorrentHandle().status())) {

                    toggleItem.setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_btn_pause, getActivity().getTheme()));
                } else {

                    toggleItem.setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_play, getActivity().getTheme()));
                }
                homeActivity.service.toggleTorrentPause(torrentSha);
                break;
            case R.id.action_rechk:
                getTorrentHandle().forceRecheck();
                break;
            case R.id.action_reann:
                getTorrentHandle().forceReannounce();
                break;
            case R.id.action_share_magn:
                shareMagnetLink(getTorrentHandle().makeMagnetUri());
        }
        // Every item is reported as handled, including ones not matched above.
        return true;
    }

    /**
     * Hands the magnet URI to any app that accepts plain-text sends, with a fixed subject line.
     */
    private void shareMagnetLink(String magnetLink) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check it out this Magnet Link");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, magnetLink);
        startActivity(sharingIntent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_detail, container, false);
        if (rootView != null) {
            // Giving the root click and long-click listeners makes it clickable, so taps on empty
            // space are consumed here without any action.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                }
            });
            rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
        }
        // Registers for onDownloadAdded and tells the service which torrent is on screen. The
        // service must already be bound, since this call and refreshViews use it without a null
        // check.
        homeActivity = ((HomeActivity) getActivity());
        homeActivity.addListener(this);
        torrentSha = getArguments().getString("sha");
        homeActivity.service.setActiveTorrent(torrentSha);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        rootView.findViewById(R.id.bg).setBackgroundResource(TorrentUtils.getThemeColor(getActivity()));
        bindViews();

        screenWidth = homeActivity.getScreenWidth();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("cek", "home selected");
                homeActivity.onBackPressed();
            }
        });
        ActionBar actionBar = activity.getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Tabs are built once per view; onDestroyView clears the flag. refreshViews needs both the
        // bound views and a bound service at this point.
        if (!tabsInitialized) {
            refreshViews();
            Log.i("service_ conn", "service");
            tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
            viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
            setupTabs(viewPager);
            tabLayout.setupWithViewPager(viewPager);
            tabsInitialized = true;
        }

        return rootView;
    }

    private void bindViews() {
        nameText = (TextView) rootView.findViewById(R.id.tv_torrent_name);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        upSpeedText = (TextView) rootView.findViewById(R.id.tv_up_speed);
        downSpeedText = (TextView) rootView.findViewById(R.id.tv_down_speed);
        statusText = (TextView) rootView.findViewById(R.id.tv_torr_status);
        peersText = (TextView) rootView.findViewById(R.id.tv_torr_peers);
        ratioText = (TextView) rootView.findViewById(R.id.tv_torr_ratio);
        sizeText = (TextView) rootView.findViewById(R.id.tv_torr_size);
        uploadedText = (TextView) rootView.findViewById(R.id.tv_torr_uploaded);
        fab = rootView.findViewById(R.id.fab);
        // The floating button is visible only on the trackers tab and forwards to that tab's
        // listener when one is set.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trackersListener != null) {
                    trackersListener.onFabClick();
                }
            }
        });
    }

    /**
     * Returns null while the activity has no bound service. Otherwise returns the service's
     * getTorrentSummary result for this handle.
     */
    public TorrentSummary getTorrentSummary() {

        return homeActivity.service == null ? null : homeActivity.service.getTorrentSummary(getTorrentHandle());
    }

    /**
     * Same null rule. This returns the service's getTorrentDetails result, the same type
     * refreshViews caches in torrentInfo.
     */
    public TorrentDetails getTorrentInfo() {

        return homeActivity.service == null ? null : homeActivity.service.getTorrentDetails(getTorrentHandle());
    }

    /**
     * Fetches fresh details and redraws the header. Status is matched case-insensitively against
     * localized strings. Downloading gets the progress appended, so status Downloading with
     * progress 42 reads Downloading 42%. Seeding is shown as paused while the handle's status is
     * paused.
     */
    private void refreshViews() {
        torrentInfo = homeActivity.service.getTorrentDetails(getTorrentHandle());
        nameText.setText(torrentInfo.getName());
        progressBar.setIndeterminate(false);
        progressBar.setProgress(torrentInfo.getProgress());
        // This one view shows both speeds, download first and then upload.
        upSpeedText.setText(getString(R.string.txt_down) + " " + torrentInfo.getDownloadSpeed() + " | " + getString(R.string.txt_up) + " " + torrentInfo.getUploadSpeed());
        sizeText.setText(getString(R.string.txt_size) + " " + TorrentUtils.formatSize(getActivity(), torrentInfo.getTotalSize()));
        String status = torrentInfo.getStatus();
        peersText.setText(getString(R.string.txt_peers) + torrentInfo.getPeers());
        ratioText.setText(getString(R.string.txt_ratio) + " " + torrentInfo.getShareRatio());
        uploadedText.setText(TorrentUtils.formatSize(getActivity(), torrentInfo.getUploaded()));
        if (status.equalsIgnoreCase(getString(R.string.slide_downloading))) {

            statusText.setText(status + " " + torrentInfo.getProgress() + "%");

        } else if (status.equalsIgnoreCase(getString(R.string.slide_item_seeding))) {
            if (TorrentDownloadService.isPaused(getTorrentHandle().status())) {
                statusText.setText(getString(R.string.slide_item_paused));
            } else {
                statusText.setText(status);
            }
        } else {
            statusText.setText(status);
        }
    }


    /**
     * The order of the addTab calls fixes the page indexes used elsewhere: 0 info, 1 stats, 2
     * files, 3 trackers, 4 peers, 5 pieces.
     */
    private void setupTabs(ViewPager pager) {
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        pagerAdapter.addTab(new GeneralInfoFragment(), getResources().getString(R.string.tab_info));

        pagerAdapter.addTab(new StatsFragment(), getResources().getString(R.string.tab_stats));

        pagerAdapter.addTab(new FileSelectFragment(), getResources().getString(R.string.tab_files));

        pagerAdapter.addTab(new TrackersFragment2(), getResources().getString(R.string.tab_trackers));

        pagerAdapter.addTab(new TrackersFragment(), getResources().getString(R.string.tab_peers));

        pagerAdapter.addTab(new PiecesFragment(), getResources().getString(R.string.tab_pieces));

        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentTab = position;
                // Page 3 is the trackers tab, the only page that shows the floating button.
                if (position == 3) {
                    fab.setVisibility(View.VISIBLE);
                } else {
                    fab.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onDownloadAdded(String sha, boolean monitor) {
        refreshViews();
        switch (viewPager.getCurrentItem()) {
            case 1:
                if (statsListener != null)
                    statsListener.onStatsRefresh();
                break;
            case 2:
                if (filesListener != null) {
                    if (!torrentInfo.isFinished())
                        filesListener.onFilesRefresh();
                }
                if (progressListener != null)
                    progressListener.onProgressChanged();
                break;
            case 3:
                if (trackersListener != null) {
                    trackersListener.onTrackersTabSelected();
                }
                break;
            case 4:
                if (peersListener != null) {
                    peersListener.onPeersRefresh();
                }
                if (progressListener != null)
                    progressListener.onProgressChanged();
                break;
            case 5:
                if (piecesListener != null) {
                    piecesListener.onPiecesRefresh();
                }
                break;
        }
    }

    /**
     * getTrackers and getPeers call the service with no null check, while getFiles returns null
     * when no service is bound.
     */
    public ArrayList<Bookmark> getTrackers() {
        return homeActivity.service.getTrackerList(getTorrentHandle());
    }

    public ArrayList<PeerStats> getPeers() {
        return homeActivity.service.getPeerList(getTorrentHandle());
    }

    public ArrayList<ExtendedTorrentConfig> getFiles() {
        return homeActivity.service == null ? null : homeActivity.service.getFileList(getTorrentHandle());
    }

    public void setFilePriority(int fileIndex, int priority) {
        // Forwards straight to the service, with the handle resolved at call time.
        homeActivity.service.setFilePriority(getTorrentHandle(), fileIndex, priority);

    }

    /**
     * These small callbacks let the refresh paths reach each tab's fragment without knowing its
     * class.
     */
    public interface Refreshable {
        void onStatsRefresh();
    }

    public interface RefreshListener {
        void onFilesRefresh();
    }

    public interface TrackerActionListener {
        void onTrackersTabSelected();

        void onFabClick();
    }

    public interface PeersListener {
        void onPeersRefresh();
    }


    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // Clearing the flag makes the next onCreateView rebuild the tabs for its new view.
        tabsInitialized = false;
        try {
            // Resume data is requested on every teardown. Any exception, including a failed handle
            // lookup, is printed and ignored so teardown still completes.
            getTorrentHandle().saveResumeData();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void sendServiceEvent(TorrentDownloadService.ServiceListener serviceListener) {
        // Without a bound service the listener is dropped.
        if (homeActivity.service != null)
            homeActivity.service.setServiceListener(serviceListener);
    }

    public boolean[] getPieceBitfield() {
        // Looks the bitfield up by sha directly rather than through getTorrentHandle.
        return homeActivity.service.getPieceBitfield(torrentSha);
    }

    public int[] getPieceStats() {
        // Returns three values: the piece count from the handle's status, the length of the
        // per-piece priority array, and the size of piece 0. Each element resolves the handle
        // again.
        return new int[]{getTorrentHandle().status().numPieces(), getTorrentHandle().getPiecePriorities().length, getTorrentHandle().torrentFile().pieceSize(0)};
    }

    /**
     * Asks for confirmation, with a checkbox choosing whether the data is deleted too. The dialog
     * is not cancelable, so only its two buttons close it.
     */
    public void showDeleteDialog() {
        Log.i("wwww", "" + currentTab);
        View checkBoxView = View.inflate(getActivity(), R.layout.checkbox, null);
        CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
        checkBox.setText(getString(R.string.delete_check_txt));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            }
        });


        AlertDialog.Builder builder = new AlertDialog.
                Builder(getActivity());
        builder.setTitle(getString(R.string.delete_title));
        builder.setMessage(getString(R.string.delete_detail))
                .setView(checkBoxView)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.txt_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // The checkbox is read when the user confirms. The torrent is then removed
                        // by its hex info hash and the screen is left.
                        boolean isChecked = checkBox.isChecked();

                        homeActivity.service.removeTorrent(getTorrentHandle().infoHash().toHex(), isChecked);
                        homeActivity.onBackPressed();

                    }
                })

                .setNegativeButton(getString(R.string.txy_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Action for 'NO' Button
                        dialog.cancel();
                    }
                });
        builder.show();

    }

    /**
     * Runs the service's fillFileProgress on a new thread for each call, so the caller returns at
     * once; the handle is looked up on that thread.
     */
    public void fillFileProgressAsync(final int position, final ExtendedTorrentConfig file) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                homeActivity.service.fillFileProgress(getTorrentHandle(), file, position);


            }
        });
        thread.start();
    }

    public void moveStorage(String path) {
        Log.d("New Path", "moveStorage: " + path);
        homeActivity.service.moveTorrentStorage(path, getTorrentHandle());
    }

    public TorrentHandle getTorrentHandle() {
        // The handle is looked up every time instead of being cached, so callers get whatever the
        // service holds for this sha now. Every use requires the service to be bound.
        return homeActivity.service.findHandle(torrentSha);
    }

    /**
     * Keeps fragments and titles in parallel lists indexed by page, filled only through addTab.
     */
    class TabPagerAdapter extends TabFragmentAdapter {
        private final List<Fragment> fragments = new ArrayList<Fragment>();
        private final List<String> titles = new ArrayList<String>();

        private TabPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        private void addTab(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the ViewPager that every page has changed, so
            // notifyDataSetChanged rebuilds all pages instead of keeping them.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    public interface PiecesListener {
        void onPiecesRefresh();
    }

    public interface AddTrackerListener {
        void onProgressChanged();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Turns on options-menu callbacks, so onCreateOptionsMenu and onOptionsItemSelected run
        // for this fragment.
        setHasOptionsMenu(true);
    }
}
