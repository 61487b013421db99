// Stand-in for jlibtorrent's swig string_entry_map: a live view of a bencoded dictionary.
package com.frostwire.jlibtorrent.swig;

import java.util.ArrayList;
import java.util.Map;

public final class string_entry_map {
    private final Map<String, Object> m;

    string_entry_map(Map<String, Object> m) {
        this.m = m;
    }

    public boolean has_key(String key) {
        return m.containsKey(key);
    }

    public entry get(String key) {
        if (!m.containsKey(key))
            throw new IllegalArgumentException("no key " + key);
        return new entry(m.get(key));
    }

    public void set(String key, entry value) {
        m.put(key, value.v);
    }

    public string_vector keys() {
        return new string_vector(new ArrayList<>(m.keySet()));
    }
}
