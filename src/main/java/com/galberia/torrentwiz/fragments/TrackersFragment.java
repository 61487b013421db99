/*
 * Lists a torrent's peers in a RecyclerView as a child of a fragment that implements TorrentHost.
 * It is the host's peers listener while its view exists. Each onPeersRefresh copies the host's
 * current peers into the list the adapter shows.
 */
package com.galberia.torrentwiz.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galberia.torrentwiz.R;
import com.galberia.torrentwiz.TorrentHost;
import com.galberia.torrentwiz.adapters.PeerAdapter;
import com.galberia.torrentwiz.models.PeerStats;

import java.util.ArrayList;

/**
 * The peers tab: lists the torrent's connected peers and reloads them whenever the host refreshes
 * this tab.
 */
public class TrackersFragment extends Fragment implements TorrentHost.PeersListener {

    private TorrentHost torrentHost;
    /**
     * The adapter holds this list, so a refresh refills it in place.
     */
    private final ArrayList<PeerStats> peers = new ArrayList<>();
    private PeerAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is the parent fragment.
        torrentHost = (TorrentHost) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_peers, container, false);
        RecyclerView peerList = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        peerList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // With no item animator, the full notifyDataSetChanged on every refresh doesn't animate
        // rows.
        peerList.setItemAnimator(null);
        adapter = new PeerAdapter(getActivity(), peers);
        peerList.setAdapter(adapter);
        torrentHost.peersListener = this;
        onPeersRefresh();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the listener only if it still points here, so another fragment's registration
        // stays.
        if (torrentHost.peersListener == this)
            torrentHost.peersListener = null;
        // With no adapter, refreshes return early until the view is rebuilt; the peers list itself
        // keeps its entries.
        adapter = null;
    }

    @Override
    public void onPeersRefresh() {
        if (adapter == null)
            return;
        ArrayList<PeerStats> current = torrentHost.getPeers();
        peers.clear();
        // A null list from the host leaves the tab empty instead of failing.
        if (current != null)
            peers.addAll(current);
        adapter.notifyDataSetChanged();
    }
}
