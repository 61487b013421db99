/*
 * Lists a torrent's trackers and lets the user add a tracker or delete the selected ones. The host
 * is the parent fragment. onCreateView registers this fragment as the host's trackersListener and
 * progressListener and builds the list. onDestroyView clears those fields only if they still point
 * here. Rows are Bookmark objects from torrentHost.getTrackers(), and refreshList reconciles them
 * with a local copy. A long click starts a contextual action mode that tracks the selection by
 * URL. The delete action asks for confirmation and then replaces the handle's trackers with the
 * unselected rows. Any progress callback from the host ends the action mode, which clears the
 * selection.
 */
package com.galberia.torrentwiz.fragments;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.frostwire.jlibtorrent.AnnounceEntry;
import com.galberia.torrentwiz.R;
import com.galberia.torrentwiz.TorrentHost;
import com.galberia.torrentwiz.TorrentUtils;
import com.galberia.torrentwiz.adapters.TrackerAdapter;
import com.galberia.torrentwiz.models.Bookmark;

import java.util.ArrayList;
import java.util.List;

public class TrackersFragment2 extends Fragment implements TorrentHost.TrackerActionListener, TorrentHost.AddTrackerListener, TrackerAdapter.TrackerListener {


    private RecyclerView trackerList;
    /**
     * The adapter holds this exact list, so refreshList changes it in place instead of assigning a
     * new list.
     */
    private ArrayList<Bookmark> trackers = new ArrayList<>();
    /**
     * URLs of the selected rows; deletion matches rows by URL.
     */
    private ArrayList<String> selectedUrls = new ArrayList<>();
    private TrackerAdapter adapter;
    private TorrentHost torrentHost;
    private ActionMode actionMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_trackers, container, false);
        trackerList = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        trackerList.setLayoutManager(mLayoutManager);
        // With no item animator, each row redraw during a status refresh runs no change animation.
        trackerList.setItemAnimator(null);
        torrentHost.trackersListener = this;
        torrentHost.progressListener = this;
        refreshList();


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each field is cleared only if it still points to this fragment, so a listener registered
        // later by another fragment stays in place.
        if (torrentHost.trackersListener == this)
            torrentHost.trackersListener = null;
        if (torrentHost.progressListener == this)
            torrentHost.progressListener = null;
        // Dropping the adapter makes the next onCreateView attach a new adapter to the new
        // RecyclerView, through the adapter == null branch of refreshList.
        adapter = null;
        // Finishing the mode runs onDestroyActionMode, which clears the row flags and the selected
        // URLs.
        if (actionMode != null)
            actionMode.finish();
    }


    @Override
    public void onProgressChanged() {
        if (actionMode != null)
            actionMode.finish();
    }

    /**
     * If the host's count differs from ours, the whole list is reloaded. If the count is equal and
     * an adapter exists, each row only copies its status from getStatus() and is redrawn.
     */
    private void refreshList() {
        ArrayList<Bookmark> bookmarks = torrentHost.getTrackers();
        int count = bookmarks.size();
        // For example, if the host now has 6 rows and the local list has 5, the local list is
        // refilled and fully redrawn. If both have 6, only statuses are copied.
        if (count != trackers.size()) {
            trackers.clear();
            trackers.addAll(bookmarks);
            if (adapter == null) {
                adapter = new TrackerAdapter(this, getActivity(), trackers);
                trackerList.setAdapter(adapter);
            } else
                adapter.notifyDataSetChanged();
        } else if (adapter == null) {
            adapter = new TrackerAdapter(this, getActivity(), trackers);
            trackerList.setAdapter(adapter);
        } else {
            for (int i = 0; i < count; i++) {
                trackers.get(i).setStatus(bookmarks.get(i).getStatus());
                adapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onItemLongClick(int position) {
        // The first three rows can never be selected.
        if (position == 0 || position == 1 || position == 2)
            return;
        toggleSelection(position);
    }

    /**
     * Flips one row's selection and keeps selectedUrls in step with it. The first selection starts
     * the action mode. The title shows selected over total rows, and the total includes the three
     * fixed rows, for example 2/7. Removing the last selection finishes the mode.
     */
    private void toggleSelection(int position) {
        boolean isSelected = trackers.get(position).isSelected();
        if (!isSelected) {
            selectedUrls.add(trackers.get(position).getUrl());
        } else {
            selectedUrls.remove(trackers.get(position).getUrl());
        }
        trackers.get(position).setSelected(!isSelected);
        adapter.notifyItemChanged(position);
        if (actionMode == null) {
            actionMode = getActivity().startActionMode(new TrackerActionCallback());
            actionMode.setTitle(selectedUrls.size() + "/" + trackers.size());
        } else
            actionMode.setTitle(selectedUrls.size() + "/" + trackers.size());
        // Finishing here runs onDestroyActionMode, which sets actionMode back to null for the next
        // selection.
        if (selectedUrls.size() == 0)
            actionMode.finish();
    }

    @Override
    public void onItemClick(int position) {
        if (position == 0 || position == 1 || position == 2)
            return;
        // Outside the action mode a plain click does nothing; inside it, a click toggles the row
        // like a long click does.
        if (actionMode != null)
            toggleSelection(position);
    }

    @Override
    public void onFabClick() {
        showAddTrackerDialog();
    }

    @Override
    public void onTrackersTabSelected() {
        refreshList();
    }

    private void showAddTrackerDialog() {
        final EditText input = new EditText(getActivity());
        input.setId(R.id.btn_storage);
        // The input's width is the screen width minus 40dp.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(torrentHost.screenWidth
                - TorrentUtils.dpToPx(getActivity(), 40),
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCustomTitle(null);
        builder.setTitle(
                getActivity().getResources().getString(R.string.add_tracker_txt));
        builder.setMessage("Please enter Tracker URL");
        builder.setView(input);
        builder.setPositiveButton(
                getActivity().getResources().getString(R.string.text_add),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A URL that fails validation only shows a toast. After a valid add, fresh
                        // resume data is requested, and the list is refreshed in both cases.
                        if (TorrentUtils.isValidTrackerUrl(input.getText().toString())) {
                            torrentHost.getTorrentHandle().addTracker(new AnnounceEntry(input.getText().toString()));
                            torrentHost.getTorrentHandle().saveResumeData();
                        } else
                            Toast.makeText(getActivity(), "Invalid Tracker Url", Toast.LENGTH_SHORT)
                                    .show();
                        refreshList();
                    }
                });

        builder.setNegativeButton(getString(R.string.text_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                    }
                });
        builder.show();

    }

    public void confirmDeleteSelected() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.cnfrm_dlt_tracker_title));
        builder.setMessage(getString(R.string.cnfrm_dlt_tracker)).setCancelable(false)
                .setPositiveButton(getString(R.string.txt_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                        // Every tracker row whose URL is not selected is passed on, so the
                        // handle's trackers become exactly the unselected rows. The first three
                        // rows are DHT, LSD and PEX, not trackers.
                        List<AnnounceEntry> kept = new ArrayList<>();
                        // For example, with rows DHT, LSD, PEX, A, B and C, and B selected, kept
                        // holds A and C.
                        for (Bookmark bookmark : trackers.subList(3, trackers.size())) {
                            if (!selectedUrls.contains(bookmark.getUrl()))
                                kept.add(new AnnounceEntry(bookmark.getUrl()));
                        }
                        // replaceTrackers sets the handle's whole tracker list, so a tracker left
                        // out of kept is removed.
                        torrentHost.getTorrentHandle().replaceTrackers(kept);
                        // The row count has changed, so refreshList reloads the whole list from
                        // the host.
                        refreshList();
                        if (actionMode != null)
                            actionMode.finish();
                    }
                })
                .setNegativeButton(getString(R.string.txy_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        //  Action for 'NO' Button
                        dialog.cancel();

                    }
                }).show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent fragment must implement TorrentHost, as in StatsFragment.
        attachHost(getParentFragment());
    }

    public void attachHost(Fragment fragment) {
        try {
            torrentHost = (TorrentHost) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString() + " must be a TorrentHost");

        }
    }

    private class TrackerActionCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.selected_menu_tracker, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {


            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Any action item opens the delete confirmation. The mode stays open until Yes
            // finishes it, and No leaves the selection as it is.
            confirmDeleteSelected();

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Row flags are reset and the list redrawn only when something was selected.
            if (selectedUrls.size() != 0) {
                for (Bookmark bookmark :
                        trackers) {
                    bookmark.setSelected(false);
                }
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            selectedUrls.clear();
            // Clearing the field lets the next selection start a new mode.
            actionMode = null;
        }
    }
}
