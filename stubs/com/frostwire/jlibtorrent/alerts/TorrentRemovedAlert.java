// Stand-in for jlibtorrent's TorrentRemovedAlert (alert type TORRENT_REMOVED). Its handle is no
// longer valid; the alert carries the removed torrent's info hash.
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.Sha1Hash;
import com.frostwire.jlibtorrent.TorrentHandle;

public final class TorrentRemovedAlert extends TorrentAlert<Void> {
    private final Sha1Hash infoHash;

    public TorrentRemovedAlert(TorrentHandle handle, Sha1Hash infoHash) {
        super(AlertType.TORRENT_REMOVED, handle, null);
        this.infoHash = infoHash;
    }

    public Sha1Hash infoHash() {
        return infoHash;
    }
}
