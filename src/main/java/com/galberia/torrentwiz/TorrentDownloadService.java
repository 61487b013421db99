/*
 * Runs the BitTorrent engine as a foreground Android service. A jlibtorrent SessionManager is
 * created on a dedicated handler thread, torrents stored in the database are re-added from
 * .torrent and .resume files in the external files directory, and engine alerts then keep records,
 * resume data and torrent files in step. Magnet links wait in pendingMagnets and activeHashes
 * until a MagnetFetcher on a second thread gets their metadata through a separate short-lived
 * session and hands it to addTorrentData. A one-second scheduled task refreshes the ongoing
 * notification and broadcasts the rate text to a visible screen, while bound clients read torrent,
 * peer, tracker, file and piece views through the public query methods. sessionState ties these
 * together: shutdown pauses the session, counts the running torrents and waits for their
 * resume-data alerts before stopAndCleanup stops everything.
 */
package com.galberia.torrentwiz;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.frostwire.jlibtorrent.AlertListener;
import com.frostwire.jlibtorrent.AnnounceEntry;
import com.frostwire.jlibtorrent.Entry;
import com.frostwire.jlibtorrent.FileStorage;
import com.frostwire.jlibtorrent.MoveFlags;
import com.frostwire.jlibtorrent.PeerInfo;
import com.frostwire.jlibtorrent.PieceIndexBitfield;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.SettingsPack;
import com.frostwire.jlibtorrent.Sha1Hash;
import com.frostwire.jlibtorrent.TorrentFlags;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.TorrentStatus;
import com.frostwire.jlibtorrent.Vectors;
import com.frostwire.jlibtorrent.alerts.AddTorrentAlert;
import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.AlertType;
import com.frostwire.jlibtorrent.alerts.PieceFinishedAlert;
import com.frostwire.jlibtorrent.alerts.SaveResumeDataAlert;
import com.frostwire.jlibtorrent.alerts.TorrentAlert;
import com.frostwire.jlibtorrent.alerts.TorrentFinishedAlert;
import com.frostwire.jlibtorrent.alerts.TorrentPausedAlert;
import com.frostwire.jlibtorrent.alerts.TorrentRemovedAlert;
import com.frostwire.jlibtorrent.alerts.TorrentResumedAlert;
import com.frostwire.jlibtorrent.swig.add_torrent_params;
import com.frostwire.jlibtorrent.swig.entry;
import com.frostwire.jlibtorrent.swig.error_code;
import com.frostwire.jlibtorrent.swig.ip_filter;
import com.frostwire.jlibtorrent.swig.peer_info;
import com.frostwire.jlibtorrent.swig.settings_pack;
import com.frostwire.jlibtorrent.swig.string_entry_map;
import com.frostwire.jlibtorrent.swig.string_vector;
import com.galberia.torrentwiz.billing.FileAccess;
import com.galberia.torrentwiz.billing.IpFilterLoader;
import com.galberia.torrentwiz.models.Account;
import com.galberia.torrentwiz.models.Bookmark;
import com.galberia.torrentwiz.models.ExtendedTorrentConfig;
import com.galberia.torrentwiz.models.FileItem;
import com.galberia.torrentwiz.models.PeerStats;
import com.galberia.torrentwiz.models.TorrentBase;
import com.galberia.torrentwiz.models.TorrentData;
import com.galberia.torrentwiz.models.TorrentDetails;
import com.galberia.torrentwiz.models.TorrentSummary;

import org.apache.commons.io.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TorrentDownloadService extends Service {

    /**
     * Called once the session exists. Guarded by lock because startSession reads it on the session
     * thread while setSessionReadyListener writes it from the caller's thread.
     */
    SessionReadyListener sessionReadyListener;
    /**
     * Created on the session thread inside startSession, so it stays null until that posted task
     * runs; callers of the query and settings methods need it non-null, which onSessionReady
     * signals.
     */
    public SessionManager session;
    /**
     * Lower-case hex hashes of torrents re-added by restoreTorrents whose ADD_TORRENT alert has
     * not arrived yet; once it empties, the session is marked SESSION_INITIALIZED.
     */
    ArrayList<String> pendingHashes = new ArrayList<>();
    private ServiceListener serviceListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private boolean appVisible;
    /**
     * sessionHandler runs on sessionThread and fetchHandler on fetchThread; stopAndCleanup clears
     * both queues and quits both threads.
     */
    private Handler sessionHandler, fetchHandler;
    private HandlerThread sessionThread, fetchThread;
    private IBinder binder = new LocalBinder();
    private TorrentListener torrentListener;
    /**
     * Info hash to the time in milliseconds of its last throttled resume-data save, read and
     * written by saveResumeDataThrottled.
     */
    private HashMap<String, Long> lastSaveTimes = new HashMap<>();
    /**
     * Static, so the single status-update executor is shared across service instances;
     * startStatusUpdates shuts the old one down before creating a new one.
     */
    private static ScheduledExecutorService scheduler;
    /**
     * Hex hashes shown in the torrent list, including magnets still fetching metadata. A
     * copy-on-write list, so the loops in getAllTorrentStates and requestShutdown iterate a
     * snapshot while the fetch thread or the alert callback add and remove entries.
     */
    private List<String> activeHashes = new CopyOnWriteArrayList<>();
    /**
     * Hashes passed to removeTorrent with deleteFiles set; the TORRENT_REMOVED alert deletes their
     * data from disk and then drops the entry.
     */
    private ArrayList<String> removedHashes = new ArrayList<>();
    /**
     * Magnet hash to the name, save path, sequential flag and link given when it was added;
     * entries leave on a successful fetch, a failed fetch or removeTorrent.
     */
    private HashMap<String, FileItem> pendingMagnets = new HashMap<>();
    /**
     * extra_data strings read back from the previous resume file, written into the next one so
     * they survive each resume-data save.
     */
    private Map<String, String> extraData = null;
    private static String boundServiceTag = "BoundService";
    private String activeHash = null;
    /**
     * Hashes that get the sequential-download flag when the ADD_TORRENT alert of a newly added
     * torrent arrives.
     */
    private ArrayList<String> sequentialHashes = new ArrayList<>();
    /**
     * Number of resume-data alerts still expected during shutdown; set by requestShutdown and
     * decremented for each SAVE_RESUME_DATA alert while closing.
     */
    private int shutdownCount = 0;
    String notificationChannelId = "com.example.torrentwizNotificationChannel";
    /**
     * Set when a new torrent is recorded and cleared by the next status broadcast that carries
     * key_added, so a visible screen learns of it once.
     */
    private boolean addedNewTorrent = false;
    /**
     * Separate session used only by MagnetFetcher for one metadata fetch; created and stopped
     * inside fetchMagnetBytes.
     */
    private SessionManager magnetSession;
    private final Object lock = new Object();

    /**
     * Moves from SESSION_CREATED to SESSION_INITIALIZED when alerts arrive or no restored torrent
     * is pending, and to SESSION_CLOSING on shutdown, after which alerts no longer move it back.
     */
    private SessionState sessionState;

    /**
     * Receives engine alerts on the session's alert thread and keeps the database, the resume and
     * torrent files and the shutdown counter in step with the engine.
     */
    AlertListener alertListener = new AlertListener() {
        @Override
        public int[] types() {
            // Twelve alert types are subscribed here; alert() then switches on the type of each
            // delivered alert.
            return new int[]{
                    AlertType.PIECE_FINISHED.swig(),
                    AlertType.STORAGE_MOVED.swig(),
                    AlertType.TORRENT_CHECKED.swig(),
                    AlertType.STATE_CHANGED.swig(),
                    AlertType.ADD_TORRENT.swig(),
                    AlertType.TORRENT_FINISHED.swig(),
                    AlertType.TORRENT_REMOVED.swig(),
                    AlertType.TORRENT_PAUSED.swig(),
                    AlertType.TORRENT_RESUMED.swig(),
                    AlertType.METADATA_RECEIVED.swig(),
                    AlertType.SAVE_RESUME_DATA.swig(),
                    AlertType.METADATA_FAILED.swig()
            };
        }

        @Override
        public void alert(Alert<?> alert) {
            AlertType type = alert.type();
            // PIECE_FINISHED arrives once per finished piece, so it is left out of the type log.
            if (!type.toString().equals("PIECE_FINISHED")) {
                Log.i("btype", type.toString());
            }
            // Any alert outside shutdown marks the session initialized; once SESSION_CLOSING is
            // set it stays, since the pause and save alerts of shutdown must still see it.
            if (TorrentDownloadService.this.sessionState != SessionState.SESSION_CLOSING) {
                TorrentDownloadService.this.sessionState = SessionState.SESSION_INITIALIZED;
            }
            switch (type) {
                case PIECE_FINISHED:
                    Log.i("pfinish", "pf");
                    PieceFinishedAlert pfa = (PieceFinishedAlert) alert;
                    // Piece progress saves resume data at most once every five seconds per
                    // torrent, through the throttle.
                    saveResumeDataThrottled(pfa.handle(), false);
                    break;
                case STORAGE_MOVED:
                    TorrentHandle vh1 = ((TorrentAlert) alert).handle();
                    // The resume data is saved again after a move so that it holds the new save
                    // path.
                    vh1.saveResumeData();
                    Log.i("STORAGE_MOVED", "STORAGE_MOVED");
                    break;
                case STORAGE_MOVED_FAILED:
                    Log.i("STORAGE_MOVED_FAILED", "STORAGE_MOVED_FAILED");
                    break;
                case TORRENT_CHECKED:
                    Log.i("it_is_now", "checked");
                    break;
                case SAVE_RESUME_DATA_FAILED:
                    Log.i("action_is_fai", "failed");
                    break;
                case ADD_TORRENT:
                    TorrentHandle vh = ((AddTorrentAlert) alert).handle();
                    // Hashes are compared in lower case, matching how restoreTorrents stores them.
                    if (pendingHashes.contains(vh.infoHash().toHex().toLowerCase())) {
                        pendingHashes.remove(vh.infoHash().toHex().toLowerCase());
                    }
                    // The last restored torrent to be added marks the session initialized.
                    if (pendingHashes.size() == 0)
                        TorrentDownloadService.this.sessionState = SessionState.SESSION_INITIALIZED;
                    // Torrents re-added from disk already have a .torrent file; its absence marks
                    // a torrent added for the first time, which is then recorded and has its file
                    // written.
                    if (!torrentFile(vh.infoHash().toHex()).exists()) {
                        Log.d("service","alert: handle name" + vh.name());
                        Log.i("first_time_added", "true");
                        // This first save reaches the SAVE_RESUME_DATA case, which writes a fresh
                        // .resume file with an empty extra_data dictionary.
                        vh.saveResumeData();
                        vh.resume();

                        // apply sequential download if it was requested
                        if (sequentialHashes.contains(vh.infoHash().toHex())) {
                            ((AddTorrentAlert) alert).handle().setFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD);
                            // Removed after use so a later re-add of the same hash does not get
                            // the flag again.
                            sequentialHashes.remove(vh.infoHash().toHex());
                        }
                        // The record keeps the handle's hash, save path and name; restoreTorrents
                        // reads it back on the next start.
                        Account record = new Account(vh.infoHash().toHex(), vh.savePath());
                        record.setName(vh.name());
                        persistRecord(record);
                        // Picked up by the next status broadcast as key_added.
                        addedNewTorrent = true;
                        try {
                            // Writes <hash>.torrent, whose presence makes later ADD_TORRENT alerts
                            // for this hash skip this first-time branch.
                            saveTorrentFile(vh.torrentFile());
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }

                    }
                    break;
                case TORRENT_REMOVED:
                    TorrentRemovedAlert rr = (TorrentRemovedAlert) alert;
                    // The handle is no longer valid here: the hash comes from the alert and the
                    // save path from the torrent's record.
                    String hash = rr.infoHash().toHex();
                    // removedHashes holds torrents removed with deleteFiles set. Only for those is
                    // the downloaded data deleted from disk.
                    if (removedHashes.contains(hash)) {
                        Log.d("Delete","alert: Deleting");
                        try {
                            // Deletes the top-level file or folder named after the torrent inside
                            // its save path; when File.delete fails, as it does for a non-empty
                            // folder, FileAccess is asked to delete it instead.
                            File delFile = new File(getTorrentRecord(hash).getSavePath(), rr.torrentName());
                            if (!delFile.delete())
                                FileAccess.forFile(TorrentDownloadService.this, delFile).delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        removedHashes.remove(hash);
                    }

                    //check if exist in pending magnets, keep resume and torrent information
                    if (!pendingMagnets.containsKey(hash))
                        removeTorrentFiles(hash);

                    //delete db record
                    deleteTorrentRecord(hash);
                    break;
                case TORRENT_FINISHED:
                    TorrentFinishedAlert tfa = (TorrentFinishedAlert) alert;
                    TorrentHandle handle = tfa.handle();
                    // The record keeps file priorities as the string TorrentUtils builds. A finish
                    // with no stored priorities, or with priorities that differ from the stored
                    // ones, shows the completion notification; for example, if the stored string
                    // had one file skipped and now all are wanted, the strings differ and it
                    // shows.
                    Account finishedRecord = TorrentDbHelper.getInstance(getApplicationContext()).findBySha(handle.infoHash().toHex());
                    if (finishedRecord.getFilePriorities() == null || finishedRecord.getFilePriorities().isEmpty()){
                        finishedRecord.setFilePriorities(TorrentUtils.getFilePriorities(handle));
                        TorrentDbHelper.getInstance(getApplicationContext()).saveRecord(finishedRecord);
                        showCompletedNotification(tfa.torrentName());
                    }
                    else {
                        String savedPriorities = finishedRecord.getFilePriorities();
                        String currentPriorities = TorrentUtils.getFilePriorities(handle);
                        if (!savedPriorities.equals(currentPriorities)) {
                            showCompletedNotification(tfa.torrentName());
                        }
                        else {
                            finishedRecord.setFilePriorities(currentPriorities);
                        }
                    }
                    System.out.print("Torrent finished");
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // With the move-after preference on, finished data goes to the configured
                    // folder unless it is already there.
                    boolean isMoveAfter = prefs.getBoolean(getString(R.string.key_is_move_after), false);
                    if (isMoveAfter) {
                        AppSettings defaultShared = new AppSettings(getApplicationContext());
                        String mov = defaultShared.getAfterPath();
                        if (!mov.equals(tfa.handle().savePath())) {
                            // moveTorrentStorage checks free space first and shows a toast instead
                            // of moving when the target lacks room.
                            moveTorrentStorage(mov, tfa.handle());
                        }
                    }
                    break;
                case TORRENT_PAUSED:
                    TorrentPausedAlert tp = (TorrentPausedAlert) alert;
                    // This save produces a SAVE_RESUME_DATA alert, which during shutdown
                    // decrements shutdownCount.
                    tp.handle().saveResumeData();
                    Account acc = getTorrentRecord(tp.handle().infoHash().toHex());
                    if (acc != null) {
                        // Stored state 2 marks a pause that happened while closing, 1 a pause
                        // while running; TORRENT_RESUMED stores 3.
                        if (TorrentDownloadService.this.sessionState == SessionState.SESSION_CLOSING) {
                            acc.setState(2);
                        } else {
                            acc.setState(1);
                        }

                        persistRecord(acc);
                    }

                    break;
                case TORRENT_RESUMED:
                    TorrentResumedAlert tr = (TorrentResumedAlert) alert;
                    Account resumedRecord = getTorrentRecord(tr.handle().infoHash().toHex());
                    if (resumedRecord != null) {
                        resumedRecord.setState(3);
                        persistRecord(resumedRecord);
                    }
                    TorrentDbHelper.getInstance(getApplicationContext()).getAllRecords();
                    break;
                case SAVE_RESUME_DATA:
                    Log.i("data_r_at", "" + System.currentTimeMillis());
                    SaveResumeDataAlert srda = (SaveResumeDataAlert) alert;
                    String infoHash = srda.handle().infoHash().toString();
                    // extra_data is read from the old .resume file before it is deleted, then set
                    // into the new bencoded data, so its values survive every save.
                    extraData = loadExtraData(infoHash);
                    File resumeFile = resumeFile(infoHash);
                    // The old file goes before the write; if writing then fails, the torrent has
                    // no .resume file and restoreTorrents re-adds it from the .torrent file alone.
                    resumeFile.delete();
                    entry data = add_torrent_params.write_resume_data(srda.swig().getParams());
                    data.dict().set("extra_data", Entry.fromMap(extraData).swig());
                    try {
                        FileUtils.writeByteArrayToFile(resumeFile, Vectors.byte_vector2bytes(data.bencode()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // During shutdown a paused torrent's record gets state 2, the same value
                    // TORRENT_PAUSED stores while closing.
                    if (TorrentDownloadService.this.sessionState == SessionState.SESSION_CLOSING && isPaused(srda.handle().status())) {
                        Account pausedRecord = TorrentDbHelper.getInstance(getApplicationContext()).findBySha(infoHash);
                        pausedRecord.setState(2);
                        persistRecord(pausedRecord);
                    }
                    // Each save during shutdown counts down; when the count drops below 1 the
                    // service stops. For example, with three running torrents the third alert
                    // takes the count from 1 to 0 and triggers stopAndCleanup.
                    if (TorrentDownloadService.this.sessionState == SessionState.SESSION_CLOSING) {
                        TorrentDownloadService.this.shutdownCount--;
                        Log.i("shut_down_count_dec", "" + TorrentDownloadService.this.shutdownCount);
                        if (TorrentDownloadService.this.shutdownCount < 1) {
                            stopAndCleanup();
                        }
                    }
                    break;
                case METADATA_FAILED:
                    break;

            }
        }
    };
    /**
     * Created while the service is constructed on the main thread, so it uses the main Looper;
     * other threads send a message here and the toast is shown on the main thread.
     */
    private Handler failedFetchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Toast.makeText(getApplicationContext(), getString(R.string.failed_fetching_meta), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Same main-thread pattern, for a move whose target lacks free space.
     */
    private Handler moveFailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Toast.makeText(getApplicationContext(), getString(R.string.mov_fail_msg), Toast.LENGTH_LONG).show();
        }
    };
    private Handler pauseNotifier = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * Messaged by restoreTorrents, which runs on the session thread, when a stored .torrent file
     * cannot be decoded.
     */
    private Handler resumeFailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Toast.makeText(getApplicationContext(), getString(R.string.failed_resuming_torrent), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * On a connectivity change, forwards the action returned by TorrentUtils.getAutoStartAction,
     * if any, to InternetConnectivityReceiver.
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("yahoo", "its working");
            String action = TorrentUtils.getAutoStartAction(context);
            if (action != null)
                InternetConnectivityReceiver.dispatchAction(context, action);
        }
    };

    public void setServiceListener(ServiceListener listener) {
        this.serviceListener = listener;
    }

    /**
     * When the session already exists the listener runs at once and is not kept; otherwise
     * startSession calls it on the session thread after settings are applied. The lock orders this
     * with that call.
     */
    public void setSessionReadyListener(SessionReadyListener mSessionReadyListener) {
        synchronized (lock) {
            this.sessionReadyListener = mSessionReadyListener;
            if (this.session != null) {
                this.sessionReadyListener.onSessionReady();
                this.sessionReadyListener = null;
            }
        }
    }


    /**
     * A start with an action handles shut_down, resume and pause. Service.onStartCommand returns
     * START_STICKY for apps targeting API 5 or later, so a restart by the system arrives with a
     * null intent and takes the second branch, which builds the session or re-applies the
     * auto-start action to an existing one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("shut_down")) {
                // An initialized session shuts down gracefully, waiting for resume data; before
                // that, nothing is saved and the service stops at once.
                if (this.sessionState == SessionState.SESSION_INITIALIZED) {
                    Log.i("app_is", "initizl");
                    stopStatusUpdates();
                    requestShutdown();
                } else {
                    Log.i("app_is", "not_init");
                    this.sessionState = SessionState.SESSION_CLOSING;
                    broadcastFinished();
                    stopStatusUpdates();
                    stopAndCleanup();
                }
            }
            if (intent.getAction().equals("action_resume_session")) {
                // With no session there is nothing to resume or pause, so the service stops
                // itself.
                if (session == null) {
                    stopSelf();
                } else {
                    if (session.isPaused())
                        session.resume();
                }
            }
            if (intent.getAction().equals("action_pause_session")) {
                if (session == null) {
                    stopSelf();
                } else {
                    if (!session.isPaused())
                        session.pause();
                }
            }
            return super.onStartCommand(intent, flags, startId);
        } else {
            // First start builds the session on its own thread; status updates begin right away
            // and show an empty string until the session exists.
            if (session == null) {
                startStatusUpdates();
                startSession();
            } else {
                // Resumes only where the network mode allows it.
                resumeOrPauseSession();
                Log.i("prob", "prob");
                this.sessionState = SessionState.SESSION_CREATED;
                startStatusUpdates();
            }
            Log.i("shut_down_count", "null_intent");
            return super.onStartCommand(intent, flags, startId);
        }

    }


    public int getActiveCount() {
        return activeHashes.size();
    }

    /**
     * Re-adds every torrent in the database. Runs on the session thread after the alert listener
     * is registered, so each ADD_TORRENT alert can clear its hash from pendingHashes.
     */
    private void restoreTorrents() {
        pendingHashes.clear();
        ArrayList<Account> items = TorrentDbHelper.getInstance(getApplicationContext()).getAllRecords();
        for (Account record : items) {
            try {
                // Checked per record, so a shutdown requested during restore stops adding further
                // torrents.
                if (this.sessionState != SessionState.SESSION_CLOSING) {
                    File resumeFile = resumeFile(record.getHash());
                    File torrent = torrentFile(record.getHash());
                    if (torrent.exists()) {
                        TorrentInfo ti = readTorrentInfo(torrent);
                        // An unreadable .torrent file drops the torrent: a toast is shown and the
                        // record, resume file and torrent file are removed.
                        if (ti == null) {
                            resumeFailHandler.sendEmptyMessage(1);
                            TorrentDbHelper.getInstance(getApplicationContext()).deleteRecord(record.getHash());
                            if (resumeFile.exists())
                                resumeFile.delete();
                            torrent.delete();
                            continue;
                        }
                        TorrentData td = new TorrentData();
                        // With a resume path, addTorrentData lets the engine take save path and
                        // priorities from the .resume file instead of this TorrentData.
                        if (resumeFile.exists()) {
                            td.setResumePath(resumeFile.getAbsolutePath());
                        }
                        td.setInfo(ti);
                        td.setPriorities(null);
                        td.setSavePath(record.getSavePath());
                        // ready = true puts the hash into activeHashes right away.
                        addTorrentData(td, true);
                        pendingHashes.add(ti.infoHash().toHex().toLowerCase());
                    } else if (record.getMagnet() != null) {
                        TorrentData td = new TorrentData();
                        td.setSequential(false);
                        td.setSavePath(record.getSavePath());
                        td.setName(record.getName());
                        td.setMagnet(record.getMagnet());
                        // startMagnetFetch only posts the fetch to fetchThread; addTorrentData
                        // then registers the pending magnet on this thread.
                        startMagnetFetch(record.getMagnet());
                        addTorrentData(td, false);
                    }
                } else {
                    // the session is shutting down, stop restoring
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Checked after each record, so when no record was added from a .torrent file the
            // session is marked initialized without waiting for alerts.
            if (pendingHashes.size() == 0)
                TorrentDownloadService.this.sessionState = SessionState.SESSION_INITIALIZED;

        }
    }

    /**
     * Synchronized with startSession on the service instance. Sets SESSION_CREATED, replaces any
     * previous executor, and every second updates the notification and, while the app is visible,
     * broadcasts the rate text.
     */
    public synchronized void startStatusUpdates() {
        this.sessionState = SessionState.SESSION_CREATED;
        stopStatusUpdates();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate
                (new Runnable() {
                    @Override
                    public void run() {
                        if (TorrentDownloadService.this.sessionState != SessionState.SESSION_CLOSING) {
                            String status = updateNotification();
                            Intent intent = new Intent();
                            intent.setAction("com.example.devuser.torrentdownloadsample");
                            // Broadcast only while appVisible, set by the bound screen through
                            // setAppVisible; the key_added flag therefore waits until the app is
                            // visible.
                            if (TorrentDownloadService.this.appVisible) {
                                intent.putExtra("ke_sp_str", status);
                                if (addedNewTorrent) {
                                    intent.putExtra("key_added", true);
                                    addedNewTorrent = false;
                                }
                                LocalBroadcastManager.getInstance(TorrentDownloadService.this).sendBroadcast(intent);
                            }
                        }
                    }
                }, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * shutdown lets a running update finish but starts no further runs.
     */
    private void stopStatusUpdates() {
        if (scheduler != null)
            scheduler.shutdown();
    }

    /**
     * Returns null for an empty or unreadable file or for bytes that do not decode;
     * restoreTorrents treats null as a broken torrent.
     */
    private TorrentInfo readTorrentInfo(File torrent) {
        TorrentInfo ti = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(torrent);
            byte[] bytes = readAllBytes(fileInputStream);
            fileInputStream.close();
            if (bytes.length > 0)
                ti = TorrentInfo.bdecode(bytes);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return ti;
    }


    /**
     * Registers the connectivity receiver, starts sessionThread and posts the setup there, so the
     * engine is created and restored off the caller's thread.
     */
    public synchronized void startSession() {
        registerConnectivityReceiver();
        sessionThread = new HandlerThread("sessionThread");
        if (sessionThread.getState() == Thread.State.NEW)
            sessionThread.start();
        sessionHandler = new Handler(sessionThread.getLooper());
        sessionHandler.post(new Runnable() {
            @Override
            public void run() {
                TorrentDownloadService.this.sessionState = SessionState.SESSION_CREATED;
                TorrentDownloadService.this.session = new SessionManager();
                TorrentDownloadService.this.session.start();
                TorrentDownloadService.this.session.startDht();
                // The auto-start action is applied right after start, so a pause action is already
                // in force when restored torrents are added.
                TorrentDownloadService.this.resumeOrPauseSession();
                TorrentDownloadService.this.fetchThread = new HandlerThread("fetchThread");
                TorrentDownloadService.this.fetchThread.start();
                TorrentDownloadService.this.fetchHandler = new Handler(fetchThread.getLooper());
                // Settings and proxy are applied before torrents are restored, so restored
                // torrents start under the configured limits, ports and filter.
                TorrentDownloadService.this.applySessionSettings();
                TorrentDownloadService.this.applyProxySettings();
                // Here the listener gets the session after settings and before restoring; it stays
                // set, unlike in setSessionReadyListener.
                synchronized (lock) {
                    if (sessionReadyListener != null) {
                        sessionReadyListener.onSessionReady();
                    }
                }
                // Added before restoreTorrents so that ADD_TORRENT alerts of restored torrents
                // reach the listener.
                TorrentDownloadService.this.session.addListener(TorrentDownloadService.this.alertListener);
                restoreTorrents();
            }
        });
    }

    /**
     * Checks room for totalWanted bytes at the target first. The database record gets the new path
     * before the engine moves the files, replacing same-named files there; the STORAGE_MOVED alert
     * then saves resume data.
     */
    public void moveTorrentStorage(String toMove, TorrentHandle vh) {
        try {
            if (!TorrentUtils.hasFreeSpace(toMove, vh.status().totalWanted())) {
                moveFailHandler.sendEmptyMessage(1);
            } else {
                Account acc = TorrentDbHelper.getInstance(getApplicationContext()).findBySha(vh.infoHash().toHex());
                acc.setSavePath(toMove);
                TorrentDbHelper.getInstance(getApplicationContext()).saveRecord(acc);
                vh.moveStorage(toMove, MoveFlags.ALWAYS_REPLACE_FILES);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Proxy type preference: -1, the default, leaves proxy settings untouched. 1 is SOCKS4, 2 is
     * SOCKS5, 3 is HTTP, and any other value is none. For SOCKS5 and HTTP, the password variant is
     * chosen when the login preference is non-empty.
     */
    public void applyProxySettings() {
        // Starts from the session's current settings, so unrelated values are applied unchanged.
        SettingsPack sp = this.session.settings();
        if (sp == null)
            sp = new SettingsPack();
        SharedPreferences defaultShared = PreferenceManager.getDefaultSharedPreferences(TorrentDownloadService.this);
        int type = Integer.parseInt(defaultShared.getString(TorrentDownloadService.this.getString(R.string.key_proxy_type), "-1"));
        if (type != -1) {
            settings_pack.proxy_type_t proxy = settings_pack.proxy_type_t.none;
            switch (type) {
                case 3:
                    proxy = TextUtils.isEmpty(defaultShared.getString(TorrentDownloadService.this.getString(R.string.key_proxy_login), "")) ? settings_pack.proxy_type_t.http : settings_pack.proxy_type_t.http_pw;
                    break;
                case 2:
                    proxy = defaultShared.getString(TorrentDownloadService.this.getString(R.string.key_proxy_login), "").isEmpty() ? settings_pack.proxy_type_t.socks5 : settings_pack.proxy_type_t.socks5_pw;
                    break;
                case 1:
                    proxy = settings_pack.proxy_type_t.socks4;
                    break;
            }
            sp.setInteger(settings_pack.int_types.proxy_type.swigValue(), proxy.swigValue());
            try {
                // A port that does not parse is skipped, leaving the proxy port as it was.
                int port = Integer.parseInt(defaultShared.getString(this.getResources().getString(R.string.key_proxy_port), "0"));
                sp.setInteger(settings_pack.int_types.proxy_port.swigValue(), port);
            } catch (Exception e) {
                e.printStackTrace();
            }
            sp.setString(settings_pack.string_types.proxy_hostname.swigValue(), defaultShared.getString(TorrentDownloadService.this.getString(R.string.key_proxy_address), ""));
            sp.setString(settings_pack.string_types.proxy_username.swigValue(), defaultShared.getString(TorrentDownloadService.this.getString(R.string.key_proxy_login), ""));
            sp.setString(settings_pack.string_types.proxy_password.swigValue(), defaultShared.getString(TorrentDownloadService.this.getString(R.string.key_proxy_password), ""));
            sp.setBoolean(settings_pack.bool_types.proxy_peer_connections.swigValue(), defaultShared.getBoolean(TorrentDownloadService.this.getString(R.string.key_proxy_peer_conn), false));
            // Type 0 turns force_proxy off; every other stored type, including values outside 0 to
            // 3 that map to none, turns it on.
            if (type == 0) {  //NONE type
                sp.setBoolean(settings_pack.bool_types.force_proxy.swigValue(), false);
            } else {
                sp.setBoolean(settings_pack.bool_types.force_proxy.swigValue(), true);
            }
            TorrentDownloadService.this.session.applySettings(sp);
        }
    }


    /**
     * Deletes the .resume and .torrent files of a hash only while it is still in activeHashes, and
     * drops it from that list.
     */
    private void removeTorrentFiles(String hash) {
        Log.d("Delete files", "removeTorrent: internal files");
        if (activeHashes.contains(hash)) {
            Log.d("Delete files", "removeTorrent: internal files2");
            activeHashes.remove(hash);

            File resumeFile = resumeFile(hash);
            File torrentFile = torrentFile(hash);

            try {
                if (resumeFile.exists())
                    resumeFile.delete();
                if (torrentFile.exists())
                    torrentFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds a torrent to the engine or registers a magnet. With metadata, it is downloaded from
     * resume data when a resume path is set, otherwise with the given priorities or with default
     * ones. A magnet is only recorded: its hash goes into activeHashes and pendingMagnets and a
     * record is created if none exists; the engine sees it once MagnetFetcher returns metadata.
     */
    public void addTorrentData(TorrentData dt, boolean ready) {
        Log.i("ready_to_add", "ready_to_add");
        //has torrent info
        if (dt.getMagnet() == null) {
            // Sequential mode is applied later, in the ADD_TORRENT alert, and only for torrents
            // added for the first time.
            if (dt.isSequential())
                sequentialHashes.add(dt.getInfo().infoHash().toHex());

            if (dt.getResumePath() == null) {
                if (dt.getPriorities() == null) {
                    session.download(dt.getInfo(), new File(dt.getSavePath()), null, createDefaultPriorities(dt.getInfo()), null);
                    Log.i("ready_to_add1", "ready_to_add1");
                } else {
                    // Priorities arrive as swig integers, one per file; for example {1, 0} becomes
                    // the Priority values for swig 1 and swig 0.
                    Priority[] array = new Priority[dt.getPriorities().length];
                    for (int i = 0; i < dt.getPriorities().length; i++) {
                        array[i] = Priority.fromSwig(dt.getPriorities()[i]);
                    }
                    session.download(dt.getInfo(), new File(dt.getSavePath()), null, array, null);
                    Log.i("ready_to_add2", "ready_to_add2");
                }

            } else {
                // With resume data the save path and priorities come from the .resume file, so
                // both are passed as null.
                session.download(dt.getInfo(), null, new File(dt.getResumePath()), null, null);
                Log.i("ready_to_add3", "ready_to_add3");
            }
            // Refreshes the notification at once instead of waiting for the next tick; this also
            // creates the foreground notification if none exists yet.
            updateNotification();
            if (ready)
                addActiveTorrent(dt.getInfo().infoHash().toHex());
        }
        //magnet
        else {
            // The hash is taken from the magnet link itself, so the magnet can be listed before
            // its metadata is known.
            String hash = TorrentUtils.getInfoHash(dt.getMagnet());
            this.addActiveTorrent(hash);
            this.pendingMagnets.put(hash, new FileItem(dt.getName(), dt.getSavePath(), dt.isSequential(), dt.getMagnet()));

            //Record insertion
            if (TorrentDbHelper.getInstance(getApplicationContext()).findBySha(hash) == null) {
                Account record = new Account();
                record.setName(dt.getName());
                record.setSavePath(dt.getSavePath());
                record.setMagnet(dt.getMagnet());
                record.setHash(hash);
                persistRecord(record);
            }

            if (dt.isSequential())
                sequentialHashes.add(hash);
        }
    }

    private void addActiveTorrent(String hash) {
        if (!activeHashes.contains(hash))
            activeHashes.add(hash);

    }

    /**
     * Every client gets the same LocalBinder, which returns this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all had
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    public void setActiveTorrent(String hash) {
        activeHash = hash;
    }

    public void setAppVisible(boolean visible) {
        this.appVisible = visible;
    }

    public void setTorrentListener(TorrentListener listener) {
        this.torrentListener = listener;
    }


    /**
     * Builds the ongoing notification on first call and puts the service in the foreground with id
     * 101; later calls only replace the title with current rates. Returns that title, or an empty
     * string before the session exists.
     */
    public String updateNotification() {
        if (this.session == null)
            return "";
        final String text = getString(R.string.notification_status);
        // The title holds the session-wide download and upload rates, each formatted by
        // TorrentUtils and followed by /s.
        final String title = getString(R.string.txt_down) + " " + TorrentUtils.formatSize(this, session.stats().downloadRate()) + "/s" + " | " + getString(R.string.txt_up) + " " + TorrentUtils.formatSize(this, session.stats().uploadRate()) + "/s";
        if (notificationBuilder == null) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // Channels exist from Android O; the channel is created once, when the builder is
            // first made, with low importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationBuilder = new NotificationCompat.Builder(this, notificationChannelId);
            notificationBuilder.setContentText(text);
            notificationBuilder.setSmallIcon(R.drawable.ic_notification);
            Intent notificationIntent = new Intent(this, HomeActivity.class);
            notificationIntent.setAction("com.example.devuser.action.main");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            notificationBuilder.setContentIntent(pendingIntent);

            Intent shutdownIntent = new Intent(this, TorrentDownloadService.class);
            shutdownIntent.setAction("shut_down");
            // The power action sends shut_down to this service, handled in onStartCommand.
            PendingIntent shutdownPendingIntent = PendingIntent.getService(this, 0, shutdownIntent, 0);
            notificationBuilder
                    .addAction(R.drawable.ic_notif_power_off, getString(R.string.txt_shutdown), shutdownPendingIntent)
                    .setOngoing(true);
            notificationBuilder.setContentTitle(title);
            // The first build goes through startForeground so the service runs in the foreground;
            // notify then updates the same id 101.
            startForeground(101, notificationBuilder.build());
        }
        notificationBuilder.setContentTitle(title);
        notificationManager.notify(101, notificationBuilder.build());
        return title;
    }


    /**
     * Reads to end of stream in 1 KiB chunks, and closes the stream, also when a read fails.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int readLen;
        try {
            while ((readLen = inputStream.read(buf)) != -1)
                outputStream.write(buf, 0, readLen);
        } finally {
            inputStream.close();
        }
        return outputStream.toByteArray();
    }


    /**
     * Builds the detail summary of one torrent, reading a fresh status for each field. A torrent
     * still downloading metadata takes its name from pendingMagnets and reports size 0.
     */
    public TorrentSummary getTorrentSummary(TorrentHandle vh) {
        TorrentSummary summary = new TorrentSummary();
        if (vh.status().state().name().equals("DOWNLOADING_METADATA")) {
            String name = pendingMagnets.get(vh.infoHash().toHex()).getName();
            summary.setName(name);
            summary.setTotalSize(0L);
        } else {
            summary.setTotalSize(vh.status().totalWanted());
            summary.setName(vh.name());
        }
        // Progress is the engine's fraction times 100, truncated to an int; 0.457 becomes 45.
        int progress = (int) (vh.status().progress() * 100);

        String status = vh.status().state().name().replace("_", " ");

        summary.setProgress(progress);

        // A downloading torrent that is paused shows zero rates instead of the last measured ones.
        if (status.equalsIgnoreCase("downloading") && isPaused(vh.status())) {
            summary.setDownloadSpeed("0 /s");
            summary.setUploadSpeed("0 /s");
        } else {
            summary.setDownloadSpeed(TorrentUtils.formatSize(getApplicationContext(), vh.status().downloadRate()) + "/s");
            summary.setUploadSpeed(TorrentUtils.formatSize(getApplicationContext(), vh.status().uploadRate()) + "/s");
        }
        // The share ratio set next is all-time upload over all-time download with four decimals in
        // the default locale, for example 3000 over 1000 gives 3.0000; with no download it is 0.
        summary.setUploaded(vh.status().allTimeDownload());
        //share ratio
        if (vh.status().allTimeDownload() != 0)
            summary.setShareRatio(String.format("%.4f", (double) vh.status().allTimeUpload() / vh.status().allTimeDownload()));
        else
            summary.setShareRatio("0");
        // Pieces text is done pieces over total pieces in brackets, then the formatted size of the
        // first piece, for example (120/400) followed by that size.
        summary.setPieces("(" + vh.status().numPieces() + "/" + vh.getPiecePriorities().length + ")" + TorrentUtils.formatSize(getApplicationContext(), vh.torrentFile().pieceSize(0)));
        summary.setEta(TorrentUtils.formatEta(getEtaSeconds(vh)));
        summary.setSeeds(vh.status().numSeeds() + "(" + vh.status().listSeeds() + ")");
        summary.setDownloaded(vh.status().allTimeDownload());
        summary.setUploaded(vh.status().allTimeUpload());

        // Leechers are peers minus seeds, for connected and for known swarm counts, each clamped
        // at zero; 3 connected peers with 4 connected seeds gives 0.
        int leech_peers = vh.status().listPeers() - vh.status().listSeeds();
        int connected_leech = vh.status().numPeers() - vh.status().numSeeds();
        if (connected_leech < 0)
            connected_leech = 0;
        if (leech_peers < 0)
            leech_peers = 0;
        summary.setLeechers(connected_leech + "(" + leech_peers + ")");
        //seeding time
        long activeTime = vh.status().activeDuration();
        // Both durations are divided by 1000 before formatting, so 90000 becomes 90.
        long seedingTime = vh.status().seedingDuration();
        if (activeTime != 0)
            activeTime = activeTime / 1000;
        if (seedingTime != 0)
            seedingTime = seedingTime / 1000;
        summary.setActiveTime(TorrentUtils.formatDuration((int) activeTime));
        summary.setSeedingTime(TorrentUtils.formatDuration((int) seedingTime));
        return summary;
    }

    /**
     * Remaining bytes are total size minus bytes done, divided by the payload download rate:
     * 1,000,000 total and 400,000 done at 50,000 per second gives 12. Returns 0 without metadata
     * or when nothing remains, and -1 when bytes remain but the rate is 0.
     */
    private long getEtaSeconds(TorrentHandle th) {
        long eta = 0;
        TorrentInfo ti = th.torrentFile();
        if (ti != null) {
            TorrentStatus ts = th.status();
            long total = ti.totalSize();
            long downloaded = ts.totalDone();
            long wanted = total - downloaded;
            long dlRate = ts.downloadPayloadRate();
            if (wanted > 0) {
                eta = dlRate > 0 ? wanted / dlRate : -1;
            }
        }
        return eta;
    }

    /**
     * Same name and size rules as getTorrentSummary, plus status text with underscores turned into
     * spaces, or PAUSED when the paused flag is set.
     */
    public TorrentDetails getTorrentDetails(TorrentHandle vh) {
        TorrentDetails details = new TorrentDetails();
        if (vh.status().state().name().equals("DOWNLOADING_METADATA")) {
            String name = pendingMagnets.get(vh.infoHash().toHex()).getName();
            details.setName(name);
            details.setTotalSize(0L);
        } else {
            details.setTotalSize(vh.status().totalWanted());
            details.setName(vh.name());
        }
        int progress = (int) (vh.status().progress() * 100);

        String status = vh.status().state().name().replace("_", " ");

        details.setProgress(progress);

        if (isPaused(vh.status())) {
            status = "PAUSED";
            details.setDownloadSpeed("0 B/s");
            details.setUploadSpeed("0 B/s");
        } else {
            details.setDownloadSpeed(TorrentUtils.formatSize(getApplicationContext(), vh.status().downloadRate()) + "/s");
            details.setUploadSpeed(TorrentUtils.formatSize(getApplicationContext(), vh.status().uploadRate()) + "/s");
        }
        details.setStatus(status);
        details.setPeers(vh.status().numPeers() + "/" + vh.status().listPeers());
        details.setUploaded(vh.status().allTimeUpload());
        //share ratio
        if (vh.status().allTimeDownload() != 0)
            details.setShareRatio(String.format("%.4f", (double) vh.status().allTimeUpload() / vh.status().allTimeDownload()));
        else
            details.setShareRatio("0");
        details.setSavePath(vh.savePath());
        details.setInfoHash(vh.infoHash().toHex());
        // Sequential mode is read from the status flags, not from sequentialHashes.
        details.setSequential(isSequential(vh.status()));
        details.setAddedTime(vh.status().addedTime());
        details.setCreator(vh.torrentFile().creator());
        details.setComment(vh.torrentFile().comment());
        details.setInfoHash(vh.infoHash().toHex());
        details.setFileCount(vh.torrentFile().numFiles());
        return details;
    }

    /**
     * Fills an existing summary for one hash with the same fields getAllTorrentStates sets per
     * item. When no handle is found the summary is returned unchanged.
     */
    public TorrentBase fillTorrentState(String hash, TorrentBase summary) {
        TorrentHandle vh = findHandle(hash);
        if (vh == null)
            Log.i("so_that_the_issue", "so_t");
        else {
            // The infinity sign is the ETA unless the status contains DOWNLOADING.
            summary.setEta(DecimalFormatSymbols.getInstance().getInfinity());
            summary.setHash(hash);
            //torrent not started
            if (vh == null) {
                if (pendingMagnets.containsKey(hash)) {
                    summary.setName(pendingMagnets.get(hash).getName());
                    summary.setDownloadSpeed(TorrentUtils.formatSize(getApplicationContext(), 0) + "/s");
                    summary.setUploadSpeed(TorrentUtils.formatSize(getApplicationContext(), 0) + "/s");
                    summary.setProgress(0);
                    summary.setStatus("DOWNLOADING_METADATA");
                    summary.setPeers("0/0");
                    summary.setUploaded(0L);
                    summary.setShareRatio("0");
                }
            } else {
                // Names during metadata download come from pendingMagnets under the same hash.
                if (vh.status().state().name().equals("DOWNLOADING_METADATA")) {
                    String name = pendingMagnets.get(hash).getName();
                    summary.setName(name);
                    summary.setTotalSize(0L);
                } else {
                    summary.setName(vh.name());
                    summary.setTotalSize(vh.status().totalWanted());
                }
                int progress = (int) (vh.status().progress() * 100);

                String status = vh.status().state().name().replace("_", " ");
                summary.setPaused(isPaused(vh.status()));
                summary.setProgress(progress);
                if (isPaused(vh.status())) {
                    status = "PAUSED";
                    summary.setDownloadSpeed("0 B/s");
                    summary.setUploadSpeed("0 B/s");
                } else {
                    summary.setDownloadSpeed(TorrentUtils.formatSize(getApplicationContext(), vh.status().downloadRate()) + "/s");
                    summary.setUploadSpeed(TorrentUtils.formatSize(getApplicationContext(), vh.status().uploadRate()) + "/s");
                }
                // uploadRate and downloadRate carry the raw rates next to the formatted
                // strings.
                summary.uploadRate = vh.status().uploadRate();
                summary.downloadRate = vh.status().downloadRate();
                summary.setStatus(status);
                summary.setPeers(vh.status().numPeers() + "/" + vh.status().listPeers());
                summary.setUploaded(vh.status().allTimeUpload());
                //share ratio
                if (vh.status().allTimeDownload() != 0)
                    summary.setShareRatio(String.format("%.4f", (double) vh.status().allTimeUpload() / vh.status().allTimeDownload()));
                else
                    summary.setShareRatio("0");
                // Both DOWNLOADING and DOWNLOADING METADATA contain the word, so both get a short
                // ETA.
                if (status.contains("DOWNLOADING"))
                    summary.setEta(TorrentUtils.formatEtaShort(getEtaSeconds(vh)));
            }
        }
        return summary;
    }

    /**
     * Builds one item per hash in activeHashes. A hash without a handle is listed only while it is
     * a pending magnet, as a zero-rate DOWNLOADING_METADATA entry; other hashes without a handle
     * are left out. Any exception makes the whole result null, so callers must handle null as well
     * as an empty list.
     */
    public ArrayList<TorrentBase> getAllTorrentStates() {
        ArrayList<TorrentBase> summaries = null;
        try {
            summaries = new ArrayList<>();
            for (String hash : activeHashes) {
                TorrentBase summary = new TorrentBase();
                summary.setEta(DecimalFormatSymbols.getInstance().getInfinity());
                TorrentHandle vh = findHandle(hash);
                summary.setHash(hash);
                //torrent not started
                if (vh == null) {
                    if (pendingMagnets.containsKey(hash)) {
                        summary.setName(pendingMagnets.get(hash).getName());
                        summary.setDownloadSpeed(TorrentUtils.formatSize(getApplicationContext(), 0) + "/s");
                        summary.setUploadSpeed(TorrentUtils.formatSize(getApplicationContext(), 0) + "/s");
                        summary.setProgress(0);
                        summary.setStatus("DOWNLOADING_METADATA");
                        summary.setPeers("0/0");
                        summary.setUploaded(0L);
                        summary.setShareRatio("0");
                        summaries.add(summary);
                    }
                } else {
                    if (vh.status().state().name().equals("DOWNLOADING_METADATA")) {
                        String name = pendingMagnets.get(hash).getName();
                        summary.setName(name);
                        summary.setTotalSize(0L);
                    } else {
                        summary.setName(vh.name());
                        summary.setTotalSize(vh.status().totalWanted());
                    }
                    int progress = (int) (vh.status().progress() * 100);

                    String status = vh.status().state().name().replace("_", " ");
                    summary.setPaused(isPaused(vh.status()));
                    summary.setProgress(progress);
                    if (isPaused(vh.status())) {
                        status = "PAUSED";
                        summary.setDownloadSpeed("0 B/s");
                        summary.setUploadSpeed("0 B/s");
                    } else {
                        summary.setDownloadSpeed(TorrentUtils.formatSize(getApplicationContext(), vh.status().downloadRate()) + "/s");
                        summary.setUploadSpeed(TorrentUtils.formatSize(getApplicationContext(), vh.status().uploadRate()) + "/s");
                    }
                    summary.uploadRate = vh.status().uploadRate();
                    summary.downloadRate = vh.status().downloadRate();
                    summary.setStatus(status);
                    summary.setPeers(vh.status().numPeers() + "/" + vh.status().listPeers());
                    summary.setUploaded(vh.status().allTimeUpload());
                    //share ratio
                    if (vh.status().allTimeDownload() != 0)
                        summary.setShareRatio(String.format("%.4f", (double) vh.status().allTimeUpload() / vh.status().allTimeDownload()));
                    else
                        summary.setShareRatio("0");
                    if (status.contains("DOWNLOADING"))
                        summary.setEta(TorrentUtils.formatEtaShort(getEtaSeconds(vh)));
                    Log.i("aaaff", "" + getEtaSeconds(vh));
                    summaries.add(summary);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            summaries = null;
        }
        return summaries;
    }


    /**
     * Resume and torrent files sit side by side in the app's external files directory, named by
     * hex hash, as <hash>.resume and <hash>.torrent.
     */
    File resumeFile(String hash) {
        return new File(getStorageDir(), hash + ".resume");
    }

    File torrentFile(String hash) {
        return new File(getStorageDir(), hash + ".torrent");
    }

    private String getStorageDir() {
        File directory = getExternalFilesDir(null);
        return directory.getPath();
    }

    /**
     * Toggles by the paused flag; the resulting TORRENT_PAUSED or TORRENT_RESUMED alert updates
     * the stored state.
     */
    public void toggleTorrentPause(String hash) {
        TorrentHandle th = findHandle(hash);
        if (th != null) {
            if (isPaused(th.status())) {
                th.resume();
            } else {
                th.pause();
            }
        }
    }

    /**
     * Reads the current .resume file and returns the string entries of its extra_data dictionary;
     * a missing file, a missing key or any error gives an empty or partial map.
     */
    private Map<String, String> loadExtraData(String infoHash) {
        Map<String, String> result = new HashMap<>();
        try {
            File resumeFile = resumeFile(infoHash);
            if (resumeFile.exists()) {
                entry data = entry.bdecode(Vectors.bytes2byte_vector(FileUtils.readFileToByteArray(resumeFile)));
                string_entry_map dict = data.dict();
                if (dict.has_key("extra_data")) {
                    string_entry_map extra = dict.get("extra_data").dict();
                    copyStringEntries(extra, result);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies only string-valued entries; integers, lists and dictionaries under extra_data are
     * skipped.
     */
    private void copyStringEntries(string_entry_map source, Map<String, String> dest) {
        string_vector keys = source.keys();
        int size = (int) keys.size();
        for (int i = 0; i < size; i++) {
            String key = keys.get(i);
            entry e = source.get(key);
            if (e.type() == entry.data_type.string_t) {
                dest.put(key, e.string());
            }
        }
    }

    private void persistRecord(Account record) {
        TorrentDbHelper.getInstance(getApplicationContext()).saveRecord(record);
    }

    private void deleteTorrentRecord(String hash) {
        TorrentDbHelper.getInstance(getApplicationContext()).deleteRecord(hash);
    }

    private Account getTorrentRecord(String hash) {
        return TorrentDbHelper.getInstance(getApplicationContext()).findBySha(hash);

    }

    /**
     * Writes the bencoded metadata to <hash>.torrent and returns that file, or null when anything
     * fails.
     */
    private File saveTorrentFile(TorrentInfo ti) {
        File torrent = null;
        try {
            torrent = torrentFile(ti.infoHash().toHex());
            FileUtils.writeByteArrayToFile(torrent, ti.toEntry().bencode());
        } catch (Throwable e) {
            torrent = null;
            e.printStackTrace();
        }
        return torrent;
    }

    /**
     * One entry per file, each with swig priority value 1.
     */
    private Priority[] createDefaultPriorities(TorrentInfo ti) {
        Priority[] priorities = new Priority[ti.files().numFiles()];
        for (int i = 0; i < ti.files().numFiles(); i++) {
            priorities[i] = Priority.fromSwig(1);
        }
        return priorities;
    }

    /**
     * Starts a graceful shutdown: marks SESSION_CLOSING, counts running torrents and pauses the
     * whole session. Each running torrent then pauses, saves resume data and decrements
     * shutdownCount in the alert listener; with none running, it stops at once.
     */
    public void requestShutdown() {
        this.shutdownCount = 0;
        // broadcastFinished runs before the state changes, and reaches the app only while it is
        // visible.
        broadcastFinished();
        this.sessionState = SessionState.SESSION_CLOSING;
        for (String hash : activeHashes) {
            TorrentHandle handle = findHandle(hash);
            if (handle != null) {
                if (!isPaused(handle.status())) {
                    // Only torrents not yet paused are counted, since those are the ones whose
                    // pause and save alerts will count down.
                    shutdownCount++;
                }
            }
        }
        Log.i("shut_down_count", "" + shutdownCount);
        if (session != null)
            session.pause();
        if (shutdownCount == 0) {
            stopAndCleanup();
        }

    }


    /**
     * Tears down in order: leaves the foreground, detaches the alert listener so no more alerts
     * run, clears and quits both handler threads, releases the database, then stops the engine and
     * the service. Each group sits in its own try, so a failure in one still lets the rest run.
     */
    public void stopAndCleanup() {
        try {
            stopForeground(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (this.session != null) {
                this.session.removeListener(alertListener);
            }
            if (sessionHandler != null) {
                sessionHandler.removeCallbacksAndMessages(null);
            }

            if (fetchHandler != null) {
                fetchHandler.removeCallbacksAndMessages(null);
            }

            if (sessionThread != null) {
                sessionThread.quit();
            }

            if (fetchThread != null) {
                fetchThread.quit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            TorrentDbHelper.getInstance(getApplicationContext()).release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // session.stop runs on a separate thread; stopSelf is called without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (session != null)
                        session.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        this.stopSelf();
    }


    /**
     * Returns 2 for a uTP socket, 0 for a standard BitTorrent connection and 1 for any other
     * connection type; the uTP flag is checked first.
     */
    private int getPeerType(peer_info pi) {
        if (pi.getFlags().and_(peer_info.utp_socket).nonZero()) {
            return 2;
        } else if (pi.getConnection_type() == peer_info.connection_type_t.standard_bittorrent.swigValue()) {
            return 0;
        } else {
            return 1;
        }
    }


    /**
     * One PeerStats per connected peer. The address is IP and port joined by " : ", progress is
     * the peer's fraction times 100 (0.375 gives 37), and a client name that fails to decode as
     * UTF-8 becomes an empty string. Relevance is always 0.0.
     */
    public ArrayList<PeerStats> getPeerList(TorrentHandle mTorrentHandle) {
        ArrayList<PeerStats> peers = new ArrayList<PeerStats>();

        for (PeerInfo i : mTorrentHandle.peerInfo()) {
            peer_info pi = i.swig();
            Log.d("Progress", pi.getProgress() + "");
            float progress = pi.getProgress() * 100;
            PeerStats peer = new PeerStats();
            peer.setAddress(pi.getIp().address().to_string(new error_code()) + " : " + pi.getIp().port());
            try {
                peer.setClient(new String(i.client(), "UTF-8"));
            } catch (Exception e) {
                peer.setClient("");
                e.printStackTrace();
            }
            peer.setUpSpeed(pi.getUp_speed());
            peer.setDownSpeed(pi.getDown_speed());
            peer.setPayloadUpSpeed(pi.getPayload_up_speed());
            peer.setPayloadDownSpeed(pi.getPayload_down_speed());
            peer.setProgress((int) progress);
            peer.setRelevance("0.0");
            peer.setConnectionType(getPeerType(pi));
            peers.add(peer);
        }
        return peers;
    }


    /**
     * One boolean per piece, true when the piece is downloaded; an unknown hash gives an empty
     * array.
     */
    public boolean[] getPieceBitfield(String hash) {
        TorrentHandle th = findHandle(hash);
        boolean[] pieces = new boolean[0];
        if (th == null) {
            pieces = new boolean[0];
        } else {
            // QUERY_PIECES asks the engine to include the piece bitfield in this status.
            PieceIndexBitfield ba = th.status(TorrentHandle.QUERY_PIECES).pieces();
            pieces = new boolean[ba.size()];
            for (int i = 0; i < pieces.length; i++) {
                pieces[i] = ba.getBit(i);
            }
        }
        return pieces;
    }

    /**
     * Builds engine settings from preferences on the session thread. Cache size is 256 and the
     * send buffer watermark is half the current one, so 500 becomes 250. Stored rate limits are
     * multiplied by 1024, so 100 becomes 102400 and 0 stays 0. Listen port and IP filter are
     * applied after the pack.
     */
    private void applySessionSettings() {
        SharedPreferences defaultShared = PreferenceManager.getDefaultSharedPreferences(TorrentDownloadService.this);
        AppSettings appSettings = new AppSettings(TorrentDownloadService.this);
        SettingsPack sp = this.session.settings();
        if (sp == null)
            sp = new SettingsPack();
        int backup = sp.sendBufferWatermark();
        sp.cacheSize(256);
        sp.sendBufferWatermark(backup / 2);
        sp.tickInterval(1000);

        sp.connectionsLimit(appSettings.getIntOrDefault("key_no_conn", 500));
        sp.downloadRateLimit(appSettings.getIntOrDefault("key_down_max_speed", 0) * 1024);
        sp.uploadRateLimit(appSettings.getIntOrDefault("key_up_max_speed", 0) * 1024);
        sp.activeDownloads(appSettings.getIntOrDefault("key_act_downo", 5));
        sp.activeSeeds(appSettings.getIntOrDefault("key_act_upo", 5));
        sp.activeLimit(appSettings.getIntOrDefault("key_max_act_torrents", 10));
        // Both directions first get the stored policy, then setEncryptionPolicies replaces each
        // with disabled when its switch is off.
        int encryptionPolicy = getEncryptionPolicy(defaultShared);
        sp.setInteger(settings_pack.int_types.in_enc_policy.swigValue(), encryptionPolicy);
        sp.setInteger(settings_pack.int_types.out_enc_policy.swigValue(), encryptionPolicy);
        sp.enableDht(defaultShared.getBoolean(this.getResources().getString(R.string.key_enable_dht), true));
        sp.broadcastLSD(defaultShared.getBoolean(this.getResources().getString(R.string.key_enable_lsd), true));
        sp.setBoolean(settings_pack.bool_types.enable_incoming_utp.swigValue(), defaultShared.getBoolean(this.getResources().getString(R.string.key_enable_utp), true));
        sp.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), defaultShared.getBoolean(this.getResources().getString(R.string.key_enable_npnp), true));
        sp.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), defaultShared.getBoolean(this.getResources().getString(R.string.key_enable_pmp), true));
        setEncryptionPolicies(sp, defaultShared);
        session.applySettings(sp);
        // A random port is the default. The port is set after sp is applied, since sp still holds
        // the listen interfaces it was read with.
        if (defaultShared.getBoolean(this.getResources().getString(R.string.key_is_ran_port), true)) {
            useRandomPort();
        } else {
            // A custom port that does not parse stays -1, which setListenPort ignores, keeping the
            // current listen interfaces.
            String customPort = defaultShared.getString(this.getResources().getString(R.string.key_port_no), "6883");
            int port = -1;
            try {
                port = Integer.parseInt(customPort);
            } catch (Exception e) {
                e.printStackTrace();
            }
            setListenPort(port);
        }
        // The IP filter is set from IpFilterLoader's callback, only when the filter preference is
        // on and a path is stored.
        if (defaultShared.getBoolean(this.getString(R.string.key_ip_filter), false)) {
            String filter = appSettings.getIpFilePath();
            if (filter != null)
                this.applyIpFilter(filter);
        }
    }

    public void setListenPort(int port) {
        if (this.session != null && port != -1) {
            SettingsPack sp = session.settings();
            sp.setString(settings_pack.string_types.listen_interfaces.swigValue(), "0.0.0.0:" + port);
            this.session.applySettings(sp);
        }
    }

    /**
     * Passes -1, which setListenPort treats as no change, so the session keeps the listen
     * interfaces it already has.
     */
    public void useRandomPort() {
        this.setListenPort(-1);
    }

    /**
     * Lists three pseudo entries first, DHT, LSD and PEX, then each tracker. DHT and LSD get 1
     * when enabled in the session settings and 3 otherwise, also 3 with no session; PEX is always
     * 1. Trackers take their value from getTrackerStatus.
     */
    public ArrayList<Bookmark> getTrackerList(TorrentHandle mTorrentHandle) {
        ArrayList<Bookmark> trackers = new ArrayList<Bookmark>();

        mTorrentHandle.status().numComplete();

        int dht_state = 3;
        if (this.session != null) {
            if (this.session.settings().enableDht()) {
                dht_state = 1;
            } else {
                dht_state = 3;
            }
        } else {
            dht_state = 3;
        }
        int lsd_state = 3;
        if (this.session != null) {
            if (this.session.settings().broadcastLSD()) {
                lsd_state = 1;
            } else {
                lsd_state = 3;
            }
        } else {
            lsd_state = 3;
        }

        trackers.add(new Bookmark("DHT", dht_state));
        trackers.add(new Bookmark("LSD", lsd_state));
        trackers.add(new Bookmark("PEX", 1));
        for (AnnounceEntry ae : mTorrentHandle.trackers()) {
            trackers.add(new Bookmark(ae.url(), getTrackerStatus(ae)));
        }
        return trackers;
    }


    /**
     * 1 for a verified tracker, 3 for one not verified, and -1 for null.
     */
    private int getTrackerStatus(AnnounceEntry entry) {
        if (entry == null) {
            return -1;
        }
        return entry.swig().getVerified() ? 1 : 3;
    }

    /**
     * Fills progress for file i from piece-granularity progress: 262,144 bytes done of a
     * 1,048,576-byte file gives 25. A failed progress read leaves 0.
     */
    public void fillFileProgress(TorrentHandle mTorrentHandle, ExtendedTorrentConfig item, int i) {
        double percent = 0;
        long fileSize = mTorrentHandle.torrentFile().files().fileSize(i);
        long size = 0;
        try {
            long[] temp = mTorrentHandle.fileProgress(TorrentHandle.FileProgressFlags.PIECE_GRANULARITY);
            size = temp[i];
            percent = (double) size / (double) fileSize * 100d;
        } catch (Exception e) {
            e.printStackTrace();
        }

        item.setProgress((int) percent);
        item.setDownloaded(size);
    }

    /**
     * Lists each file with name, path, size, priority and progress. A zero-size file yields 0
     * divided by 0, which is NaN and casts to 0 as an int. An index error makes the method return
     * an empty list.
     */
    public ArrayList<ExtendedTorrentConfig> getFileList(TorrentHandle mTorrentHandle) {
        ArrayList<ExtendedTorrentConfig> entries = null;
        try {
            entries = new ArrayList<ExtendedTorrentConfig>();

            FileStorage files = mTorrentHandle.torrentFile().files();
            int count = files.numFiles();
            for (int i = 0; i < count; i++) {
                String name = files.fileName(i);
                long size = files.fileSize(i);
                ExtendedTorrentConfig item = new ExtendedTorrentConfig();
                item.setSize(size);
                item.setName(name);
                item.setPath(files.filePath(i));
                item.setSizeText(TorrentUtils.formatSize(getApplicationContext(), size));
                item.setPriority(mTorrentHandle.getFilePriority(i).swig());
                double percent = 0;
                long temp = 0;
                try {
                    long[] array = mTorrentHandle.fileProgress(TorrentHandle.FileProgressFlags.PIECE_GRANULARITY);
                    temp = array[i];
                } catch (Exception e) {
                    e.printStackTrace();
                }
                percent = (double) temp / (double) size * 100d;
                item.setProgress((int) percent);
                item.setDownloaded(temp);
                entries.add(item);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            entries = new ArrayList<ExtendedTorrentConfig>();
        }
        return entries;
    }

    /**
     * priority is the swig priority value.
     */
    public void setFilePriority(TorrentHandle mTorrentHandle, int fileIndex, int priority) {
        mTorrentHandle.setFilePriority(fileIndex, Priority.fromSwig(priority));
    }


    /**
     * Returns null when the engine has no such torrent or when anything throws, for example before
     * the session exists.
     */
    public TorrentHandle findHandle(String hash) {
        TorrentHandle vh = null;
        try {
            vh = this.session.find(new Sha1Hash(hash));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vh;
    }

    /**
     * deleteFiles = true also deletes the downloaded data when TORRENT_REMOVED arrives. Without a
     * handle, for example a magnet still fetching, the record and the active entry are dropped
     * here directly. The pending magnet entry is always cleared, so a fetch that finishes later
     * does not add the torrent.
     */
    public void removeTorrent(String hash, boolean deleteFiles) {
        TorrentHandle handle = findHandle(hash);
        if (handle != null) {
            if (deleteFiles) {
                // The hash is queued before the remove so the TORRENT_REMOVED alert finds it.
                removedHashes.add(handle.infoHash().toHex());
                session.remove(handle);
            } else {
                session.remove(handle);
            }
        } else {
            TorrentDbHelper.getInstance(TorrentDownloadService.this).deleteRecord(hash);
            activeHashes.remove(hash);
        }
        pendingMagnets.remove(hash);
    }

    public boolean isActiveTorrent(String infoHash) {
        return activeHashes.contains(infoHash);
    }


    /**
     * Shows a notification for a completed torrent download
     */
    private void showCompletedNotification(String name) {
        // Tapping opens HomeActivity in a new task. Each completion posts under its own random id,
        // unlike the status notification's fixed id 101.
        Intent notificationIntent = new Intent(this, HomeActivity.class);
        notificationIntent.setAction("com.example.devuser.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), notificationChannelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                .setContentTitle(getString(R.string.torr_down_completed_text))
                .setTicker(getString(R.string.torr_down_completed_text))
                .setContentText(name)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis());

        manager.notify(randomNotificationId(), builder.build());
    }

    /**
     * Creates a random notification id
     */
    private int randomNotificationId() {
        // generate an integer between 1 and 500
        int min = 1;
        int max = 500;
        return new Random().nextInt(max - min + 1) + min;
    }


    /**
     * Re-applies only the two encryption policies from preferences to the running session.
     */
    public void applyEncryptionSettings() {
        SettingsPack sp = this.session.settings();
        SharedPreferences defaultShared = PreferenceManager.getDefaultSharedPreferences(TorrentDownloadService.this);
        setEncryptionPolicies(sp, defaultShared);
        session.applySettings(sp);
    }

    /**
     * Each direction takes the chosen policy while its switch is on, and is disabled otherwise.
     */
    private void setEncryptionPolicies(SettingsPack sp, SharedPreferences defaultShared) {
        if (defaultShared.getBoolean(this.getString(R.string.key_in_enc), true)) {
            sp.setInteger(settings_pack.int_types.in_enc_policy.swigValue(), getEncryptionPolicy(defaultShared));
        } else {
            sp.setInteger(settings_pack.int_types.in_enc_policy.swigValue(), settings_pack.enc_policy.pe_disabled.swigValue());
        }
        if (defaultShared.getBoolean(this.getString(R.string.key_out_enc), true)) {
            sp.setInteger(settings_pack.int_types.out_enc_policy.swigValue(), getEncryptionPolicy(defaultShared));
        } else {
            sp.setInteger(settings_pack.int_types.out_enc_policy.swigValue(), settings_pack.enc_policy.pe_disabled.swigValue());
        }
    }


    /**
     * Posts to fetchThread, so fetches run one after another; fetchHandler exists only after
     * startSession's setup has run.
     */
    public void startMagnetFetch(String magnet) {
        fetchHandler.post(new TorrentDownloadService.MagnetFetcher(magnet));
    }


    /**
     * Fetches magnet metadata on fetchThread and hands the result to addTorrentData while the hash
     * is still pending. On failure the pending entry, the active entry and the record are removed,
     * a toast is shown and torrentListener is told.
     */
    private class MagnetFetcher implements Runnable {
        String uri;

        public MagnetFetcher(String uri) {
            this.uri = uri;
        }

        @Override
        public void run() {
            if (uri == null) return;
            try {
                String action = TorrentUtils.getAutoStartAction(TorrentDownloadService.this);
                if (action != null && action.equals("action_pause_session")) {
                    pauseNotifier.sendEmptyMessage(1);
                }

                // Blocks for up to about 40 seconds: 10 waiting for DHT nodes and 30 for the
                // metadata.
                byte[] array = fetchMagnetBytes(Uri.parse(uri));
                // A shutdown during the fetch stops the service here instead of adding the
                // torrent.
                if (TorrentDownloadService.this.sessionState == SessionState.SESSION_CLOSING) {
                    TorrentDownloadService.this.stopAndCleanup();
                } else if (array == null) {
                    cleanupPendingUrl(uri);
                    failedFetchHandler.sendEmptyMessage(1);
                    notifyFetchFailed();
                } else {
                    TorrentInfo ti = TorrentInfo.bdecode(array);
                    if (ti != null) {
                        // Only a magnet still pending is added; one removed meanwhile just has its
                        // metadata reported.
                        if (pendingMagnets.containsKey(ti.infoHash().toHex())) {
                            String hash = ti.infoHash().toHex();
                            TorrentData td = new TorrentData();
                            TorrentUtils.applyName(ti, uri);
                            td.setSequential(false);
                            td.setPriorities(null);
                            td.setInfo(ti);
                            td.setSavePath(pendingMagnets.get(hash).getSavePath());
                            // ready = false because the magnet hash already sits in activeHashes
                            // from when it was registered.
                            addTorrentData(td, false);
                            pendingMagnets.remove(hash);
                            notifyMetadataReceived(ti);
                        } else {
                            notifyMetadataReceived(ti);
                        }

                    } else {
                        // Invalid torrent
                        if (pendingMagnets.containsKey(ti.infoHash().toHex())) {
                            cleanupPendingUrl(uri);
                        }
                        notifyFetchFailed();
                        failedFetchHandler.sendEmptyMessage(1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                notifyFetchFailed();
                cleanupPendingUrl(uri);
                failedFetchHandler.sendEmptyMessage(1);
            }
        }


        /**
         * Undoes the magnet registration of addTorrentData for this link's hash, if it is still
         * pending.
         */
        private void cleanupPendingUrl(String uri) {
            if (pendingMagnets.containsKey(TorrentUtils.getInfoHash(uri))) {
                String hash = TorrentUtils.getInfoHash(uri);
                pendingMagnets.remove(hash);
                activeHashes.remove(hash);
                TorrentDbHelper.getInstance(getApplicationContext()).deleteRecord(hash);
            }
        }

        /**
         * Starts a separate session, polls its DHT node count every second and waits up to 10
         * seconds for at least 10 nodes. A timeout is only logged and the fetch goes ahead, with
         * 30 seconds for metadata; the session is stopped afterwards. Throws for a link without a
         * scheme.
         */
        byte[] fetchMagnetBytes(Uri uri) {
            if (uri == null || uri.getScheme() == null) {
                throw new IllegalArgumentException("Can't decode link");
            }
            magnetSession = new SessionManager();
            final CountDownLatch signal = new CountDownLatch(1);
            magnetSession.start();
            TorrentDownloadService.this.resumeOrPauseMagnetSession();
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (magnetSession.stats().dhtNodes() >= 10) {
                        signal.countDown();
                        timer.cancel();
                    }
                }
            }, 0, 1000);
            try {
                boolean deadlineExpired = !signal.await(10, TimeUnit.SECONDS);
                if (deadlineExpired) {
                    throw new Exception("DHT bootstrap timeout");
                }
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            // Cancels the poll timer also when the deadline passed without enough nodes.
            timer.cancel();
            byte[] array = magnetSession.fetchMagnet(uri.toString(), 30, true);
            magnetSession.stop();
            return array;
        }

        /**
         * Delegates a error on fetch process.
         */
        private void notifyFetchFailed() {
            if (torrentListener != null) {
                torrentListener.onFetchFailed(uri);
            }
        }

        /**
         * Delegates a TorrentInfo fetched from magnet fetch
         *
         * @param ti
         */
        private void notifyMetadataReceived(TorrentInfo ti) {
            if (torrentListener != null) {
                torrentListener.onMetadataReceived(ti);
            }
        }
    }


    /**
     * Told about fetched metadata and failed fetches; MagnetFetcher calls it on fetchThread.
     */
    interface TorrentListener {
        void onMetadataReceived(TorrentInfo ti);

        void onFetchFailed(String u);
    }

    /**
     * Has no methods; setServiceListener only stores it.
     */
    public interface ServiceListener {
    }

    /**
     * Called once the session exists and its settings are applied.
     */
    public interface SessionReadyListener {
        void onSessionReady();
    }

    /**
     * SESSION_INITIALIZED is what onStartCommand checks to choose a graceful over an immediate
     * shutdown.
     */
    public enum SessionState {
        SESSION_CREATED,
        SESSION_INITIALIZED,
        SESSION_CLOSING
    }


    /**
     * Loads the filter file through IpFilterLoader; the callback sets it on a running session only
     * on success and shows the filter toast in both cases.
     */
    public void applyIpFilter(String path) {
        IpFilterLoader loader = new IpFilterLoader(path);
        loader.setCallback(new IpFilterLoader.IpFilterCallback() {
            @Override
            public void onFilterLoaded(ip_filter f, boolean success) {
                if (success && TorrentDownloadService.this.session != null) {
                    //set ip filter
                    session.swig().set_ip_filter(f);
                }
                Toast.makeText(getApplicationContext(), getString(R.string.filter_message), Toast.LENGTH_LONG).show();
            }
        });
        loader.load();

    }


    /**
     * Sends ke_fini_act on the same local action as the status broadcasts, only while the app is
     * visible.
     */
    private void broadcastFinished() {
        Intent intent = new Intent();
        intent.setAction("com.example.devuser.torrentdownloadsample");
        if (TorrentDownloadService.this.appVisible) {
            intent.putExtra("ke_fini_act", true);
            LocalBroadcastManager.getInstance(TorrentDownloadService.this).sendBroadcast(intent);
        }
    }


    /**
     * Binder for clients in the same process; getService hands out this service instance directly.
     */
    public class LocalBinder extends Binder {
        TorrentDownloadService getService() {
            return TorrentDownloadService.this;
        }
    }

    /**
     * Maps the stored mode string 0, 1 or 2 to enabled, forced or disabled; any other number gives
     * 0, and text that is not a number throws NumberFormatException.
     */
    private int getEncryptionPolicy(SharedPreferences defaultShared) {
        int policy = 0;
        switch (Integer.parseInt(defaultShared.getString(this.getString(R.string.key_enc_mood), "0"))) {
            case 0:
                policy = settings_pack.enc_policy.pe_enabled.swigValue();
                break;
            case 1:
                policy = settings_pack.enc_policy.pe_forced.swigValue();
                break;
            case 2:
                policy = settings_pack.enc_policy.pe_disabled.swigValue();
                break;
        }
        return policy;
    }

    /**
     * Applies the auto-start action for the current network: the pause action pauses the session,
     * any other non-null action resumes it, and null leaves it as it is. Needs a non-null session.
     */
    public void resumeOrPauseSession() {
        String action = TorrentUtils.getAutoStartAction(this);
        if (action != null) {
            if (action.equals("action_pause_session")) {
                if (!session.isPaused())
                    session.pause();

            } else {
                if (session.isPaused())
                    session.resume();
            }
        }
    }

    /**
     * Same rule for the magnet session, skipped while it is null.
     */
    public void resumeOrPauseMagnetSession() {
        String action = TorrentUtils.getAutoStartAction(this);
        if (action != null && magnetSession != null) {
            if (action.equals("action_pause_session")) {
                if (!magnetSession.isPaused())
                    magnetSession.pause();

            } else {
                if (magnetSession.isPaused())
                    magnetSession.resume();
            }
        }
    }


    /**
     * Registered only on Android N and later; from N on, this broadcast reaches apps only through
     * receivers registered at run time.
     */
    void registerConnectivityReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }


    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver was never registered,
     * as below Android N; the catch absorbs it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("time_messs", "time_to_clean");
        try {
            unregisterReceiver(connectivityReceiver);

            if (this.sessionThread != null) {
                this.sessionThread.quit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Saves resume data unless force is false and the last save for this hash was under 5000 ms
     * ago; a save at 10,000 blocks calls until 15,000. The time is stored before the save is
     * requested, and an invalid handle is skipped. The SAVE_RESUME_DATA alert writes the file.
     */
    private void saveResumeDataThrottled(final TorrentHandle th,final boolean force) {
       long now = System.currentTimeMillis();
        Long lastSave = lastSaveTimes.get(th.infoHash().toHex());
        if (!force && lastSave != null && now - lastSave < 5000) {
            //too early
            return;
        }
        lastSaveTimes.put(th.infoHash().toHex(),now);
        if (th != null) {
            try {
                if (th.isValid()) {
                    th.saveResumeData();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tests the PAUSED bit in the status flags; the query methods use it to show PAUSED and zero
     * rates.
     */
    public static boolean isPaused(TorrentStatus status) {
        return status.flags().and_(TorrentFlags.PAUSED).nonZero();
    }

    private static boolean isSequential(TorrentStatus status) {
        return status.flags().and_(TorrentFlags.SEQUENTIAL_DOWNLOAD).nonZero();
    }
}
