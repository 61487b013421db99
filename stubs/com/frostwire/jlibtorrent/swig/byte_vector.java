// Stand-in for jlibtorrent's swig byte_vector: holds the bytes of a bencoded value.
package com.frostwire.jlibtorrent.swig;

public final class byte_vector {
    private final byte[] data;

    public byte_vector(byte[] data) {
        this.data = data;
    }

    public byte[] data() {
        return data;
    }
}
