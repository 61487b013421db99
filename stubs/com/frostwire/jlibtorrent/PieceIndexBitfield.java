// Stand-in for jlibtorrent's PieceIndexBitfield: which pieces a torrent has.
package com.frostwire.jlibtorrent;

public final class PieceIndexBitfield {
    private final boolean[] bits;

    PieceIndexBitfield(boolean[] bits) {
        this.bits = bits;
    }

    public boolean getBit(int i) {
        return bits[i];
    }

    public int size() {
        return bits.length;
    }
}
