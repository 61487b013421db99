/*
 * Shows a dialog-style screen that loads one torrent, from a magnet link, an http(s), content: or
 * file URI, or a plain .torrent path, and hands it to the download service. onCreate takes the
 * source from an extra or from VIEW data. onStart starts and binds TorrentDownloadService, and the
 * connection registers this activity for session-ready and torrent callbacks. onSessionReady runs
 * LoadTorrentTask once, which decodes file sources off the UI thread or, for a magnet, asks the
 * service to fetch metadata that later arrives through onMetadataReceived and is matched by info
 * hash. The callbacks, the task and the click handlers share torrentInfo, selectedFiles, totalSize
 * and saveLocation, and the download button builds a TorrentData from them for the service.
 */
package com.galberia.torrentwiz;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.galberia.torrentwiz.billing.SafPathResolver;
import com.galberia.torrentwiz.models.ExtendedTorrentConfig;
import com.galberia.torrentwiz.models.TorrentConfig;
import com.galberia.torrentwiz.models.TorrentData;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Implements both service listener interfaces so the bound service can call back on session
 * readiness, metadata arrival and fetch failure. Those callbacks can run off the main thread, so
 * onMetaReady posts its view work to the main looper and onFetchFailed uses runOnUiThread.
 */
public class AddTorrentDialogActivity extends Activity implements TorrentDownloadService.TorrentListener, TorrentDownloadService.SessionReadyListener {

    /**
     * Source of the torrent: a magnet URI, an http(s), content: or file URI, or a plain path
     * ending in .torrent. fetchTorrentInfo rewrites a file URI here to its plain path.
     */
    public String torrentPath;
    boolean serviceBound = false;
    /**
     * Decoded metadata. It stays null until a file source is read or a magnet's matching metadata
     * arrives, and the download button takes the bare-magnet branch while it is null.
     */
    TorrentInfo torrentInfo = null;
    TorrentDownloadService service;
    AppSettings prefs;
    /**
     * Target folder. It starts as the saved download path and changes when a folder is picked; it
     * feeds both the free-space check and the TorrentData save path.
     */
    private String saveLocation;
    /**
     * Bytes that must fit at saveLocation. showTorrentInfo sets it to the whole torrent's size,
     * and the file dialog's OK handler replaces it with the sum of the selected files.
     */
    private long totalSize;
    private Button downloadButton;
    private TextView notEnoughSpaceText;
    /**
     * Per-file configs with priorities, in torrent order. They are built only while the list is
     * empty, so a second load of the same torrent keeps the user's choices; the file dialog only
     * ever edits clones of it.
     */
    private ArrayList<ExtendedTorrentConfig> selectedFiles = new ArrayList<>();
    /**
     * Magnet awaiting metadata; it is set only for a magnet source. Service callbacks whose hash
     * does not match it are ignored, and both callbacks do nothing while it is null.
     */
    String pendingMagnet = null;
    /**
     * Makes onSessionReady start the load task only once per torrent; onNewIntent clears it for
     * the next torrent.
     */
    boolean metaLoaded = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }


        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.i("service_con", "connected");
            TorrentDownloadService.LocalBinder localBinder = (TorrentDownloadService.LocalBinder) binder;
            // The service is bound in this process, so its binder hands back the service object
            // itself and calls go to it directly.
            service = localBinder.getService();
            service.setSessionReadyListener(AddTorrentDialogActivity.this);
            serviceBound = true;
            service.setTorrentListener(AddTorrentDialogActivity.this);
        }
    };
    /**
     * Closes this activity and every activity beneath it in the task when a local broadcast
     * carries the boolean extra set to true. It is registered in onResume and unregistered in
     * onStop.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("ke_fini_act", false)) {
                finishAffinity();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, and the theme must be set
        // before it too, so both come first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        prefs = new AppSettings(this);
        // Theme value 0 selects the light style; any other value selects the dark one.
        if (prefs.getTheme() == 0) {
            setTheme(R.style.ThemeOverlay_AppCompat_Light);
        } else {
            setTheme(R.style.AppThemeDark);
        }

        setContentView(R.layout.torrent_info_layout);
        // Taps outside the dialog window do not close it; only the cancel button and the finish
        // paths do.
        setFinishOnTouchOutside(false);
        downloadButton = (Button) findViewById(R.id.btn_down_torz);
        notEnoughSpaceText = (TextView) findViewById(R.id.txt_not_en_space);

        saveLocation = new AppSettings(this).getDownloadPath();
        // Content stays hidden until something loads. A magnet skips ahead because startMagnetLoad
        // shows the content area at once, with a spinner in place of the metadata section.
        showLoading();
        final Intent intent = getIntent();
        final String action = intent.getAction();
        findViewById(R.id.button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        finish();
                    }
                });
        ((TextView) findViewById(R.id.textView9)).setText(saveLocation);
        findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // API 21+ picks a folder through the storage access framework (result 1267). Older
                // devices, and those without the system picker, use FilePickerActivity in directory
                // mode (result 222).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                        i.putExtra("android.content.extra.SHOW_ADVANCED", true);
                        startActivityForResult(i, 1267);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached below API 21, or when starting the system picker threw.
                Intent pickerIntent = new Intent(AddTorrentDialogActivity.this,
                        FilePickerActivity.class);
                pickerIntent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
                pickerIntent.putExtra("nononsense.intent.MODE", FilePickerActivity.MODE_DIR);
                startActivityForResult(pickerIntent, 222);
            }
        });
        // The extra is read first, so VIEW data replaces it when an intent carries both.
        String path = getIntent().getStringExtra("torr_file_path");
        if (path != null) {
            torrentPath = path;
        }
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            torrentPath = intent.getData().toString();
        }
        // Without a source there is nothing to show, and the method returns before any listener is
        // set.
        if (torrentPath == null) {
            finish();
            return;
        }
        // Only a magnet changes the view here; reading any other source waits for onSessionReady.
        startMagnetLoad();
        findViewById(R.id.btn_down_torz).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the service connection completes is ignored.
                if (service == null)
                    return;
                // While the service reports its session as paused, a toast is shown and nothing is
                // added.
                String autoStart = TorrentUtils.getAutoStartAction(AddTorrentDialogActivity.this);
                if (autoStart != null && autoStart.equals("action_pause_session")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.network_eror_msg), Toast
                            .LENGTH_LONG).show();
                } else {
                    CheckBox box = (CheckBox) findViewById(R.id.checkBox);
                    // A null torrentInfo here means a magnet whose metadata has not arrived. It is
                    // added as a bare magnet with its display name as its name, and the
                    // duplicate check uses the hash parsed from the URI.
                    if (torrentInfo != null) {
                        TorrentUtils.applyName(torrentInfo, pendingMagnet);
                        TorrentData torrentData;
                        // Each file's priority in list order. A priority above 0 counts as selected, as in
                        // the file dialog's OK handler.
                        int[] finalSelection = new int[selectedFiles.size()];
                        for (int i = 0; i < finalSelection.length; i++) finalSelection[i] = selectedFiles
                                .get(i).getPriority();
                        torrentData = new TorrentData();
                        torrentData.setInfo(torrentInfo);
                        torrentData.setSequential(box.isChecked());
                        torrentData.setPriorities(finalSelection);
                        torrentData.setSavePath(saveLocation);
                        // The duplicate check uses the hex info hash. A torrent not already active
                        // is added and the dialog closes; otherwise the dialog stays open behind
                        // the duplicate alert.
                        if (!service.isActiveTorrent(torrentInfo.infoHash().toHex())) {
                            service.addTorrentData(torrentData, true);
                            finish();
                        } else {
                            showDuplicateDialog();
                        }

                    } else {
                        TorrentData torrentData;
                        torrentData = new TorrentData();
                        torrentData.setSequential(box.isChecked());
                        torrentData.setSavePath(saveLocation);
                        torrentData.setName(TorrentUtils.getDisplayName(torrentPath));
                        torrentData.setMagnet(torrentPath);
                        if (!service.isActiveTorrent(TorrentUtils.getInfoHash(torrentPath))) {
                            service.addTorrentData(torrentData, false);
                            // Only this bare-magnet branch opens HomeActivity before closing.
                            startActivity(new Intent(AddTorrentDialogActivity.this, HomeActivity.class));
                            finish();
                        } else {
                            showDuplicateDialog();
                        }
                    }
                }
            }
        });
    }


    /**
     * For a magnet source, records it as pendingMagnet, shows the content area with the metadata
     * spinner, and titles it with the magnet's display name. A failure to parse that name only
     * leaves the title unset. Any other source leaves the views untouched.
     */
    private void startMagnetLoad() {

        if (torrentPath.startsWith("magnet")) {

            pendingMagnet = torrentPath;
            showContent();
            findViewById(R.id.loading_meta).setVisibility(View.VISIBLE);
            findViewById(R.id.meta_info).setVisibility(View.GONE);
            TextView title = (TextView) findViewById(R.id.textView3);
            try {
                title.setText(TorrentUtils.getDisplayName(torrentPath));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("new_intent_calling", torrentPath);
        // State is reset so the next torrent builds its own file list and passes the pendingMagnet
        // filter.
        selectedFiles.clear();
        metaLoaded = false;
        try {
            torrentInfo = null;
            pendingMagnet = null;
            torrentPath = intent.getData().toString();
            showLoading();
            // metaLoaded is now false, so the next onSessionReady starts a load task for this
            // source.
            startMagnetLoad();
            if (service != null) {
                // Re-registering the listener routes the service's callbacks to this activity
                // again for the new torrent.
                service.setTorrentListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onSessionReady() {
        Log.i("session_connected", "session_connected");
        if (!metaLoaded) {
            new LoadTorrentTask(torrentPath).execute();
            metaLoaded = true;
        }
    }

    @Override
    public void onMetadataReceived(TorrentInfo file) {
        if (pendingMagnet != null) {
            Log.d("hash", TorrentUtils.getInfoHash(pendingMagnet));
            if (file.infoHash().toHex().equalsIgnoreCase(TorrentUtils.getInfoHash(pendingMagnet))) {
                torrentInfo = file;
                if (torrentInfo != null)
                    Log.i("movie_name", file.name());
                onMetaReady();
            } else {
                Log.i("movie_name_ignored", file.name());
            }
        }
    }

    @Override
    public void onFetchFailed(String hash) {
        if (pendingMagnet != null) {
            try {
                if (TorrentUtils.getInfoHash(hash).equalsIgnoreCase(TorrentUtils.getInfoHash(pendingMagnet))) {
                    // Called on the service's fetch thread; views change only on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoading();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                onMetaReady();
            }

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("startingwww", "starting");
        Intent intent = new Intent(this, TorrentDownloadService.class);
        startService(intent);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Both calls are in one try, so an exception from either is only logged; if unbinding
            // throws, the receiver stays registered.
            unbindService(serviceConnection);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires a non-null torrentInfo. Fills in the title, size and comment, shows every file as
     * selected in the counter, wires the file-selection button, then resets totalSize to the full
     * torrent size and reruns the free-space check.
     */
    private void showTorrentInfo() {
        TextView title = (TextView) findViewById(R.id.textView3);
        TextView size = (TextView) findViewById(R.id.textView5);
        TextView comment = (TextView) findViewById(R.id.textView7);
        TextView selectedInfo = (TextView) findViewById(R.id.textView11);
        selectedInfo.setText(torrentInfo.files().numFiles() + " of " + torrentInfo.files().numFiles());
        findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (torrentInfo != null) {
                    torrentInfo.files().numFiles();
                    int dialogTheme;
                    if (prefs.getTheme() == 0) {
                        dialogTheme = R.style.ThemeOverlay_AppCompat_Light;
                    } else {
                        dialogTheme = R.style.DialogThemeDark;
                    }

                    // The dialog gets clones, so closing it any way other than OK leaves
                    // selectedFiles as it was.
                    final FileSelectDialog dialog = new FileSelectDialog(AddTorrentDialogActivity.this,
                            cloneFileList(selectedFiles), dialogTheme);
                    dialog.setTitle(getResources().getString(R.string.txt_files_slct));
                    dialog.show();
                    // The width is set after show because the dialog's window attributes are
                    // applied once it is on screen; MATCH_PARENT stops the list from being
                    // squeezed.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    Window window = dialog.getWindow();
                    lp.copyFrom(window.getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(lp);
                    dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The stored list is replaced with clones of the dialog's list, so a
                            // later dialog editing its own copies cannot change it.
                            selectedFiles.clear();
                            selectedFiles.addAll(cloneFileList(dialog.getFiles()));
                            int selectedCount = 0;
                            long size = 0;
                            for (TorrentConfig c : dialog.getFiles()) {
                                if (c.getPriority() > 0) {
                                    // Summed getSize values of selected files become
                                    // totalSize for the free-space check. For example, selected
                                    // files with 100 and 250 give 350.
                                    size += c.getSize();
                                    selectedCount += 1;
                                }
                            }

                            // The new total is rechecked against the folder's free space through
                            // updateDownloadButton below.
                            totalSize = size;
                            ((TextView) findViewById(R.id.textView11)).setText(selectedCount + " of " + selectedFiles.size());
                            ((TextView) findViewById(R.id.textView5)).setText(TorrentUtils.formatSize(getApplicationContext(), size));
                            dialog.cancel();
                            updateDownloadButton();
                        }
                    });
                }
            }
        });
        totalSize = torrentInfo.totalSize();
        title.setText(torrentInfo.name());
        size.setText(TorrentUtils.formatSize(getApplicationContext(), totalSize));
        updateDownloadButton();
        comment.setText(torrentInfo.comment());
    }

    /**
     * Enables the download button only when hasFreeSpace reports room at saveLocation for
     * totalSize. It runs after each change to either value: load, file selection or folder pick.
     */
    private void updateDownloadButton() {
        if (TorrentUtils.hasFreeSpace(saveLocation, totalSize)) {
            enableDownload();
        } else {
            disableDownload();
        }

    }


    /**
     * Copies each item with clone so the copies can be edited on their own. An item whose clone
     * throws is left out, so copying three items where one fails gives a list of two.
     */
    public static ArrayList<ExtendedTorrentConfig> cloneFileList(ArrayList<ExtendedTorrentConfig> list) {


        final ArrayList<ExtendedTorrentConfig> copy = new ArrayList<ExtendedTorrentConfig>
                (list.size());
        for (ExtendedTorrentConfig item : list) {
            try {
                copy.add((ExtendedTorrentConfig) item.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return copy;
    }

    private void showLoading() {
        findViewById(R.id.dialog_content).setVisibility(View.GONE);
        findViewById(R.id.loading_content).setVisibility(View.VISIBLE);

    }

    private void showContent() {
        findViewById(R.id.dialog_content).setVisibility(View.VISIBLE);
        findViewById(R.id.loading_content).setVisibility(View.GONE);
    }

    /**
     * Picks a reader by prefix in this order: magnet, http, content:, file, and last a path ending
     * in .torrent; anything else returns null. Empty data also returns null, and I/O or decode
     * errors are rethrown as a plain Exception that LoadTorrentTask catches. It blocks, so it runs
     * only from the task's background thread.
     */
    private TorrentInfo fetchTorrentInfo(String path) throws Exception {
        TorrentInfo info = null;
        if (path.startsWith("magnet")) {
            // metadata for magnets arrives later through onMetadataReceived
            if (service.session != null) {
                service.startMagnetFetch(path);
            }
        } else if (path.startsWith("http") || path.startsWith("https")) {
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(path)
                        .build();
                // execute is a blocking call that waits for the whole reply.
                Response response = client.newCall(request).execute();
                byte[] data = new byte[0];
                // A non-200 reply leaves data empty, so info stays null and onPostExecute reports
                // a read failure. readAllBytes closes the body it reads.
                if (response.code() == 200) {
                    data = TorrentDownloadService.readAllBytes(response.body().byteStream());
                }
                if (data.length > 0) {
                    info = TorrentInfo.bdecode(data);
                } else {
                    response.close();
                }
            } catch (IOException | IllegalArgumentException e) {
                throw new Exception();
            }
        } else if (path.startsWith("content:")) {
            // A content URI is read through the content resolver, which covers files shared by
            // other apps.
            Uri uri = Uri.parse(path);
            try {
                InputStream ins = getContentResolver().openInputStream(uri);
                byte[] data = TorrentDownloadService.readAllBytes(ins);
                ins.close();
                if (data.length > 0)
                    info = TorrentInfo.bdecode(data);
            } catch (IOException | IllegalArgumentException e) {
                throw new Exception();
            }
        } else if (path.startsWith("file")) {
            Uri uri = Uri.parse(path);
            File file = new File(uri.getPath());
            // From here on torrentPath holds the plain file path rather than the file URI.
            torrentPath = uri.getPath();
            try {
                InputStream fis = new FileInputStream(file);
                byte[] data = TorrentDownloadService.readAllBytes(fis);
                fis.close();
                if (data.length > 0) {
                    info = TorrentInfo.bdecode(data);
                }
            } catch (IOException | IllegalArgumentException e) {

                throw new Exception();

            }
        } else if (path.endsWith(".torrent")) {
            // A plain path with no scheme is opened directly as a file.
            File file = new File(path);
            try {
                InputStream fis = new FileInputStream(file);
                byte[] data = TorrentDownloadService.readAllBytes(fis);
                fis.close();
                if (data.length > 0) {
                    info = TorrentInfo.bdecode(data);
                }
            } catch (IOException | IllegalArgumentException e) {
                throw new Exception();
            }
        }
        return info;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            service.setTorrentListener(null);
            // A listener still waiting for the session is dropped, unless another dialog has
            // set its own since.
            if (service.sessionReadyListener == this)
                service.sessionReadyListener = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the folder unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // The bundled picker (222) answers with a URI that is read back to its file.
            String path = requestCode == 222 ? Utils.getFileForUri(data.getData()).getPath() : data.getData().getPath();
            TextView text = (TextView) findViewById(R.id.textView9);
            if (requestCode == 1267) {
                // SafPathResolver turns the picked tree into a folder path. A null result from
                // either branch shows the error toast instead of being saved.
                saveLocation = SafPathResolver.resolvePath(getApplicationContext(), data);
            } else {
                saveLocation = path;
            }
            if (saveLocation == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_save_at_location), Toast.LENGTH_LONG).show();
            } else {
                text.setText(saveLocation);
                // The chosen folder is saved as the download folder, which the next dialog starts
                // with.
                prefs.setDownloadPath(saveLocation);
                updateDownloadButton();
            }

        }
    }

    /**
     * The alert has no buttons and only informs; the add dialog stays open so another folder or
     * torrent can be tried.
     */
    private void showDuplicateDialog() {
        new AlertDialog.Builder(AddTorrentDialogActivity.this)
                .setTitle(getString(R.string.error))
                .setMessage(getString(R.string.duplicate_msg))
                .show();
    }

    private void enableDownload() {
        downloadButton.setEnabled(true);
        notEnoughSpaceText.setVisibility(View.GONE);
    }

    private void disableDownload() {
        downloadButton.setEnabled(false);
        notEnoughSpaceText.setVisibility(View.VISIBLE);
    }

    /**
     * Posts to the main looper because it is called from service callbacks. With metadata it
     * builds the file list if empty and swaps the spinner for the metadata section; without
     * metadata it closes the activity.
     */
    private void onMetaReady() {

        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (torrentInfo != null) {
                    if (selectedFiles.isEmpty())
                        selectedFiles.addAll(TorrentUtils.buildFileList(AddTorrentDialogActivity.this,
                                torrentInfo));
                    findViewById(R.id.meta_info).setVisibility(View.VISIBLE);
                    findViewById(R.id.loading_meta).setVisibility(View.GONE);
                    showTorrentInfo();
                } else {

                    finish();
                }
            }
        });
    }

    /**
     * Returns true below API 23 or when write access is already granted; otherwise it requests the
     * permission with request code 1 and returns false.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests the permission itself when it is missing.
        checkStoragePermission();
        // Registered on every onResume and unregistered in onStop, so broadcasts are only handled
        // while the activity is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, new IntentFilter("com.example.devuser.torrentdownloadsample"));
    }

    /**
     * Inner class, so it reads and writes the activity's fields directly: doInBackground loads on
     * a worker thread and onPostExecute updates the views on the UI thread.
     */
    public class LoadTorrentTask extends AsyncTask<Void, Void, Void> {
        String url = "";

        LoadTorrentTask(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.i("wwwf", url);
                if (url.startsWith("content:")) {
                    Log.i("ssg_commando", Uri.parse(url).getPath());
                }
                // Runs off the UI thread because http sources do network I/O. A magnet's null
                // result does not overwrite metadata that already arrived.
                TorrentInfo info = fetchTorrentInfo(url);
                if (info != null)
                    torrentInfo = info;
            } catch (Exception e) {
                e.getMessage();
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.i("myfp", url);
            // A non-magnet source that produced no metadata is reported as a read failure and
            // closes the activity. A magnet still waiting for metadata falls through both branches
            // and keeps waiting for onMetadataReceived.
            if (!url.startsWith("magnet") && torrentInfo == null) {

                Toast.makeText(AddTorrentDialogActivity.this, getResources().getString(R.string
                        .failed_reading_file), Toast.LENGTH_SHORT).show();
                AddTorrentDialogActivity.this.finish();
            } else if (torrentInfo != null) {
                Log.i("displaying_info", "info");
                // Building only into an empty list keeps the user's selection if metadata for this
                // torrent was already shown once.
                if (selectedFiles.isEmpty())
                    selectedFiles.addAll(TorrentUtils.buildFileList(AddTorrentDialogActivity.this,
                            torrentInfo));
                showContent();
                showTorrentInfo();
            }
        }
    }

}
