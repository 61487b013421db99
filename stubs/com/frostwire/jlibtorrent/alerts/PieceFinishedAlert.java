// Stand-in for jlibtorrent's PieceFinishedAlert (alert type PIECE_FINISHED).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public final class PieceFinishedAlert extends TorrentAlert<Void> {
    public PieceFinishedAlert(TorrentHandle handle) {
        super(AlertType.PIECE_FINISHED, handle, null);
    }
}
