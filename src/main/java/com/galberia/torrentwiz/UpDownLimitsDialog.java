/*
 * Shows a dialog with download and upload fields pre-filled from the constructor's values and a
 * cancel button. Negative values are clamped to 0 on construction. onCreate styles the window for
 * the dark theme (1) or the light one before filling the fields.
 */
package com.galberia.torrentwiz;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

public class UpDownLimitsDialog extends Dialog implements
        android.view.View.OnClickListener {



    private int downloadLimit;
    private int uploadLimit;
    Activity activity;

    public UpDownLimitsDialog(Activity activity, int downloadLimit, int uploadLimit) {
        super(activity);

        // Negative inputs show as 0, e.g. -1 becomes 0.
        if (uploadLimit < 0) {
            uploadLimit = 0;

        }
        if (downloadLimit < 0) {
            downloadLimit = 0;

        }
        this.downloadLimit = downloadLimit;
        this.uploadLimit = uploadLimit;
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(new AppSettings(activity).getTheme()==1) {
            getWindow().setBackgroundDrawableResource(R.color.dialog_bg_color);
        }
        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.up_down_limits_dialog);

        final EditText downInput = (EditText) findViewById(R.id.et_down);
        final EditText upInput = (EditText) findViewById(R.id.et_up);

        findViewById(R.id.b_cancel).setOnClickListener(this);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        if(new AppSettings(activity).getTheme()==1) {
            getWindow().setBackgroundDrawableResource(R.color.window_bg_black);

            // Needs a HomeActivity host. Example: 1080 px screen at xdpi 420 gives 40 dp = 105 px,
            // so the width is 975.
            lp.width = ((HomeActivity)activity).getScreenWidth() - TorrentUtils.dpToPx(activity, 40);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            downInput.setTextColor(Color.WHITE);
            upInput.setTextColor(Color.WHITE);
            lp.gravity = Gravity.CENTER;
            LinearLayout ll = (LinearLayout) findViewById(R.id.abc);
            ll.setBackgroundResource(R.color.dialog_bg_color);
        }
        else{
            // The light theme keeps the default background and spans the full width.
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        getWindow().setAttributes(lp);

        // The int is turned into text because setText(int) would treat it as a string resource id.
        downInput.setText("" + downloadLimit);
        upInput.setText("" + uploadLimit);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel is the only view given this listener, so other ids fall to default.
            case R.id.b_cancel:
                cancel();

                break;

            default:
                break;
        }

    }

}
