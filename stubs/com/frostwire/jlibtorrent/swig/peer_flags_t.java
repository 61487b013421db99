// Stand-in for jlibtorrent's swig peer_flags_t: a bit set of peer flags.
package com.frostwire.jlibtorrent.swig;

public final class peer_flags_t {
    private final long bits;

    peer_flags_t(long bits) {
        this.bits = bits;
    }

    public peer_flags_t and_(peer_flags_t other) {
        return new peer_flags_t(bits & other.bits);
    }

    public boolean nonZero() {
        return bits != 0;
    }
}
