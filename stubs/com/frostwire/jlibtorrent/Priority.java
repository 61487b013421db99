// Stand-in for jlibtorrent's Priority: libtorrent's download priorities 0 (skip) to 7.
package com.frostwire.jlibtorrent;

public enum Priority {
    IGNORE, LOW, TWO, THREE, NORMAL, FIVE, SIX, TOP_PRIORITY;

    public static Priority fromSwig(int value) {
        if (value < 0 || value >= values().length)
            throw new IllegalArgumentException("no priority " + value);
        return values()[value];
    }

    public int swig() {
        return ordinal();
    }
}
