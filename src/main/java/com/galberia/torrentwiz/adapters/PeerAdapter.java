/*
 * Shows peer statistics in a RecyclerView, one row per PeerStats entry. onCreateViewHolder
 * inflates a row, and PeerViewHolder looks up the row's views once. onBindViewHolder then fills
 * those views from the entry at the bound position, using the context for localized labels and
 * TorrentUtils for byte sizes. The list given to the constructor is kept by reference and read on
 * every bind and count, so the row count follows that list.
 */
package com.galberia.torrentwiz.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galberia.torrentwiz.R;
import com.galberia.torrentwiz.TorrentUtils;
import com.galberia.torrentwiz.models.PeerStats;

import java.util.List;

public class PeerAdapter extends RecyclerView.Adapter {
    /**
     * Assigned as given rather than copied, so later changes to the caller's list show up after
     * the next bind; may be null, which getItemCount treats as zero rows.
     */
    private List<PeerStats> peers;
    private Context context;


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns holders made by
        // newViewHolder.
        bindPeer((PeerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    public PeerAdapter(Context context, List<PeerStats> peers) {
        this.peers = peers;
        this.context = context;

    }

    public PeerViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_peers, null);
        return new PeerViewHolder(v);
    }

    public void bindPeer(PeerViewHolder holder, int position) {
        try {

            PeerStats peer = peers.get(position);

            holder.name.setText(peer.getAddress());
            holder.progress.setProgress(peer.getProgress());
            // The first line shows raw transfer speeds and the second shows payload speeds; each
            // is a label, a size from formatSize and "/s", with the down speed before the up
            // speed.
            holder.speed.setText(context.getString(R.string.txt_down) + TorrentUtils.formatSize(context, peer.getDownSpeed()) + "/s "
                    + context.getString(R.string.txt_up)
                    + TorrentUtils.formatSize(context, peer.getUpSpeed()) + "/s");
            holder.totalSpeed.setText(context.getString(R.string.txt_down) + TorrentUtils.formatSize(context,peer.getPayloadDownSpeed()) + "/s "
                    + context.getString(R.string.txt_up)
                    + TorrentUtils.formatSize(context,peer.getPayloadUpSpeed()) + "/s");
            holder.relevance.setText(context.getString(R.string.txt_rel) + peer.getRelevance());
            String connectionType="";
            // Codes 0, 1 and 2 pick a localized transport name; any other code leaves the string
            // empty, so the row reads "Connection: " with nothing after it.
            switch (peer.getConnectionType()){
                case 0: connectionType=context.getString(R.string.type_lib_torz);
                    break;
                case 1: connectionType=context.getString(R.string.type_web);
                    break;


                case 2: connectionType=context.getString(R.string.type_utp);
                    break;
            }
            holder.connection.setText("Connection: "+connectionType);
            holder.client.setText("Client: " + peer.getClient());


        } catch (Exception e1) {
            // Any failure while binding, such as a position past the end of the list, ends up
            // here; views set before the failure keep their new values, and the rest keep what the
            // recycled holder showed before.
            e1.printStackTrace();
            Log.e("error", "error");
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so bindPeer is never called for any position.
        return peers != null ? peers.size() : 0;
    }

    public class PeerViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {


        TextView name;
        ProgressBar progress;
        private TextView connection;
        private TextView speed,totalSpeed,relevance;
        TextView client;

        public PeerViewHolder(View v) {
            super(v);
            // View lookups happen once per holder; bindPeer only replaces their contents on each
            // bind.
            name = (TextView) v.findViewById(R.id.tv_ip_name);
            progress = (ProgressBar) v.findViewById(R.id.progress);
            connection = (TextView)v.findViewById(R.id.conn_name);
            speed = (TextView)v.findViewById(R.id.speed);

            totalSpeed = (TextView)v.findViewById(R.id.speed2);
            relevance=(TextView)v.findViewById(R.id.relevence);
            client=(TextView)v.findViewById(R.id.tv_client);

        }

        @Override
        public void onClick(View v) {


        }


    }


}
