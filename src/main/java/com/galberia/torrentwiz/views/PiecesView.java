/*
 * Draws one square per element of a boolean array, in the primary colour for true and light gray
 * for false, laid out row by row and centred across the width. setPieces stores the array. If the
 * length changed, requestLayout makes onMeasure recompute the columns, rows and left offset;
 * otherwise invalidate only redraws. onDraw walks the grid with those measured values.
 */
package com.galberia.torrentwiz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.galberia.torrentwiz.R;
import com.galberia.torrentwiz.TorrentUtils;

public class PiecesView extends View {
    Paint lightGrayPaint = new Paint();
    Paint primaryPaint = new Paint();
    /**
     * The array is kept as passed, not copied.
     */
    private boolean[] pieces;
    private int pieceCount = 0;
    private int cellSize;
    private int gap;
    private int cellStride;

    public PiecesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PiecesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        cellSize = TorrentUtils.dpToPx(getContext(), 20);
        gap = TorrentUtils.dpToPx(getContext(), 1);
        // A stride is one cell plus one gap, the distance between the starts of neighbouring
        // cells.
        cellStride = cellSize + gap;

        lightGrayPaint.setColor(ContextCompat.getColor(getContext(), R.color.color_light_gray));
        primaryPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
    }

    public void setPieces(boolean[] pieces) {
        if (pieces == null)
            return;
        // Only a change in length alters the row count, so equal lengths skip the relayout.
        final int oldPieceCount = (this.pieces != null) ? this.pieces.length : 0;
        pieceCount = pieces.length;
        this.pieces = pieces;
        if (oldPieceCount == pieces.length) {
            invalidate();
        } else {
            requestLayout();
        }
    }

    private int columns = 0;
    private int rows = 0;
    private int offsetX = 0;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // A width of 1000 with a stride of 63 gives 15 columns. That uses 945 px, leaving an
        // offsetX of 27 to centre the grid. With 100 pieces the grid needs 7 rows. A width below
        // one stride still gets one column.
        columns = Math.max(1, width / cellStride);
        rows = (int) Math.ceil((float) pieceCount / columns);
        offsetX = (width - (columns * cellStride)) / 2;
        // The height never falls below the width, so a short grid still gets a square area.
        int pixelHeight = Math.max(width, rows * cellStride);

        setMeasuredDimension(width, pixelHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pieces == null)
            return;
        final boolean[] items = pieces;

        int t = 0;
        for (int y = 0; y < rows; y++) {
            // The check t < items.length stops the last row partway when the pieces don't fill it.
            for (int x = 0; x < columns && t < items.length; x++, t++) {
                Paint paint = items[t] ? primaryPaint : lightGrayPaint;
                int left = offsetX + x * cellStride + gap;
                int right = left + cellStride - 2 * gap;
                int top = y * cellStride + gap;
                int bottom = top + cellStride - 2 * gap;
                // Each square is cellSize minus one gap wide and is shifted right and down by two
                // gaps from its slot. With a stride of 63, a gap of 3 and an offsetX of 27, column
                // 1 is drawn from x 96 to 153.
                canvas.drawRect(gap + left, gap + top, gap + right, gap + bottom, paint);
            }
        }
    }
}
