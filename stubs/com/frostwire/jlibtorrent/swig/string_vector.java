// Stand-in for jlibtorrent's swig string_vector (the keys of a string_entry_map).
package com.frostwire.jlibtorrent.swig;

import java.util.List;

public final class string_vector {
    private final List<String> list;

    string_vector(List<String> list) {
        this.list = list;
    }

    public String get(int i) {
        return list.get(i);
    }

    public long size() {
        return list.size();
    }
}
