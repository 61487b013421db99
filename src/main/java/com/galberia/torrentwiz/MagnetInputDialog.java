/*
 * Collects a magnet link from the user and starts AddTorrentDialogActivity with it. onCreate
 * builds the window and wires the OK, cancel and paste buttons to this dialog's onClick. It also
 * sizes the window by the saved theme and pre-fills the field from the clipboard. onClick then
 * cancels, pastes, or checks and forwards the link. The activity passed to the constructor
 * supplies the settings, the clipboard, the screen metrics and the context for the new activity.
 */
package com.galberia.torrentwiz;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

class MagnetInputDialog extends Dialog implements
        android.view.View.OnClickListener {

    Activity activity;
    public Button okButton, cancelButton, pasteButton;
    EditText linkInput;

    public MagnetInputDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(new AppSettings(activity).getTheme()==1){
            getWindow().setBackgroundDrawableResource(R.color.window_bg_black);
        }
        setContentView(R.layout.magnet_layout);

        okButton = (Button) findViewById(R.id.b_ok);
        cancelButton = (Button) findViewById(R.id.b_cancel);
        pasteButton = (Button) findViewById(R.id.b_paste);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        pasteButton.setOnClickListener(this);
        linkInput= (EditText) findViewById(R.id.et_link);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        // Copying the current attributes first keeps every other window setting, so only the
        // width, height, gravity and dim flag change below.
        lp.copyFrom(getWindow().getAttributes());

        if(new AppSettings(activity).getTheme()==1){
            getWindow().setBackgroundDrawableResource(R.color.window_bg_black);

            // Leaves 40 dp in total beside the dialog. For example, on a 1080 px wide screen where
            // dpToPx returns 120, the dialog is 960 px wide.
            lp.width = getScreenWidth()-TorrentUtils.dpToPx(activity,40);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            lp.gravity = Gravity.CENTER;
        }else {
            // With any theme other than 1, the dialog spans the full width and keeps the default
            // gravity.
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        getWindow().setAttributes(lp);

        // Pre-fill the input with a magnet link from the clipboard, if any
        try {
            // The catch also covers a clip whose first item has no text: getText() returns null,
            // toString() throws, and the dialog still opens with an empty field.
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if(clipboard.hasPrimaryClip()) {

                if (clipboard.getPrimaryClip().getItemCount() > 0) {

                    String clipText= clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                    // The test is a substring match, so text such as "link: magnet:?xt=..." is
                    // copied in whole, prefix included.
                    if(clipText.contains("magnet:")){
                        linkInput.setText(clipText);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.b_cancel:
                dismiss();
                break;

            case R.id.b_ok:
                String link=linkInput.getText().toString();
                // This uses the same substring test as the pre-fill, and the whole entered text is
                // forwarded, surrounding words included.
                if(link.contains("magnet:")) {
                    Intent intent=new Intent(activity,AddTorrentDialogActivity.class);
                    intent.putExtra("torr_file_path",link);
                    activity.startActivity(intent);
                    // cancel() notifies any cancel listener and then dismisses the dialog.
                    cancel();
                }else{
                    Toast.makeText(activity,"Please enter valid URL",Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.b_paste:
                // Pastes the first clip item whatever it holds, with no magnet check. If the item
                // has no text, setText receives null and the field shows empty.
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if(clipboard.hasPrimaryClip()) {

                    if (clipboard.getPrimaryClip().getItemCount() > 0) {
                        linkInput.setText(clipboard.getPrimaryClip().getItemAt(0).getText());
                    }
                }

                break;
            default:
                break;
        }
    }

    public int getScreenWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }
}
