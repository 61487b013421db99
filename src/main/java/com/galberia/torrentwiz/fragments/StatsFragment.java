/*
 * Displays one torrent's statistics and lets the user change that torrent's upload and download
 * limits. The host is the parent fragment, cast in onCreate. onCreateView registers this fragment
 * as the host's stats listener, binds the views and draws the current summary. onDestroyView
 * unregisters it, so onStatsRefresh redraws only between those two calls. The speed-limit button
 * opens UpDownLimitsDialog filled with the current limits in KB, writes the new values back to the
 * torrent handle in bytes, and redraws the limit label.
 */
package com.galberia.torrentwiz.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galberia.torrentwiz.AppSettings;
import com.galberia.torrentwiz.R;
import com.galberia.torrentwiz.TorrentHost;
import com.galberia.torrentwiz.TorrentUtils;
import com.galberia.torrentwiz.UpDownLimitsDialog;
import com.galberia.torrentwiz.models.TorrentSummary;

import java.text.DecimalFormatSymbols;

/**
 * Shows the statistics of the torrent owned by the parent fragment and redraws them whenever that
 * host calls onStatsRefresh().
 */
public class StatsFragment extends Fragment implements TorrentHost.Refreshable {

    private TextView speedText;
    private TextView seedsText;
    private TextView leechText;
    private TextView downloadedText;
    private TextView etaText;
    private TextView uploadedText;
    private TextView shareRatioText;
    private TextView activeTimeText;
    private TextView seedingText;
    private TextView piecesText;

    private TorrentHost torrentHost;

    private int themeResId;
    private TextView speedStatusText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.stats_fragment, container, false);
        // torrentHost must already be set by onCreate; the listener is registered before the views
        // are bound.
        torrentHost.setStatsListener(this);
        bindViews(rootView);
        TorrentSummary summary = torrentHost.getTorrentSummary();
        // Before the host has a summary, the views keep their layout defaults until the first
        // refresh.
        if (summary != null)
            showStats(summary);
        if (new AppSettings(getActivity()).getTheme() == 0)
            themeResId = R.style.ThemeOverlay_AppCompat_Light;
        else
            themeResId = R.style.DialogThemeDark;
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        statsHost = null;
    }

    private StatsHost statsHost;

    @Override
    public void onStatsRefresh() {
        showStats(torrentHost.getTorrentSummary());
    }

    private void bindViews(View rootView) {
        speedText = (TextView) rootView.findViewById(R.id.tv_speed);
        seedsText = (TextView) rootView.findViewById(R.id.tv_seeds);
        leechText = (TextView) rootView.findViewById(R.id.tv_leech);
        downloadedText = (TextView) rootView.findViewById(R.id.tv_downloaded);
        etaText = (TextView) rootView.findViewById(R.id.tv_eta);
        uploadedText = (TextView) rootView.findViewById(R.id.tv_uploaded);
        shareRatioText = (TextView) rootView.findViewById(R.id.tv_share_ratio);
        activeTimeText = (TextView) rootView.findViewById(R.id.tv_active_time);
        seedingText = (TextView) rootView.findViewById(R.id.txt_seeding);
        piecesText = (TextView) rootView.findViewById(R.id.tv_pieces);
        speedStatusText = (TextView) rootView.findViewById(R.id.tv_speed_status);
        rootView.findViewById(R.id.speed_lims).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handle limits are in bytes per second and the dialog works in KB, so a limit of
                // 51200 opens the dialog with 50.
                final UpDownLimitsDialog dialog = new UpDownLimitsDialog(getActivity(),
                        torrentHost.getTorrentHandle().getDownloadLimit() / 1024,
                        torrentHost.getTorrentHandle().getUploadLimit() / 1024
                );
                dialog.show();
                dialog.findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText editText = (EditText) dialog.findViewById(R.id.et_down);
                        String upStr = ((EditText) dialog.findViewById(R.id.et_up)).getText().toString();
                        String downStr = editText.getText().toString();
                        // An empty field becomes 0, which the label shows as unlimited.
                        if (upStr.isEmpty())
                            upStr = "0";
                        if (downStr.isEmpty())
                            downStr = "0";
                        try {

                            // Both fields are parsed before either limit is set, so a non-numeric
                            // entry in either field changes neither limit; the exception is only
                            // printed.
                            int down = Integer.parseInt(downStr);
                            int up = Integer.parseInt(upStr);
                            torrentHost.getTorrentHandle().setUploadLimit((up * 1024));
                            torrentHost.getTorrentHandle().setDownloadLimit(down * 1024);
                            updateSpeedLimitLabel();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The dialog closes whether or not the new limits were applied.
                        dialog.cancel();
                    }
                });
            }
        });
        // The label is drawn once when the views are bound and again after each accepted dialog.
        updateSpeedLimitLabel();
    }

    private void updateSpeedLimitLabel() {
        int upLimit = torrentHost.getTorrentHandle().getUploadLimit();
        int downLimit = torrentHost.getTorrentHandle().getDownloadLimit();
        String result = "";
        DecimalFormatSymbols formatSymbols = DecimalFormatSymbols.getInstance();
        String infinity = formatSymbols.getInfinity();
        // A limit of -1 or 0 is shown as the locale's infinity symbol. Otherwise it is shown in
        // KB, so 102400 becomes the down text followed by "100 kbs".
        result += downLimit != -1 && downLimit != 0 ?
                getString(R.string.txt_down) + (downLimit / 1024) + " kbs " : getString(R.string.txt_down) + infinity + " ";
        result += "\n";
        result += upLimit != -1 && upLimit != 0 ?
                getString(R.string.txt_up) + (upLimit / 1024) + " kbs" : getString(R.string.txt_up) + infinity;
        speedStatusText.setText(result);
    }

    private void showStats(TorrentSummary summary) {
        // A null summary leaves the previous values on screen.
        if (summary == null)
            return;
        speedText.setText(getString(R.string.txt_down) + " " + summary.getDownloadSpeed() +

                "\n" + getString(R.string.txt_up) + " " + summary.getUploadSpeed());
        seedsText.setText(summary.getSeeds());
        leechText.setText(summary.getLeechers());
        // Downloaded and uploaded byte counts are turned into readable sizes by
        // TorrentUtils.formatSize.
        downloadedText.setText(TorrentUtils.formatSize(getActivity(), summary.getDownloaded()));
        etaText.setText(summary.getEta());
        uploadedText.setText(TorrentUtils.formatSize(getActivity(), summary.getUploaded()));
        shareRatioText.setText(summary.getShareRatio());
        activeTimeText.setText(summary.getActiveTime());
        seedingText.setText(summary.getSeedingTime());
        piecesText.setText(summary.getPieces());

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        torrentHost.setStatsListener(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent fragment must implement TorrentHost; attachHost rethrows a failed cast with a
        // message naming that fragment.
        attachHost(getParentFragment());
    }


    public void attachHost(Fragment fragment) {
        try {
            torrentHost = (TorrentHost) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString() + " must be a TorrentHost");

        }
    }


    public interface StatsHost {

    }
}
