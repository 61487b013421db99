// Stand-in for jlibtorrent's swig entry (a bencoded value; no native engine runs here). Values are
// held as com.dampcake:bencode gives them (Number, ByteBuffer or String, List, Map) and encoded by it.
package com.frostwire.jlibtorrent.swig;

import com.dampcake.bencode.Bencode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public final class entry {
    /**
     * Lacks libtorrent's undefined_t and preformatted_t, so type() never reports them; any value
     * that is not a Number, List or Map counts as string_t.
     */
    public enum data_type { int_t, string_t, list_t, dictionary_t }

    private static final Bencode B = new Bencode(true);
    final Object v;

    public entry(Object v) {
        this.v = v;
    }

    public static entry bdecode(byte_vector bytes) {
        Object v = null;
        try {
            v = B.decode(bytes.data(), B.type(bytes.data()));
        } catch (RuntimeException e) {
            // reported below
        }
        if (v == null)
            throw new IllegalArgumentException("not bencoded data");
        return new entry(v);
    }

    public byte_vector bencode() {
        if (v instanceof Map)
            return new byte_vector(B.encode((Map<?, ?>) v));
        if (v instanceof List)
            return new byte_vector(B.encode((List<?>) v));
        return new byte_vector(v instanceof Number ? B.encode((Number) v) : B.encode(string()));
    }

    @SuppressWarnings("unchecked")
    public string_entry_map dict() {
        return new string_entry_map((Map<String, Object>) v);
    }

    public String string() {
        if (v instanceof String)
            return (String) v;
        ByteBuffer b = ((ByteBuffer) v).duplicate();
        byte[] a = new byte[b.remaining()];
        b.get(a);
        return new String(a, StandardCharsets.UTF_8);
    }

    public data_type type() {
        return v instanceof Number ? data_type.int_t : v instanceof List ? data_type.list_t
                : v instanceof Map ? data_type.dictionary_t : data_type.string_t;
    }
}
