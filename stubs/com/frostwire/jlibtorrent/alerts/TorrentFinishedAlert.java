// Stand-in for jlibtorrent's TorrentFinishedAlert (alert type TORRENT_FINISHED).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public final class TorrentFinishedAlert extends TorrentAlert<Void> {
    public TorrentFinishedAlert(TorrentHandle handle) {
        super(AlertType.TORRENT_FINISHED, handle, null);
    }
}
