// Stand-in for jlibtorrent's SessionStats. There is no network: no transfer, no DHT nodes.
package com.frostwire.jlibtorrent;

public final class SessionStats {
    /**
     * All fixed at zero, unlike jlibtorrent's measured values.
     */
    public long downloadRate() {
        return 0;
    }

    public long uploadRate() {
        return 0;
    }

    public long dhtNodes() {
        return 0;
    }
}
