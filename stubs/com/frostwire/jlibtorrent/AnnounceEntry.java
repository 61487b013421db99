// Stand-in for jlibtorrent's AnnounceEntry: a tracker URL (never verified: there is no network).
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.swig.announce_entry;

public final class AnnounceEntry {
    private final String url;

    public AnnounceEntry(String url) {
        this.url = url;
    }

    public String url() {
        return url;
    }

    public announce_entry swig() {
        // Returns an empty entry without the URL, unlike jlibtorrent.
        return new announce_entry();
    }
}
