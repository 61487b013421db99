// Stand-in for jlibtorrent's PeerInfo, as the app calls it (swig() and client() as bytes, from an
// older jlibtorrent). With no network, TorrentHandle.peerInfo() is always empty.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.swig.peer_info;

public final class PeerInfo {
    private final peer_info p = new peer_info();

    private PeerInfo() {
    }

    public peer_info swig() {
        return p;
    }

    /**
     * Always empty, unlike jlibtorrent's reported client name.
     */
    public byte[] client() {
        return new byte[0];
    }
}
