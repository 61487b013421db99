// Stand-in for jlibtorrent's AddTorrentAlert (alert type ADD_TORRENT).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public final class AddTorrentAlert extends TorrentAlert<Void> {
    public AddTorrentAlert(TorrentHandle handle) {
        super(AlertType.ADD_TORRENT, handle, null);
    }
}
