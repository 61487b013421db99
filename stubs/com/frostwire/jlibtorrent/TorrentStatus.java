// Stand-in for jlibtorrent's TorrentStatus: a snapshot of one torrent handle. With no network all
// rates, peer and seed counts and transfer totals are 0.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.swig.torrent_flags_t;

public final class TorrentStatus {
    /**
     * This stub has only four states, while jlibtorrent's State also has others such as
     * DOWNLOADING_METADATA and CHECKING_RESUME_DATA.
     */
    public enum State { CHECKING_FILES, DOWNLOADING, FINISHED, SEEDING }

    private final State state;
    private final torrent_flags_t flags;
    private final boolean moving;
    private final boolean[] have;
    private final long addedTime, activeMs, seedMs;
    private long done, wanted, wantedDone;
    private int numPieces;

    /**
     * Called with the handle's lock held.
     */
    TorrentStatus(TorrentHandle h) {
        state = h.state;
        flags = h.effectiveFlags();
        moving = h.moving;
        have = h.have.clone();
        addedTime = h.addedTime;
        activeMs = h.activeMs;
        seedMs = h.seedMs;
        TorrentInfo ti = h.torrentFile();
        for (int f = 0; f < ti.numFiles(); f++)
            if (h.prio[f] != Priority.IGNORE)
                wanted += ti.files.fileSize(f);
        for (int p = 0; p < have.length; p++) {
            if (!have[p])
                continue;
            numPieces++;
            done += ti.pieceSize(p);
            for (int f = 0; f < ti.numFiles(); f++)
                if (h.prio[f] != Priority.IGNORE)
                    wantedDone += h.overlap(p, f);
        }
    }

    public State state() {
        return state;
    }

    public torrent_flags_t flags() {
        return flags;
    }

    public boolean isMovingStorage() {
        return moving;
    }

    public float progress() {
        return wanted == 0 ? 1f : (float) wantedDone / wanted;
    }

    public long totalDone() {
        return done;
    }

    public long totalWanted() {
        return wanted;
    }

    public int numPieces() {
        return numPieces;
    }

    public PieceIndexBitfield pieces() {
        return new PieceIndexBitfield(have);
    }

    public long addedTime() {
        return addedTime;
    }

    public long activeDuration() {
        return activeMs;
    }

    public long seedingDuration() {
        return seedMs;
    }

    public long allTimeDownload() {
        return 0;
    }

    public long allTimeUpload() {
        return 0;
    }

    public int downloadRate() {
        return 0;
    }

    public int downloadPayloadRate() {
        return 0;
    }

    public int uploadRate() {
        return 0;
    }

    public int numPeers() {
        return 0;
    }

    public int listPeers() {
        return 0;
    }

    public int numSeeds() {
        return 0;
    }

    public int listSeeds() {
        return 0;
    }

    public int numComplete() {
        return 0;
    }
}
