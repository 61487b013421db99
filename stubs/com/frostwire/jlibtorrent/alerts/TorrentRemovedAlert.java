// Stand-in for jlibtorrent's TorrentRemovedAlert (alert type TORRENT_REMOVED).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public final class TorrentRemovedAlert extends TorrentAlert<Void> {
    public TorrentRemovedAlert(TorrentHandle handle) {
        super(AlertType.TORRENT_REMOVED, handle, null);
    }
}
