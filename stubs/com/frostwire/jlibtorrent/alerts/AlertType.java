// Stand-in for jlibtorrent's AlertType: the alert kinds the app listens for.
package com.frostwire.jlibtorrent.alerts;

public enum AlertType {
    ADD_TORRENT, STATE_CHANGED, TORRENT_CHECKED, TORRENT_FINISHED, TORRENT_PAUSED, TORRENT_RESUMED,
    TORRENT_REMOVED, SAVE_RESUME_DATA, SAVE_RESUME_DATA_FAILED, STORAGE_MOVED, STORAGE_MOVED_FAILED,
    PIECE_FINISHED, METADATA_RECEIVED, METADATA_FAILED;

    /**
     * The enum ordinal here, not libtorrent's native alert type id.
     */
    public int swig() {
        return ordinal();
    }
}
