// Stand-in for jlibtorrent's SessionManager (its native library does not run here): keeps torrents
// by info hash and delivers alerts in order on its own thread. No network: no peers, no DHT, no
// magnet metadata.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.AddTorrentAlert;
import com.frostwire.jlibtorrent.alerts.TorrentPausedAlert;
import com.frostwire.jlibtorrent.alerts.TorrentRemovedAlert;
import com.frostwire.jlibtorrent.alerts.TorrentResumedAlert;
import com.frostwire.jlibtorrent.swig.session;
import com.frostwire.jlibtorrent.swig.settings_pack;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public final class SessionManager {
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "SessionManager");
            t.setDaemon(true);
            return t;
        }
    });
    private final List<AlertListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, TorrentHandle> torrents = new LinkedHashMap<>();
    /**
     * Starts with libtorrent's default listen interfaces; settings() hands out all values held.
     */
    private final SettingsPack settings = new SettingsPack().setString(
            settings_pack.string_types.listen_interfaces.swigValue(), "0.0.0.0:6881,[::]:6881");
    private final session swig = new session();
    private volatile boolean paused;

    /**
     * Empty here, while jlibtorrent's start brings up the native session and its alert loop; in
     * this stub the alert thread is ready as soon as the manager is built.
     */
    public void start() {
    }

    /**
     * Empty here, unlike jlibtorrent, which turns the DHT on.
     */
    public void startDht() {
    }

    /**
     * Only ends the alert thread, so tasks and alerts queued afterwards are dropped in run, and
     * the torrents map is kept, whereas jlibtorrent shuts the native session down.
     */
    public void stop() {
        worker.shutdown();
    }

    public session swig() {
        return swig;
    }

    public void addListener(AlertListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AlertListener listener) {
        listeners.remove(listener);
    }

    void run(Runnable task) {
        try {
            worker.execute(task);
        } catch (RejectedExecutionException e) {
            // stopped
        }
    }

    void post(final Alert<?> alert) {
        run(new Runnable() {
            @Override
            public void run() {
                for (AlertListener l : listeners) {
                    int[] types = l.types();
                    boolean wanted = types == null;
                    for (int i = 0; !wanted && i < types.length; i++)
                        wanted = types[i] == alert.type().swig();
                    try {
                        if (wanted)
                            l.alert(alert);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Adds the torrent (unless its info hash is already in the session) with its save path, file
     * priorities, flags and trackers taken from resumeFile when given, then checks the data there.
     */
    public void download(TorrentInfo ti, File saveDir, File resumeFile, Priority[] priorities, List<TcpEndpoint> peers) {
        final TorrentHandle h = new TorrentHandle(this, ti, saveDir, priorities);
        if (resumeFile != null)
            h.readResume(resumeFile);
        synchronized (torrents) {
            if (torrents.containsKey(ti.infoHash().toHex()))
                return;
            torrents.put(ti.infoHash().toHex(), h);
        }
        post(new AddTorrentAlert(h));
        run(new Runnable() {
            @Override
            public void run() {
                h.check();
            }
        });
    }

    public TorrentHandle find(Sha1Hash hash) {
        synchronized (torrents) {
            return torrents.get(hash.toHex());
        }
    }

    public void remove(TorrentHandle handle) {
        synchronized (torrents) {
            if (torrents.remove(handle.infoHash().toHex()) == null)
                return;
        }
        Sha1Hash hash = handle.infoHash();
        handle.invalidate();
        post(new TorrentRemovedAlert(handle, hash));
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        setPaused(true);
    }

    public void resume() {
        setPaused(false);
    }

    /**
     * Torrents not paused on their own report the session's pause in their flags and alerts.
     */
    private synchronized void setPaused(boolean p) {
        if (paused == p)
            return;
        List<TorrentHandle> handles;
        synchronized (torrents) {
            handles = new ArrayList<>(torrents.values());
        }
        for (TorrentHandle h : handles)
            h.tick();
        paused = p;
        for (TorrentHandle h : handles)
            if (!h.ownPaused())
                post(p ? new TorrentPausedAlert(h) : new TorrentResumedAlert(h));
    }

    public SettingsPack settings() {
        SettingsPack copy = new SettingsPack();
        synchronized (settings) {
            copy.values.putAll(settings.values);
        }
        return copy;
    }

    /**
     * Only records the values for settings() to read back; unlike in jlibtorrent, nothing reaches
     * a running session.
     */
    public void applySettings(SettingsPack pack) {
        synchronized (settings) {
            settings.values.putAll(pack.values);
        }
    }

    public void maxConnections(int limit) {
        applySettings(new SettingsPack().connectionsLimit(limit));
    }

    public void downloadRateLimit(int limit) {
        applySettings(new SettingsPack().downloadRateLimit(limit));
    }

    public void uploadRateLimit(int limit) {
        applySettings(new SettingsPack().uploadRateLimit(limit));
    }

    public void maxActiveDownloads(int limit) {
        applySettings(new SettingsPack().activeDownloads(limit));
    }

    public void maxActiveSeeds(int limit) {
        applySettings(new SettingsPack().activeSeeds(limit));
    }

    public SessionStats stats() {
        return new SessionStats();
    }

    /**
     * There is nobody to ask for the metadata.
     */
    public byte[] fetchMagnet(String uri, int timeout, boolean extra) {
        // Returns null at once and ignores timeout, where jlibtorrent waits up to timeout for the
        // metadata before giving null.
        return null;
    }
}
