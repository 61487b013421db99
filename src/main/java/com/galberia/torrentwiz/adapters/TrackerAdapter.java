/*
 * Lists tracker bookmarks in a RecyclerView, each row showing the URL and a coloured connection
 * state. bindTracker reads the Bookmark at the position, tags the row with that position and wires
 * click and long-click handlers that pass the tag to the TrackerListener. A grey background marks
 * bookmarks whose selected flag is set at bind time.
 */
package com.galberia.torrentwiz.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galberia.torrentwiz.R;
import com.galberia.torrentwiz.models.Bookmark;

import java.util.List;

public class TrackerAdapter extends RecyclerView.Adapter {
    /**
     * Kept by reference, not copied; null means zero rows.
     */
    private List<Bookmark> trackers;
    private Context context;
    private TrackerListener listener;


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns holders made by newViewHolder.
        bindTracker((TrackerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    public TrackerAdapter(TrackerListener listener, Context context, List<Bookmark> trackers) {
        this.trackers = trackers;
        this.context = context;
        this.listener=listener;

    }

    public TrackerViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_trackers, null);
        return new TrackerViewHolder(v);
    }

    public void bindTracker(TrackerViewHolder holder, int position) {
        try {

            final Bookmark tracker = trackers.get(position);
            holder.row.setLongClickable(true);
            // The tag is refreshed on every bind because holders are recycled; both handlers read
            // it only when touched.
            holder.row.setTag(position);

            holder.row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onItemLongClick((int) v.getTag());
                    // Returning true consumes the long press, so onItemClick is not also fired for
                    // it.
                    return true;
                }
            });
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick((int) v.getTag());
                }
            });

            holder.name.setText(tracker.getUrl());


            String connectionType="";
            // Codes 0 and 3 both show the not-connected text, 1 shows working and 2 shows
            // updating; any other code leaves the text empty.
            switch (tracker.getStatus()){
                case 0: connectionType=context.getString(R.string.state_not_conn);
                    break;
                case 1: connectionType=context.getString(R.string.state_working);
                    break;

                case 2: connectionType=context.getString(R.string.state_updating);
                    break;
                case 3: connectionType=context.getString(R.string.state_not_conn);
                    break;
            }
            holder.status.setText( connectionType);
            // The colour is picked separately from the text: 1 is the success colour, 3 is the
            // error colour, and every other code, including 0 and 2, gets the warning colour. So
            // codes 0 and 3 show the same words in different colours.
            if (tracker.getStatus() ==1){
                holder.status.setTextColor(ContextCompat.getColor(context,R.color.color_success));
            }else if(tracker.getStatus() ==3){
                holder.status.setTextColor(ContextCompat.getColor(context,R.color.color_error));
            }else {
                holder.status.setTextColor(ContextCompat.getColor(context,R.color.color_warning));
            }
            // Both branches set the background, so a recycled row never keeps the grey of a
            // bookmark it showed before.
            if (tracker.isSelected())
            holder.row.setBackgroundResource(R.color.color_light_gray);
            else holder.row.setBackgroundColor(Color.TRANSPARENT);

        } catch (Exception e1) {
            // Any exception from the lookup or the binding is logged here, and every step after
            // the failing one is skipped for that row.
            e1.printStackTrace();
            Log.e("error", "error");
        }
    }
    public interface TrackerListener{
        void onItemClick(int pos);
        void onItemLongClick(int pos);
    }
    @Override
    public int getItemCount() {
        // A null list gives zero rows, so bindTracker is never called.
        return trackers != null ? trackers.size() : 0;
    }

    public class TrackerViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {


        TextView name;
        TextView portCount;
        TextView status;
        LinearLayout row;

        public TrackerViewHolder(View v) {
            super(v);
            // View lookups happen once per holder; bindTracker only changes their content, colours
            // and listeners.
            name = (TextView) v.findViewById(R.id.tv_ip_name);
            portCount = (TextView) v.findViewById(R.id.port_count);
            status = (TextView) v.findViewById(R.id.textView12);
            row=(LinearLayout)v.findViewById(R.id.bg);

        }

        @Override
        public void onClick(View v) {


        }




    }


}
