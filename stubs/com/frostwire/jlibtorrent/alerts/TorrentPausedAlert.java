// Stand-in for jlibtorrent's TorrentPausedAlert (alert type TORRENT_PAUSED).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public final class TorrentPausedAlert extends TorrentAlert<Void> {
    public TorrentPausedAlert(TorrentHandle handle) {
        super(AlertType.TORRENT_PAUSED, handle, null);
    }
}
