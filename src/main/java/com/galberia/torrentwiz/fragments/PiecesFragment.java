/*
 * Shows one torrent's piece map as a child of a fragment that implements TorrentHost. While its
 * view exists it is the host's pieces listener. Each onPiecesRefresh call reads the counts and the
 * bitfield from the host and redraws both views.
 */
package com.galberia.torrentwiz.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galberia.torrentwiz.R;
import com.galberia.torrentwiz.TorrentHost;
import com.galberia.torrentwiz.TorrentUtils;
import com.galberia.torrentwiz.views.PiecesView;

/**
 * The pieces tab: a grid of the torrent's pieces, the ones held in colour, under a line such as
 * "40 / 1000 pieces of 256 KB".
 */
public class PiecesFragment extends Fragment implements TorrentHost.PiecesListener {

    private TorrentHost torrentHost;
    private PiecesView piecesView;
    private TextView piecesText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is the parent fragment.
        torrentHost = (TorrentHost) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pieces, container, false);
        piecesView = (PiecesView) rootView.findViewById(R.id.pieces_view);
        piecesText = (TextView) rootView.findViewById(R.id.tv_pieces);
        // Registers first so the host's later refreshes reach this tab; the direct call fills it
        // at once.
        torrentHost.piecesListener = this;
        onPiecesRefresh();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the listener only if it still points here, so another fragment's registration
        // stays.
        if (torrentHost.piecesListener == this)
            torrentHost.piecesListener = null;
        // With no view, refreshes return early until onCreateView runs again.
        piecesView = null;
    }

    @Override
    public void onPiecesRefresh() {
        if (piecesView == null)
            return;
        // A magnet link without its metadata has no pieces yet; the tab then stays empty.
        try {
            int[] stats = torrentHost.getPieceStats();
            // stats carries the two counts and, in stats[2], the piece size formatted in the
            // summary. For example, 40, 1000 and 262144 read "40 / 1000 pieces of 256 KB".
            piecesText.setText(getString(R.string.pieces_summary, stats[0], stats[1],
                    TorrentUtils.formatSize(getActivity(), stats[2])));
            piecesView.setPieces(torrentHost.getPieceBitfield());
        } catch (Exception e) {
            Log.i("PiecesFragment", "no pieces: " + e);
        }
    }
}
