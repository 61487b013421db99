// Stand-in for jlibtorrent's TorrentAlert (with AbstractAlert's swig()): an alert about one torrent.
// Used as is for STATE_CHANGED, TORRENT_CHECKED and STORAGE_MOVED(_FAILED).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public class TorrentAlert<T> implements Alert<T> {
    private final AlertType type;
    private final TorrentHandle handle;
    private final T swig;

    public TorrentAlert(AlertType type, TorrentHandle handle, T swig) {
        this.type = type;
        this.handle = handle;
        this.swig = swig;
    }

    @Override
    public AlertType type() {
        return type;
    }

    /**
     * Null for the Void alerts in this stub; jlibtorrent's alerts always wrap a native alert
     * object here.
     */
    public T swig() {
        return swig;
    }

    public TorrentHandle handle() {
        return handle;
    }

    public String torrentName() {
        return handle.name();
    }
}
