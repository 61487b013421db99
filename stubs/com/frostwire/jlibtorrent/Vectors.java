// Stand-in for jlibtorrent's Vectors: byte[] to and from the swig byte_vector.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.swig.byte_vector;

public final class Vectors {
    public static byte[] byte_vector2bytes(byte_vector v) {
        return v.data().clone();
    }

    public static byte_vector bytes2byte_vector(byte[] b) {
        return new byte_vector(b.clone());
    }
}
