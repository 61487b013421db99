/*
 * Tracks whether the user is dragging the list. The public scrolling flag becomes true when a drag
 * starts and false once scrolling stops.
 */
package com.galberia.torrentwiz.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class MyRecyclerView extends RecyclerView {
    public boolean scrolling = false;

    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // While the list is settling after a fling, the flag keeps its last value.
        if (state == SCROLL_STATE_DRAGGING)
            scrolling = true;
        else if (state == SCROLL_STATE_IDLE)
            scrolling = false;
    }
}
