/*
 * Draws a grid of fixed-size square cells into an offscreen bitmap and shows that bitmap on
 * screen. When the view gets a size, onSizeChanged makes a bitmap of that size and a canvas over
 * it, then passes the canvas to drawAsync, which fills it on a new thread through setCanvas. That
 * thread then sends a message to handler, whose handleMessage calls invalidate so onDraw copies
 * the bitmap to the view. The column count is worked out once, in the constructor, from the given
 * width and a 20 dp block size.
 */
package com.galberia.torrentwiz.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.galberia.torrentwiz.TorrentUtils;

import java.util.ArrayList;

public class CustomView extends View {
    private Bitmap bitmap;
    private Canvas canvas;
    public int columns = 25;
    Context context;
    Paint paint = new Paint();
    private int blockSize;
    private int height;

    public CustomView(Activity context, int width, int height, int totalHeight) {
        super(context);
        this.context = context;
        Log.d("wwwwwwwwwwwww", "" + blockSize);
        this.blockSize = TorrentUtils.dpToPx(context, 20);
        // Integer division drops any partial column: a width of 1000 px with 60 px blocks gives 16
        // columns.
        this.columns = width / blockSize;
        Log.d("blh", "" + blockSize);
        this.height = totalHeight;
        Log.i("total", "" + totalHeight);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, paint);

    }

    public void drawAsync(final Canvas canvas) {
        class CanvasTask implements Runnable {
            Canvas canvas;

            CanvasTask(Canvas c1) {
                canvas = c1;
            }

            @Override
            public void run() {
                setCanvas(canvas);
            }
        }
        Thread t1 = new Thread(new CanvasTask(canvas));
        t1.start();
    }

    private void setCanvas(Canvas canvas) {
        ArrayList<Boolean> downloadedChunks = new ArrayList<>();
        if (bitmap == null || canvas == null)
            return;

        int count = 0;
        for (Boolean item : downloadedChunks) {

            // Cells fill row by row: with 25 columns, index 27 lands in row 1, column 2, so its
            // rect starts at 2 blocks across and 1 block down.
            int div = count / columns;
            int mod = positiveMod(count, columns);

            Rect rect = new Rect(mod * blockSize, div * blockSize, mod * blockSize + blockSize, div * blockSize + blockSize);
            Log.i("l:t:r:b", rect.left + ":" + rect.top + ":" + rect.right + ":" + rect.bottom);
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);

            if (item) {
                p.setColor(Color.BLUE);
            } else {
                p.setColor(Color.GRAY);
            }
            // Shrinking by 2 px on every side leaves a 4 px gap between neighbouring cells.
            rect.inset(2, 2);
            canvas.drawRect(rect, p);
            count++;
        }
        // This runs on the worker thread, so the redraw is requested through the handler and not
        // by calling invalidate here.
        handler.sendEmptyMessage(4);

    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so
     * invalidate runs there.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            invalidate();
        }
    };

    /**
     * Java's % keeps the sign of the dividend, so -3 % 5 is -3; adding divisor gives 2. divisor must
     * not be zero.
     */
    private int positiveMod(int number, int divisor) {
        int mod = number % divisor;
        if (mod < 0)
            mod += divisor;
        return mod;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.i("pos", "size_change");
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        drawAsync(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height comes from the totalHeight given to the constructor, not from the parent's
        // measure spec.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

}
