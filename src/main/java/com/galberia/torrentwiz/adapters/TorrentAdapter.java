/*
 * Drives the torrent list, turning each TorrentBase into a row with name, progress, speeds, size,
 * peers, ratio, status, ETA and a play/pause toggle. bindTorrent tags the row and the toggle with
 * the bound position and installs handlers that read that tag when touched. Row clicks and long
 * clicks report the position to the TorrentListener, while toggle taps look the torrent up again
 * and pass its hash to the TorrentListFragment's togglePause. The torrent list is kept by
 * reference and read both at bind time and at toggle time.
 */
package com.galberia.torrentwiz.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galberia.torrentwiz.R;
import com.galberia.torrentwiz.TorrentListFragment;
import com.galberia.torrentwiz.TorrentUtils;
import com.galberia.torrentwiz.models.TorrentBase;

import java.text.DecimalFormatSymbols;
import java.util.List;

public class TorrentAdapter extends RecyclerView.Adapter {
    /**
     * Shared by reference and read again inside the toggle handler at click time, so the tagged
     * position must still index the intended torrent when the tap happens.
     */
    private List<TorrentBase> torrents;
    private Context context;
    TorrentListener listener;
    TorrentListFragment controller;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns holders made by newViewHolder.
        bindTorrent((TorrentViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    public TorrentAdapter(TorrentListFragment controller, Context context, List<TorrentBase> torrents, TorrentListener listener) {
        this.torrents = torrents;
        this.context = context;
        this.listener = listener;
        this.controller = controller;
    }

    public TorrentViewHolder newViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent but not attached, so the row gets layout parameters suited
        // to the RecyclerView, which adds the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_torrent_update, parent, false);
        return new TorrentViewHolder(v);
    }

    public void bindTorrent(TorrentViewHolder holder, int position) {
        // Tags are reset on every bind because holders are recycled; the handlers below read the
        // tag only when touched, to learn which position the row now shows.
        holder.row.setTag(position);
        holder.toggleButton.setTag(position);
        holder.row.setLongClickable(true);
        holder.row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.i("long click", "" + v.getTag());
                // Returning true consumes the long press, so the plain click handler is not fired
                // as well.
                listener.onItemLongClick((int) v.getTag());
                return true;
            }
        });
        // play icon while unchecked (paused), pause icon while checked (running)
        StateListDrawable sld = new StateListDrawable();
        // Both drawables are built fresh on each bind and resolved against the context's theme.
        Drawable pause = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_pause_circle_filled_black_24dp, context.getTheme());
        Drawable play = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_play_filled, context.getTheme());
        sld.addState(new int[]{-android.R.attr.state_checked}, play);
        sld.addState(new int[]{android.R.attr.state_checked}, pause);



            holder.toggleButton.setBackgroundDrawable(sld);

        holder.toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (int) v.getTag();

                // Passes the hash of the tagged torrent to togglePause. The checked state itself is
                // not read here.
                controller.togglePause(torrents.get(pos).getHash());
            }
        });
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row taps report only the tagged position, not the torrent itself.
                listener.onItemClick((int) v.getTag());
            }
        });
        try {

            TorrentBase torrent = torrents.get(position);

            holder.name.setText(torrent.getName());
            // Set to determinate on each bind so that setProgress below is what the bar shows.
            holder.progressBar.setIndeterminate(false);
            // getProgress drives both the bar and the percentage in the "downloading" status text.
            holder.progressBar.setProgress(torrent.getProgress());
            // This one view shows both speeds, appended exactly as the torrent returns them with
            // no size formatting, in the form down label, speed, " | ", up label, speed.
            holder.upSpeed.setText(context.getString(R.string.txt_down) + " " + torrent.getDownloadSpeed()
                    + " | " + context.getString(R.string.txt_up) + " " + torrent.getUploadSpeed());
            holder.size.setText(context.getResources().getString(R.string.txt_size) + TorrentUtils.formatSize(context, torrent.getTotalSize()));
            // Read once and matched below; a null status throws in equalsIgnoreCase and lands in
            // the catch, leaving the status and ETA views unchanged.
            String status=torrent.getStatus();
            holder.peers.setText(context.getResources().getString(R.string.txt_peers) + torrent.getPeers());
            holder.ratio.setText(context.getResources().getString(R.string.txt_ratio) + torrent.getShareRatio());
            holder.uploaded.setText(TorrentUtils.formatSize(context, torrent.getUploaded()));
            // Paused torrents show as unchecked, which is the play icon. The selected check below
            // always sets the background last, so it decides the row colour in both branches.
            if (torrent.isPaused()){
                holder.toggleButton.setChecked(false);

            }else {
                holder.row.setBackgroundResource(TorrentUtils.getThemeColor(context));
                holder.toggleButton.setChecked(true);
            }
            if (torrent.isSelected()){
                holder.row.setBackgroundResource(R.color.color_light_gray);
            }else {
                holder.row.setBackgroundResource(TorrentUtils.getThemeColor(context));
            }
            // The match ignores case. For example, status "Downloading" with progress 42 shows
            // "Downloading 42%". A paused seeding torrent shows the paused text instead of its
            // status.
            if (status.equalsIgnoreCase("downloading"))
                holder.status.setText(status+" "+torrent.getProgress()+"%");
            else if (status.equalsIgnoreCase("seeding")&&torrent.isPaused())
                holder.status.setText(context.getString(R.string.slide_item_paused));
            else holder.status.setText(status);

            // an infinite ETA is hidden
            if (torrent.getEta().contains(DecimalFormatSymbols.getInstance().getInfinity()))
                holder.eta.setVisibility(View.GONE);
            else {
                // Only finite ETAs reach here, and the check above matches only text holding the
                // default locale's infinity symbol; setting VISIBLE restores a view that an
                // earlier bind of this recycled holder may have hidden.
                holder.eta.setText(context.getString(R.string.txt_eta_) + " " +  torrent.getEta());
                holder.eta.setVisibility(View.VISIBLE);
            }

        } catch (Exception e1) {
            // Any exception while filling the row is logged here; the tags and click handlers set
            // before the try stay in place even then.
            e1.printStackTrace();
            Log.e("error", "error");
        }
    }

    /**
     * Both callbacks receive the adapter position read from the row's tag, not a torrent object.
     */
    public interface TorrentListener {
        void onItemClick(int pos);

        void onItemLongClick(int pos);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so bindTorrent is never called.
        return torrents != null ? torrents.size() : 0;
    }

    public class TorrentViewHolder extends RecyclerView.ViewHolder implements
            View.OnLongClickListener {


        TextView name;
        ProgressBar progressBar;
        TextView upSpeed;
        TextView downSpeed;
        TextView status;
        TextView peers;
        TextView ratio;
        TextView size;
        TextView uploaded;
        LinearLayout row;

        ToggleButton toggleButton;
        TextView eta;

        public TorrentViewHolder(View v) {
            super(v);
            // View lookups happen once per holder; bindTorrent only changes their contents, tags
            // and listeners.
            name = (TextView) v.findViewById(R.id.tv_torrent_name);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            upSpeed = (TextView) v.findViewById(R.id.tv_up_speed);
            downSpeed = (TextView) v.findViewById(R.id.tv_down_speed);
            status = (TextView) v.findViewById(R.id.tv_torr_status);
            peers = (TextView) v.findViewById(R.id.tv_torr_peers);
            ratio = (TextView) v.findViewById(R.id.tv_torr_ratio);
            size = (TextView) v.findViewById(R.id.tv_torr_size);
            uploaded = (TextView) v.findViewById(R.id.tv_torr_uploaded);
            row = (LinearLayout) v.findViewById(R.id.line_parent);
            toggleButton = (ToggleButton) v.findViewById(R.id.toggle_btn);
            eta = (TextView) v.findViewById(R.id.tv_est);
            // Installed once per holder, but bindTorrent sets a new long-click listener on the
            // same row on every bind, which replaces this one.
            row.setOnLongClickListener(this);


        }

        @Override
        public boolean onLongClick(View v) {
            listener.onItemClick((int) v.getTag());

            return true;
        }


    }


}
