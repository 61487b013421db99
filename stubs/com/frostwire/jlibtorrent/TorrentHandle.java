// Stand-in for jlibtorrent's TorrentHandle (no native engine runs here): one torrent in the
// SessionManager. Checks the data in its save path against the piece hashes, moves it, keeps its
// settings; nothing is ever downloaded (no peers). File calls go through libtorrent's posix_wrapper.
package com.frostwire.jlibtorrent;

import com.dampcake.bencode.Type;
import com.frostwire.jlibtorrent.TorrentStatus.State;
import com.frostwire.jlibtorrent.alerts.AlertType;
import com.frostwire.jlibtorrent.alerts.SaveResumeDataAlert;
import com.frostwire.jlibtorrent.alerts.TorrentAlert;
import com.frostwire.jlibtorrent.alerts.TorrentFinishedAlert;
import com.frostwire.jlibtorrent.alerts.TorrentPausedAlert;
import com.frostwire.jlibtorrent.alerts.TorrentResumedAlert;
import com.frostwire.jlibtorrent.swig.libtorrent;
import com.frostwire.jlibtorrent.swig.posix_stat_t;
import com.frostwire.jlibtorrent.swig.posix_wrapper;
import com.frostwire.jlibtorrent.swig.add_torrent_params;
import com.frostwire.jlibtorrent.swig.save_resume_data_alert;
import com.frostwire.jlibtorrent.swig.status_flags_t;
import com.frostwire.jlibtorrent.swig.torrent_flags_t;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TorrentHandle {
    public enum FileProgressFlags { PIECE_GRANULARITY }

    public static final status_flags_t QUERY_PIECES = new status_flags_t();

    private final SessionManager session;
    private final TorrentInfo ti;
    private final List<AnnounceEntry> trackers = new ArrayList<>();
    private String savePath;
    private torrent_flags_t flags = new torrent_flags_t(0);
    private int upLimit, downLimit;
    private boolean checking = true;
    private volatile boolean valid = true;
    private long mark = System.currentTimeMillis();
    final Priority[] prio;
    boolean[] have;
    State state = State.CHECKING_FILES;
    boolean moving;
    long addedTime = mark, activeMs, seedMs;

    TorrentHandle(SessionManager session, TorrentInfo ti, File saveDir, Priority[] priorities) {
        this.session = session;
        this.ti = ti;
        savePath = saveDir == null ? "" : saveDir.getAbsolutePath();
        prio = new Priority[ti.numFiles()];
        for (int i = 0; i < prio.length; i++)
            prio[i] = priorities != null && i < priorities.length ? priorities[i] : Priority.NORMAL;
        have = new boolean[ti.numPieces()];
        for (String url : ti.trackers)
            trackers.add(new AnnounceEntry(url));
    }

    /**
     * Takes save path, file priorities, flags, limits, times and trackers from resume data that
     * saveResumeData wrote. Unreadable resume data is ignored, as libtorrent does.
     */
    void readResume(File file) {
        try {
            Map<String, Object> m = TorrentInfo.B.decode(read(file, 0, (int) file.length()), Type.DICTIONARY);
            if (m.get("save_path") != null)
                savePath = TorrentInfo.str(m.get("save_path"));
            List<?> fp = (List<?>) m.get("file_priority");
            for (int i = 0; fp != null && i < fp.size() && i < prio.length; i++)
                prio[i] = Priority.fromSwig((int) TorrentInfo.num(fp.get(i)));
            if (TorrentInfo.num(m.get("paused")) != 0)
                flags = flags.or_(TorrentFlags.PAUSED);
            if (TorrentInfo.num(m.get("sequential_download")) != 0)
                flags = flags.or_(TorrentFlags.SEQUENTIAL_DOWNLOAD);
            upLimit = (int) TorrentInfo.num(m.get("upload_rate_limit"));
            downLimit = (int) TorrentInfo.num(m.get("download_rate_limit"));
            if (m.get("added_time") != null)
                addedTime = TorrentInfo.num(m.get("added_time")) * 1000;
            activeMs = TorrentInfo.num(m.get("active_time")) * 1000;
            seedMs = TorrentInfo.num(m.get("seeding_time")) * 1000;
            if (m.get("trackers") != null) {
                trackers.clear();
                for (Object tier : (List<?>) m.get("trackers"))
                    for (Object url : (List<?>) tier)
                        trackers.add(new AnnounceEntry(TorrentInfo.str(url)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized add_torrent_params resumeData() {
        tick();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("file-format", "libtorrent resume file");
        m.put("info-hash", ByteBuffer.wrap(ti.hash.bytes));
        m.put("name", ti.name);
        m.put("save_path", savePath);
        List<Long> fp = new ArrayList<>();
        for (Priority p : prio)
            fp.add((long) p.swig());
        m.put("file_priority", fp);
        m.put("paused", flags.and_(TorrentFlags.PAUSED).nonZero() ? 1L : 0L);
        m.put("sequential_download", flags.and_(TorrentFlags.SEQUENTIAL_DOWNLOAD).nonZero() ? 1L : 0L);
        m.put("upload_rate_limit", (long) upLimit);
        m.put("download_rate_limit", (long) downLimit);
        m.put("added_time", addedTime / 1000);
        m.put("active_time", activeMs / 1000);
        m.put("seeding_time", seedMs / 1000);
        List<List<String>> tiers = new ArrayList<>();
        for (AnnounceEntry a : trackers)
            tiers.add(Collections.singletonList(a.url()));
        m.put("trackers", tiers);
        return new add_torrent_params(m);
    }

    public void saveResumeData() {
        if (valid)
            session.post(new SaveResumeDataAlert(this, new save_resume_data_alert(resumeData())));
    }

    /**
     * Adds the time since the last call to the active and seeding durations.
     */
    synchronized void tick() {
        long now = System.currentTimeMillis();
        if (!effectiveFlags().and_(TorrentFlags.PAUSED).nonZero()) {
            activeMs += now - mark;
            if (state == State.SEEDING)
                seedMs += now - mark;
        }
        mark = now;
    }

    synchronized torrent_flags_t effectiveFlags() {
        return session.isPaused() ? flags.or_(TorrentFlags.PAUSED) : flags;
    }

    /**
     * Bytes of file f that lie in piece p.
     */
    long overlap(int p, int f) {
        long ps = (long) p * ti.pieceLength, pe = ps + ti.pieceSize(p);
        long fs = ti.files.fileOffset(f), fe = fs + ti.files.fileSize(f);
        return Math.max(0, Math.min(pe, fe) - Math.max(ps, fs));
    }

    private Priority piecePriority(int p) {
        Priority max = Priority.IGNORE;
        for (int f = 0; f < prio.length; f++)
            if (overlap(p, f) > 0 && prio[f].swig() > max.swig())
                max = prio[f];
        return max;
    }

    /**
     * Sets the state from the pieces had and wanted (posting STATE_CHANGED when it moves). Returns
     * whether every wanted piece is there after a check.
     */
    private boolean updateState() {
        boolean finished = true, seed = true, changed;
        synchronized (this) {
            tick();
            for (int p = 0; p < have.length; p++) {
                if (!have[p]) {
                    seed = false;
                    finished &= piecePriority(p) == Priority.IGNORE;
                }
            }
            State s = checking ? State.CHECKING_FILES : seed ? State.SEEDING : finished ? State.FINISHED : State.DOWNLOADING;
            changed = s != state;
            state = s;
            finished &= !checking;
        }
        if (changed)
            session.post(new TorrentAlert<Void>(AlertType.STATE_CHANGED, this, null));
        return finished;
    }

    /**
     * Runs on the session thread: hashes the data in the save path piece by piece.
     */
    void check() {
        if (!valid)
            return;
        posix_wrapper px = libtorrent.get_posix_wrapper();
        String base = savePath();
        FileStorage fs = ti.files;
        long[] onDisk = new long[fs.numFiles()];
        for (int f = 0; f < onDisk.length; f++) {
            posix_stat_t st = new posix_stat_t();
            onDisk[f] = px.stat(new File(base, fs.filePath(f)).getPath(), st) == 0 ? st.getSize() : -1;
        }
        boolean[] got = new boolean[have.length];
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (int p = 0; p < got.length; p++) {
                md.reset();
                boolean ok = true;
                for (int f = 0; ok && f < onDisk.length; f++) {
                    long n = overlap(p, f);
                    long off = Math.max((long) p * ti.pieceLength, fs.fileOffset(f)) - fs.fileOffset(f);
                    byte[] b = n == 0 ? new byte[0] : onDisk[f] < off + n ? null : read(new File(base, fs.filePath(f)), off, (int) n);
                    ok = b != null;
                    if (ok)
                        md.update(b);
                }
                got[p] = ok && Arrays.equals(md.digest(), Arrays.copyOfRange(ti.pieces, 20 * p, 20 * p + 20));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (this) {
            have = got;
            checking = false;
        }
        boolean finished = updateState();
        session.post(new TorrentAlert<Void>(AlertType.TORRENT_CHECKED, this, null));
        if (finished)
            session.post(new TorrentFinishedAlert(this));
    }

    private static byte[] read(File file, long offset, int length) {
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            byte[] b = new byte[length];
            f.seek(offset);
            f.readFully(b);
            return b;
        } catch (IOException e) {
            return null;
        }
    }

    public void forceRecheck() {
        synchronized (this) {
            checking = true;
            have = new boolean[have.length];
        }
        updateState();
        session.run(new Runnable() {
            @Override
            public void run() {
                check();
            }
        });
    }

    public void forceReannounce() {
        // no trackers can be reached
    }

    /**
     * The MoveFlags argument is ignored: files already at the destination are always replaced,
     * whereas jlibtorrent passes FAIL_IF_EXIST or DONT_REPLACE on to libtorrent.
     */
    public void moveStorage(final String path, MoveFlags flags) {
        synchronized (this) {
            moving = true;
        }
        session.run(new Runnable() {
            @Override
            public void run() {
                move(new File(path).getAbsoluteFile());
            }
        });
    }

    /**
     * Runs on the session thread: moves every file there is to the same relative path under to,
     * replacing what is there, then removes the emptied folders.
     */
    private void move(File to) {
        posix_wrapper px = libtorrent.get_posix_wrapper();
        File from = new File(savePath()).getAbsoluteFile();
        boolean ok = true;
        for (int i = 0; ok && !from.equals(to) && i < ti.numFiles(); i++) {
            File src = new File(from, ti.files.filePath(i)), dst = new File(to, ti.files.filePath(i));
            if (px.stat(src.getPath(), new posix_stat_t()) != 0)
                continue;
            mkdirs(px, dst.getParentFile());
            px.remove(dst.getPath());
            ok = px.rename(src.getPath(), dst.getPath()) == 0
                    || copy(src, dst) && px.remove(src.getPath()) == 0;
            for (File d = src.getParentFile(); ok && !d.equals(from); d = d.getParentFile())
                px.remove(d.getPath()); // fails while the folder still holds files
        }
        synchronized (this) {
            moving = false;
            if (ok)
                savePath = to.getPath();
        }
        session.post(new TorrentAlert<Void>(ok ? AlertType.STORAGE_MOVED : AlertType.STORAGE_MOVED_FAILED, this, null));
    }

    private static void mkdirs(posix_wrapper px, File dir) {
        if (dir == null || px.stat(dir.getPath(), new posix_stat_t()) == 0)
            return;
        mkdirs(px, dir.getParentFile());
        px.mkdir(dir.getPath(), 0755);
    }

    private static boolean copy(File src, File dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void pause() {
        setPaused(true);
    }

    public void resume() {
        setPaused(false);
    }

    private void setPaused(boolean paused) {
        synchronized (this) {
            tick();
            if (flags.and_(TorrentFlags.PAUSED).nonZero() == paused)
                return;
            flags = paused ? flags.or_(TorrentFlags.PAUSED) : flags.and_(TorrentFlags.PAUSED.inv());
        }
        session.post(paused ? new TorrentPausedAlert(this) : new TorrentResumedAlert(this));
    }

    synchronized boolean ownPaused() {
        return flags.and_(TorrentFlags.PAUSED).nonZero();
    }

    public synchronized void setFlags(torrent_flags_t f) {
        flags = flags.or_(f);
    }

    public synchronized void unsetFlags(torrent_flags_t f) {
        flags = flags.and_(f.inv());
    }

    public synchronized TorrentStatus status() {
        tick();
        return new TorrentStatus(this);
    }

    /**
     * flags is ignored and the result is the same as status() gives, whereas jlibtorrent asks
     * libtorrent only for the parts the flags name.
     */
    public TorrentStatus status(status_flags_t flags) {
        return status();
    }

    public synchronized Priority[] filePriorities() {
        return prio.clone();
    }

    public synchronized Priority getFilePriority(int index) {
        return prio[index];
    }

    public void setFilePriority(int index, Priority priority) {
        boolean wasFinished;
        synchronized (this) {
            wasFinished = state == State.FINISHED || state == State.SEEDING;
            prio[index] = priority;
        }
        if (updateState() && !wasFinished)
            session.post(new TorrentFinishedAlert(this));
    }

    public synchronized Priority[] getPiecePriorities() {
        Priority[] r = new Priority[have.length];
        for (int p = 0; p < r.length; p++)
            r[p] = piecePriority(p);
        return r;
    }

    /**
     * flags is ignored; only whole verified pieces are counted, as PIECE_GRANULARITY asks, and
     * without it jlibtorrent would count partly downloaded bytes too.
     */
    public synchronized long[] fileProgress(FileProgressFlags flags) {
        long[] r = new long[prio.length];
        for (int p = 0; p < have.length; p++)
            for (int f = 0; have[p] && f < r.length; f++)
                r[f] += overlap(p, f);
        return r;
    }

    public synchronized int getUploadLimit() {
        return upLimit > 0 ? upLimit : -1;
    }

    /**
     * Only stored for getUploadLimit and the resume data; with nothing transferred it throttles
     * nothing, unlike in jlibtorrent.
     */
    public synchronized void setUploadLimit(int limit) {
        upLimit = limit;
    }

    public synchronized int getDownloadLimit() {
        return downLimit > 0 ? downLimit : -1;
    }

    /**
     * Stored only, like the upload limit; nothing is downloaded for it to throttle.
     */
    public synchronized void setDownloadLimit(int limit) {
        downLimit = limit;
    }

    public synchronized List<AnnounceEntry> trackers() {
        return new ArrayList<>(trackers);
    }

    public synchronized void addTracker(AnnounceEntry tracker) {
        for (AnnounceEntry a : trackers)
            if (a.url().equals(tracker.url()))
                return;
        trackers.add(tracker);
    }

    public synchronized void replaceTrackers(List<AnnounceEntry> list) {
        trackers.clear();
        trackers.addAll(list);
    }

    public synchronized String makeMagnetUri() {
        StringBuilder s = new StringBuilder("magnet:?xt=urn:btih:").append(ti.hash.toHex());
        try {
            s.append("&dn=").append(URLEncoder.encode(ti.name, "UTF-8").replace("+", "%20"));
            for (AnnounceEntry a : trackers)
                s.append("&tr=").append(URLEncoder.encode(a.url(), "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return s.toString();
    }

    /**
     * Always an empty list here; jlibtorrent lists the connected peers.
     */
    public List<PeerInfo> peerInfo() {
        return new ArrayList<>();
    }

    /**
     * As libtorrent's handle: once the torrent is removed the handle is invalid and its info hash
     * reads as all zeros.
     */
    public Sha1Hash infoHash() {
        return valid ? ti.hash : new Sha1Hash(new byte[20]);
    }

    public String name() {
        return ti.name;
    }

    public TorrentInfo torrentFile() {
        return ti;
    }

    public synchronized String savePath() {
        return savePath;
    }

    public boolean isValid() {
        return valid;
    }

    void invalidate() {
        valid = false;
    }
}
