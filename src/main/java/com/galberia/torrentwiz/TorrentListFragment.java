/*
 * Shows the torrents held by HomeActivity's download service as a list, with a drawer filter, a
 * sort popup, a search box and multi-select deletion. A message to refreshHandler rebuilds the
 * shared torrents list from service.getAllTorrentStates(): it filters by navFilter, orders by
 * sortType and sortDescending, and hands the list to a TorrentAdapter that keeps that same list
 * object. onDownloadAdded is called through HomeActivity.TorrentAddListener and either posts that
 * rebuild or updates entries in place through refreshTorrents. Search filters a snapshot taken
 * when it opens, and closing it posts a rebuild. Selected hashes drive an action mode whose delete
 * action removes them through the service. onCreateView must run first, because the menu, handler
 * and dialogs read rootView, preferences and homeActivity.
 */
package com.galberia.torrentwiz;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galberia.torrentwiz.adapters.TorrentAdapter;
import com.galberia.torrentwiz.models.TorrentBase;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Acts as its own drawer listener, HomeActivity back handler and torrent-add listener, and
 * TorrentAdapter item listener, so every UI and service event comes back into the methods below.
 */
public class TorrentListFragment extends Fragment implements
        NavigationView.OnNavigationItemSelectedListener, HomeActivity.BackHandler,
        HomeActivity.TorrentAddListener, TorrentAdapter.TorrentListener {
    RecyclerView recyclerView;
    TextView totalSpeedView;
    TextView remainingSpaceView;
    AppSettings preferences;
    /**
     * The adapter holds this exact list object, so it is only ever changed in place with clear,
     * addAll and sort and is never reassigned. Search, rebuilds and sorting all work on it.
     */
    ArrayList<TorrentBase> torrents = new ArrayList<>();
    /**
     * Created lazily by whichever comes first, the first rebuild or the first search query. After
     * that it is only notified.
     */
    public TorrentAdapter adapter = null;
    /**
     * Non-null while selection mode is on. onDestroyActionMode resets it to null, so the next
     * toggle starts a fresh mode.
     */
    private ActionMode actionMode;
    /**
     * Kept so the sort popup's click listener can change the sort icon after the menu has been
     * built.
     */
    private Menu optionsMenu;
    private MaterialSearchView searchView;
    /**
     * While the drawer is open, onDownloadAdded returns at once and leaves the list and status
     * texts as they are.
     */
    private boolean drawerOpen = false;
    /**
     * Uses the filter codes documented on filterTorrents. It is changed only by drawer filter
     * items.
     */
    private int navFilter = 0;
    /**
     * Codes 0 to 6 follow the popup items in the order the switch lists them. Code 0 has no
     * comparator.
     */
    private int sortType = 0;
    /**
     * Selection is stored as hashes, not positions, so it still names the same torrents after the
     * list is re-sorted in place.
     */
    private ArrayList<String> selectedHashes = new ArrayList<>();
    /**
     * The last active count that caused a rebuild. A different count from the service on the next
     * update forces another full rebuild.
     */
    private int lastActiveCount = 0;
    boolean sortDescending = true;
    /**
     * True from the moment the search view is shown until it is closed. While true, updates only
     * refresh entries in place, so the shown matches are not replaced by the full list.
     */
    private boolean searchActive = false;
    private HomeActivity homeActivity;
    /**
     * A copy of the list taken when search opens. Each query filters this copy rather than the
     * current list, so a shorter query can bring back entries that an earlier, longer one hid.
     */
    private ArrayList<TorrentBase> searchSnapshot = new ArrayList<>();
    private View rootView;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu stays off until onActivityCreated turns it on. Building the menu reads
        // rootView and preferences, which exist only after onCreateView.
        setHasOptionsMenu(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.nav_bar_main, container, false);
        // The cast requires the host to be a HomeActivity. Registering here makes this fragment
        // receive back presses and torrent update callbacks.
        homeActivity = (HomeActivity) getActivity();
        homeActivity.backHandler = this;
        homeActivity.addListener(this);
        preferences = new AppSettings(getActivity());

        // Must come after rootView and preferences are assigned, since the tint reads both.
        applyNavigationTint();

        // Restores the sort choice that the sort popup saved, so the first rebuild uses it.
        sortType = preferences.getSortType();
        sortDescending = preferences.isDescending();

        rootView.findViewById(R.id.add_frm_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilePicker();
            }
        });

        rootView.findViewById(R.id.add_frm_url).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddUrlDialog();
            }
        });

        // Must run before the RecyclerView is configured below, since it assigns recyclerView.
        bindViews();
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        setToolbarTitle(getString(R.string.slide_menu_all));

        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        lm.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(lm);
        // With no item animator, the frequent notifyItemChanged calls from refreshTorrents redraw
        // rows without animating.
        recyclerView.setItemAnimator(null);


        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // This listener only keeps drawerOpen in step with the drawer, so updates are skipped
        // while the drawer is open.
        final DrawerLayout drawer = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                drawerOpen = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                Log.i("state", "end");

                drawerOpen = false;
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        // Ties the toolbar's navigation button to the drawer. syncState sets the button to match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                getActivity(), drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) rootView.findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The remove-ads entry is hidden once the purchase is recorded. Its click case in
        // onNavigationItemSelected stays in place.
        MenuItem item = navigationView.getMenu().findItem(R.id.nav_remove_ads);
        if (preferences.isRemoveAdsPurchased())
            item.setVisible(false);

        // showNetworkDialog clears the first-launch flag itself, so the network choice is offered
        // at most once.
        if (preferences.isFirstLaunch())
            showNetworkDialog();
        return rootView;
    }

    /**
     * Any theme other than 0 paints the drawer's item text and icons white for every listed state.
     * Theme 0 keeps the default colours.
     */
    private void applyNavigationTint() {
        if (preferences.getTheme() != 0) {

            NavigationView navigationView = (NavigationView) rootView.findViewById(R.id.nav_view);

            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_enabled}, // enabled
                    new int[]{-android.R.attr.state_enabled}, // disabled
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_pressed}  // pressed
            };

            int[] colors = new int[]{
                    Color.WHITE,
                    Color.WHITE,
                    Color.WHITE,
                    Color.WHITE
            };

            ColorStateList tintList = new ColorStateList(states, colors);
            navigationView.setItemTextColor(tintList);
            navigationView.setItemIconTintList(tintList);
        }
    }

    private void showNetworkDialog() {

        // The flag is cleared before the dialog appears, so dismissing it without a choice still
        // counts as the first launch and leaves the network mode unchanged.
        preferences.setFirstLaunch(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.network_title));
        builder.setMessage(getString(R.string.network_detail))
                .setPositiveButton(getString(R.string.wifi_only),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Wi-Fi only stores mode 0, and any network stores mode 2. The
                                // running session is paused or resumed by the new mode at once.
                                preferences.setNetworkMode(0);
                                homeActivity.service.resumeOrPauseSession();
                            }
                        });
        builder.setNegativeButton(getString(R.string.any_network),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        preferences.setNetworkMode(2);
                        homeActivity.service.resumeOrPauseSession();
                    }
                }).show();
    }

    /**
     * Looks up the three views the list and status line use. It needs rootView to be inflated
     * already.
     */
    private void bindViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        remainingSpaceView = (TextView) rootView.findViewById(R.id.tv_remaining_space);
        totalSpeedView = (TextView) rootView.findViewById(R.id.tv_total_speed);
    }

    /**
     * Picks the ad-free menu once the purchase is recorded and binds the search view to the
     * action_search item. The sort icon is set to match the saved sort direction.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (preferences.isRemoveAdsPurchased())
            inflater.inflate(R.menu.menu_main_adfree, menu);
        else
            inflater.inflate(R.menu.menu_main, menu);

        Log.i("inflating+menu", "asdfsa");
        searchView = (MaterialSearchView) rootView.findViewById(R.id.search_view);
        // Theme 1 uses black search text.
        if (preferences.getTheme() == 1)
            searchView.setTextColor(Color.BLACK);
        MenuItem item = menu.findItem(R.id.action_search);
        searchView.setMenuItem(item);

        optionsMenu = menu;


        // Reads the direction from preferences rather than from the sortDescending field. The two
        // match, because the popup writes both together.
        if (!preferences.isDescending()) {
            VectorDrawableCompat sortIcon = VectorDrawableCompat.create(getResources(),
                    R.drawable.is_iscending, getActivity().getTheme());
            menu.findItem(R.id.sort).setIcon(sortIcon);

        } else {
            VectorDrawableCompat sortIcon = VectorDrawableCompat.create(getResources(),
                    R.drawable.ic_desending, getActivity().getTheme());
            menu.findItem(R.id.sort).setIcon(sortIcon);
        }

        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                searchActive = true;
                // The snapshot is the list as currently filtered by navFilter, so search only
                // finds torrents inside the active drawer filter.
                searchSnapshot.clear();
                searchSnapshot.addAll(torrents);
                Log.i("search_)", "open");
            }

            @Override
            public void onSearchViewClosed() {
                searchActive = false;
                // Search replaced the list contents with matches, so a full rebuild is posted to
                // bring back the filtered list from the service.
                refreshHandler.sendEmptyMessage(1);

                Log.i("search_)", "close");
            }
        });
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.i("search_)", "change");
                Log.i("vallls", searchActive + "");
                if (searchActive) {
                    searchActive = true;
                    // This local list shadows the field, which is why the field is reached below
                    // through the outer instance.
                    ArrayList<TorrentBase> torrents = new ArrayList<>();
                    for (TorrentBase torrent : searchSnapshot) {
                        // Matching on the name ignores case. An empty query matches every
                        // entry.
                        if (torrent.getName().toLowerCase().contains(newText.toLowerCase())) {

                            torrents.add(torrent);
                        }
                    }

                    Log.i("xxxtset", torrents.size() + " ss");
                    Log.i("size_is", "" + torrents.size());
                    // Copying into the shared list instead of assigning a new one keeps the
                    // adapter bound to the data it shows.
                    TorrentListFragment.this.torrents.clear();
                    TorrentListFragment.this.torrents.addAll(torrents);
                    // If no rebuild has run yet, the adapter is created here around the shared
                    // list.
                    if (adapter == null) {
                        adapter = new TorrentAdapter(TorrentListFragment.this, getActivity(),
                                TorrentListFragment.this.torrents, TorrentListFragment.this);
                        recyclerView.setAdapter(adapter);
                    }
                    adapter.notifyDataSetChanged();
                }

                return false;
            }
        });

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The items are checked one after another. Only action_settings returns early; every other
        // item still reaches the super call at the end.
        int id = item.getItemId();
        // Despite its id, this item opens no settings screen. It starts TorrentDownloadService
        // with the action "shut_down".
        if (id == R.id.action_settings) {

            if (homeActivity.service == null)
                Log.i("service_is", "null");
            else
                Log.i("service_is", "not");
            Intent shutdownIntent = new Intent(getActivity(), TorrentDownloadService.class);
            shutdownIntent.setAction("shut_down");
            getActivity().startService(shutdownIntent);
            return true;
        }
        // The settings id, not action_settings, opens the settings fragment.
        if (id == R.id.settings) {
            SettingsFragment fragment = new SettingsFragment();
            homeActivity.addFragmentWithDebounce(fragment, getFragmentManager().beginTransaction());
        }
        if (id == R.id.sort) {
            // The sort type before the popup opens is captured here, so the click handler can tell
            // whether the same type was picked again.
            int oldSort = sortType;

            // The popup is anchored to the free-space text view.
            PopupMenu popup = new PopupMenu(getActivity(), remainingSpaceView);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.popup_menu, popup.getMenu());
            // Checks the entry that matches the saved sort type through currentSortItemId.
            popup.getMenu().findItem(currentSortItemId()).setChecked(true);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.sort_by_added_date:
                            sortType = 0;
                            refreshHandler.sendEmptyMessage(1);
                            break;
                        case R.id.sort_by_name:
                            sortType = 1;
                            break;
                        case R.id.sort_by_size:
                            sortType = 2;
                            break;
                        case R.id.sort_by_prcnt_done:
                            sortType = 3;
                            break;
                        case R.id.sort_by_ratio:
                            sortType = 4;
                            break;
                        case R.id.sort_by_up_speed:
                            sortType = 5;
                            break;
                        case R.id.sort_by_down_speed:
                            sortType = 6;
                            break;


                    }

                    // Picking the current type again flips the direction, and a different type
                    // keeps the direction. For example, name descending picked again becomes name
                    // ascending, and picking size then gives size ascending.
                    if (oldSort == sortType)
                        sortDescending = !sortDescending;
                    // Both values are saved at once. The list reorders on its next sort, in
                    // refreshTorrents or a rebuild.
                    preferences.setDescending(sortDescending);
                    preferences.setSortType(sortType);


                    // The icon shows the new direction whether or not the type changed.
                    if (sortDescending) {
                        VectorDrawableCompat sortIcon = VectorDrawableCompat.create(getResources(),
                                R.drawable.ic_desending, getActivity().getTheme());

                        optionsMenu.findItem(R.id.sort).setIcon(sortIcon);
                    } else {
                        VectorDrawableCompat sortIcon = VectorDrawableCompat.create(getResources(),
                                R.drawable.is_iscending, getActivity().getTheme());

                        optionsMenu.findItem(R.id.sort).setIcon(sortIcon);
                    }
                    return true;
                }
            });

            popup.show();

        }
        if (id == R.id.buy_pro) {
            homeActivity.checkAlreadyPurchased();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps the saved sort type back to its popup item id, the reverse of the popup's switch. A
     * type outside 0 to 6 gives 0.
     */
    private int currentSortItemId() {
        int id = 0;
        switch (preferences.getSortType()) {
            case 0:
                id = R.id.sort_by_added_date;
                break;
            case 1:
                id = R.id.sort_by_name;

                break;
            case 2:
                id = R.id.sort_by_size;

                break;
            case 3:
                id = R.id.sort_by_prcnt_done;

                break;
            case 4:
                id = R.id.sort_by_ratio;

                break;
            case 5:
                id = R.id.sort_by_up_speed;

                break;
            case 6:
                id = R.id.sort_by_down_speed;

                break;
        }
        return id;
    }


    /**
     * Opens the file picker for a single file. Request code 111 is the one onActivityResult
     * checks.
     */
    private void openFilePicker() {
        Intent i = new Intent(getActivity().getApplicationContext(), FilePickerActivity.class);
        i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
        startActivityForResult(i, 111);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored. The picked Uri is turned into a file path with
        // the picker library's Utils.
        if (resultCode == Activity.RESULT_OK) {
            String filePath = Utils.getFileForUri(data.getData()).getPath();
            if (requestCode == 111) {

                // The path goes to AddTorrentDialogActivity under the key "torr_file_path", and
                // that activity handles the adding.
                Intent startAddActivity = new Intent(getActivity(), AddTorrentDialogActivity.class);
                startAddActivity.putExtra("torr_file_path", filePath);
                startActivity(startAddActivity);
            }
        }
    }

    /**
     * Updates each shown entry in place from the service, keyed by its hash. It needs the service
     * and the adapter to exist already. The list is re-sorted after the updates.
     */
    public void refreshTorrents() {
        // fillTorrentState writes the new state into the existing object, so positions stay valid
        // for the per-row notifications.
        for (int x = 0; x < torrents.size(); x++) {
            homeActivity.service.fillTorrentState(torrents.get(x).getHash(), torrents.get(x));
            adapter.notifyItemChanged(x);
        }
        // Sorting runs after the notifications and reorders the shared list in place. Sort type 0
        // leaves the order unchanged here.
        sortTorrents();
    }

    /**
     * Sort type 0 and any unknown type leave the order as it is. Each comparator reads
     * sortDescending when it runs.
     */
    private void sortTorrents() {
        switch (sortType) {
            case 1:
                Collections.sort(torrents, new NameComparator());
                break;
            case 2:
                Collections.sort(torrents, new SizeComparator());
                break;
            case 3:
                Collections.sort(torrents, new ProgressComparator());
                break;
            case 4:
                Collections.sort(torrents, new RatioComparator());
                break;
            case 5:
                Collections.sort(torrents, new UploadSpeedComparator());
                break;
            case 6:
                Collections.sort(torrents, new DownloadSpeedComparator());
                break;
        }

    }

    @Override
    public void onItemClick(int position) {

        toggleSelection(position);

    }

    /**
     * Flips one entry's selection and records its hash. The first toggle starts the action mode,
     * and the title shows selected over total, for example "2/10".
     */
    private void toggleSelection(int adapterPosition) {
        boolean flagged = torrents.get(adapterPosition).isSelected();
        torrents.get(adapterPosition).setSelected(!flagged);
        adapter.notifyItemChanged(adapterPosition);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The mode is started before the hash list changes, so even the first selection has a mode
        // to title.
        if (actionMode == null) {
            actionMode = activity.startSupportActionMode(new SelectionActionModeCallback());
        }
        if (flagged) {
            selectedHashes.remove(torrents.get(adapterPosition).getHash());
        } else {
            selectedHashes.add(torrents.get(adapterPosition).getHash());
        }
        // Removing the last selection ends the mode. Its onDestroyActionMode callback then clears
        // every selection flag.
        if (selectedHashes.size() == 0)
            actionMode.finish();
        if (actionMode != null)
            actionMode.setTitle(selectedHashes.size() + "/" + torrents.size());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

    }


    /**
     * Called by HomeActivity on each torrent update. Nothing happens while the drawer is open or
     * the service is missing.
     */
    @Override
    public void onDownloadAdded(String status, boolean added) {
        if (homeActivity.service == null || drawerOpen) return;

        if (status != null)
            totalSpeedView.setText(status);

        // The free-space line is recomputed on every update that gets past the early return.
        remainingSpaceView.setText(getString(R.string.txt_free_space) + TorrentUtils.getFreeSpace(getActivity().getApplicationContext()));
        int activeCount = homeActivity.service.getActiveCount();
        // While searching, only the shown matches are refreshed in place, so the results are not
        // replaced by the full list.
        if (searchActive) {
            Log.i("size_is", "true");
            refreshTorrents();
        } else if (torrents.size() == 0 || activeCount != lastActiveCount || added) {
            refreshHandler.sendEmptyMessage(1);
            lastActiveCount = activeCount;
        } else {
            refreshTorrents();
        }

    }

    /**
     * Back is consumed only to close an open search. Closing it posts a rebuild through the search
     * view listener.
     */
    @Override
    public boolean handleBackPress() {
        boolean consume = false;
        if (searchActive) {
            searchView.closeSearch();
            consume = true;
        }
        return consume;
    }

    /**
     * Each message, whatever its what value, performs a full rebuild from the service. Callers
     * post message 1 so the rebuild runs from the handler's queue, not inline.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.i("size_is_full", "sss");
            if (homeActivity.service == null) return;
            // Selection mode is ended first, because the selected entries are about to be replaced
            // by new objects.
            if (actionMode != null)
                actionMode.finish();
            // The list is cleared even when the service returns null, which leaves an empty list.
            torrents.clear();
            ArrayList<TorrentBase> fetchedTorrents = homeActivity.service.getAllTorrentStates();
            if (fetchedTorrents != null) {
                torrents.addAll(filterTorrents(fetchedTorrents, navFilter));
            }
            // Sort type 0 has no comparator. Its order is the service's own order, reversed when
            // sortDescending is true.
            if (sortType == 0 && sortDescending)
                Collections.reverse(torrents);
            sortTorrents();
            // The adapter is created and attached to the RecyclerView here, unless a search made it
            // first. Later rebuilds reuse it, since it holds this same torrents list.
            if (adapter == null) {
                adapter = new TorrentAdapter(TorrentListFragment.this, getActivity(), torrents,
                        TorrentListFragment.this);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    };


    /**
     * Hands the given string to the service's pause toggle. The service must already be bound.
     */
    public void togglePause(String newMagnet) {
        homeActivity.service.toggleTorrentPause(newMagnet);
    }

    /**
     * In selection mode a long press toggles selection. Otherwise it opens details, but only for
     * entries whose status lacks "METADATA" and that the service still has a handle for.
     * Exceptions are printed and swallowed.
     */
    @Override
    public void onItemLongClick(int position) {
        try {
            if (actionMode != null) {
                toggleSelection(position);
            } else {
                if (!torrents.get(position).getStatus().contains("METADATA"))
                    if (homeActivity.service.findHandle(torrents.get(position).getHash()) != null) {
                        // Opens the detail host for this torrent's hash through the activity's
                        // debounced fragment add.
                        homeActivity.addFragmentWithDebounce(TorrentHost.newInstance
                                (torrents.get(position).getHash()), getFragmentManager().beginTransaction());
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Only the filter items change navFilter. The settings and remove-ads entries leave the
        // current filter as it is.
        switch (id) {
            case R.id.nav_all:
                navFilter = 0;
                break;
            case R.id.nav_downloading:
                navFilter = 1;
                break;
            case R.id.nav_completed:
                navFilter = 2;
                break;
            case R.id.nav_checked:
                navFilter = 3;
                break;
            case R.id.nav_paused:
                navFilter = 4;
                break;
            case R.id.nav_seeding:
                navFilter = 5;

                break;
            case R.id.nav_settings:
                SettingsFragment fragment = new SettingsFragment();
                homeActivity.addFragmentWithDebounce(fragment, getFragmentManager().beginTransaction());

                break;
            case R.id.nav_remove_ads:
                homeActivity.checkAlreadyPurchased();
                break;
        }
        // Every item except settings sets the toolbar title to its own title, remove-ads included.
        if (id != R.id.nav_settings) {
            setToolbarTitle(item.getTitle().toString());
        }

        final DrawerLayout drawer = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);

        drawer.closeDrawer(Gravity.LEFT);
        // A rebuild is posted for every item, including settings and remove-ads, so the list is
        // refreshed with the current filter.
        refreshHandler.sendEmptyMessage(1);
        // Returning false tells NavigationView not to show the clicked item as selected.
        return false;
    }

    /**
     * Filter codes: 0 all, 1 downloading, 2 finished, 3 checking, 4 paused, 5 seeding. Torrents
     * paused by flag count as paused and are left out of seeding. Any other code gives an empty list.
     */
    private ArrayList<TorrentBase> filterTorrents(ArrayList<TorrentBase> torrents, int filter) {
        // Builds a new list, so the service's returned list is not changed.
        ArrayList<TorrentBase> outList = new ArrayList<>();

        switch (filter) {
            case 0:
                outList.addAll(torrents);
                break;
            case 1:
                for (TorrentBase torrent : torrents)
                    if (torrent.getStatus().equalsIgnoreCase("downloading"))
                        outList.add(torrent);
                break;
            case 5:
                for (TorrentBase torrent : torrents)
                    if (torrent.getStatus().equalsIgnoreCase("seeding") && !torrent.isPaused())
                        outList.add(torrent);
                break;
            // For example, a status of "CHECKING_FILES" matches, but "checking" in lower case does
            // not.
            case 3:
                // "CHECK" and "PAUSED" are matched case-sensitively as substrings. The other
                // states compare the whole string ignoring case.
                for (TorrentBase torrent : torrents)
                    if (torrent.getStatus().contains("CHECK"))
                        outList.add(torrent);
                break;
            case 4:
                for (TorrentBase torrent : torrents)
                    if (torrent.getStatus().contains("PAUSED") || torrent.isPaused())
                        outList.add(torrent);
                break;
            case 2:
                for (TorrentBase torrent : torrents)
                    if (torrent.getStatus().equalsIgnoreCase("finished"))
                        outList.add(torrent);
                break;
        }
        return outList;

    }

    /**
     * Asks before removing every selected torrent. The checkbox decides whether downloaded data is
     * deleted too, and the dialog cannot be cancelled by tapping outside it.
     */
    public void showDeleteDialog() {
        View checkBoxView = View.inflate(getActivity(), R.layout.checkbox, null);
        final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
        checkBox.setText(getString(R.string.delete_check_txt));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
        AlertDialog.Builder alertdialogBuilder = new AlertDialog.Builder(getActivity());

        // set dialog message
        alertdialogBuilder.setTitle(getString(R.string.delete_title));
        alertdialogBuilder
                .setMessage(getString(R.string.delete_detail)).setView(checkBoxView)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.txt_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();


                                // The checkbox state is read only at confirmation, so the empty
                                // change listener above has no effect on the result.
                                boolean deleteData = checkBox.isChecked();
                                for (String hash : selectedHashes)
                                    homeActivity.service.removeTorrent(hash, deleteData);
                                // Ending the mode clears the selection through
                                // onDestroyActionMode. The list itself updates on the service's
                                // next update.
                                if (actionMode != null)
                                    actionMode.finish();

                            }
                        })
                .setNegativeButton(getString(R.string.txy_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();

    }

    /**
     * Shows the magnet input dialog, which does the adding itself.
     */
    private void showAddUrlDialog() {
        MagnetInputDialog addTorrentInputDialog = new MagnetInputDialog(getActivity());
        addTorrentInputDialog.show();
    }


    /**
     * The comparators read sortDescending on each compare, so the direction always follows the
     * current field. When it is false the result is negated.
     */
    private class ProgressComparator implements Comparator {
        /**
         * Both arguments are cast to TorrentBase, so the sorted list must hold only TorrentBase
         * objects.
         */
        public int compare(Object o1, Object o2) {
            return compareTorrents((TorrentBase) o1, (TorrentBase) o2);
        }

        public int compareTorrents(TorrentBase torrent1, TorrentBase torrent2) {
            return sortDescending ? torrent1.compareByProgress(torrent2) : torrent1
                    .compareByProgress(torrent2) * -1;
        }

    }

    /**
     * Orders by upload rate through compareByUploadRate, with the direction taken from
     * sortDescending.
     */
    private class UploadSpeedComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareTorrents((TorrentBase) o1, (TorrentBase) o2);
        }

        public int compareTorrents(TorrentBase torrent1, TorrentBase torrent2) {
            return sortDescending ? torrent1.compareByUploadRate(torrent2) : torrent1
                    .compareByUploadRate(torrent2) * -1;
        }

    }

    /**
     * Orders by download rate through compareByDownloadRate, with the direction taken from
     * sortDescending.
     */
    private class DownloadSpeedComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareTorrents((TorrentBase) o1, (TorrentBase) o2);
        }

        public int compareTorrents(TorrentBase torrent1, TorrentBase torrent2) {
            return sortDescending ? torrent1.compareByDownloadRate(torrent2) : torrent1
                    .compareByDownloadRate(torrent2) * -1;
        }

    }

    /**
     * Orders by share ratio through compareByRatio, with the direction taken from sortDescending.
     */
    private class RatioComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareTorrents((TorrentBase) o1, (TorrentBase) o2);
        }

        public int compareTorrents(TorrentBase torrent1, TorrentBase torrent2) {
            return sortDescending ? torrent1.compareByRatio(torrent2) : torrent1
                    .compareByRatio(torrent2) * -1;
        }

    }

    /**
     * Orders by total size through compareByTotalSize, with the direction taken from
     * sortDescending.
     */
    private class SizeComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareTorrents((TorrentBase) o1, (TorrentBase) o2);
        }

        public int compareTorrents(TorrentBase torrent1, TorrentBase torrent2) {
            return sortDescending ? torrent1.compareByTotalSize(torrent2) : torrent1
                    .compareByTotalSize(torrent2) * -1;
        }

    }

    /**
     * Orders by name through compareByName. For example, a raw result of -1 stays -1 when
     * sortDescending is true and becomes 1 when it is false.
     */
    private class NameComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareTorrents((TorrentBase) o1, (TorrentBase) o2);
        }

        public int compareTorrents(TorrentBase torrent1, TorrentBase torrent2) {
            return sortDescending ? torrent1.compareByName(torrent2) : torrent1
                    .compareByName(torrent2) * -1;
        }

    }

    /**
     * Needs toolbar to be assigned, which onCreateView does before its first call.
     */
    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    /**
     * Turns the options menu on once onCreateView has set up rootView and preferences, which the
     * menu code reads.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Drives selection mode. It inflates selected_menu, sends any action item to the delete
     * dialog, and resets the selection when the mode ends.
     */
    private class SelectionActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.selected_menu, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing in the menu is changed after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            showDeleteDialog();


            // The mode stays open while the dialog is shown. Confirming the deletion finishes it.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the hashes and the field, then unflags every entry, so the next toggle starts
            // a new mode with an empty selection.
            selectedHashes.clear();
            actionMode = null;

            for (TorrentBase torrent : torrents)
                torrent.setSelected(false);
            // The adapter exists here, because selection can only start from its click callbacks.
            adapter.notifyDataSetChanged();

            if (actionMode != null)
                actionMode.finish();

        }
    }

}
