// Stand-in for jlibtorrent's TorrentResumedAlert (alert type TORRENT_RESUMED).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public final class TorrentResumedAlert extends TorrentAlert<Void> {
    public TorrentResumedAlert(TorrentHandle handle) {
        super(AlertType.TORRENT_RESUMED, handle, null);
    }
}
