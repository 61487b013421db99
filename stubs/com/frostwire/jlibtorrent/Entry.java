// Stand-in for jlibtorrent's Entry: wraps a swig entry. One made from .torrent bytes bencodes back
// to exactly those bytes.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.swig.entry;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Entry {
    private final entry e;
    private final byte[] raw;

    Entry(entry e, byte[] raw) {
        this.e = e;
        this.raw = raw;
    }

    public static Entry fromMap(Map<String, ?> map) {
        return new Entry(new entry(new LinkedHashMap<String, Object>(map)), null);
    }

    public byte[] bencode() {
        // Returns a copy of the stored bytes, while jlibtorrent always bencodes the entry.
        return raw != null ? raw.clone() : e.bencode().data();
    }

    public entry swig() {
        return e;
    }
}
