// Stand-in for jlibtorrent's TorrentFlags: the per-torrent flags the app reads and sets.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.swig.torrent_flags_t;

public final class TorrentFlags {
    /**
     * Only two of jlibtorrent's flags.
     */
    public static final torrent_flags_t PAUSED = new torrent_flags_t(1L << 4);
    public static final torrent_flags_t SEQUENTIAL_DOWNLOAD = new torrent_flags_t(1L << 9);
}
