// Stand-in for jlibtorrent's swig error_code: 0 means no error.
package com.frostwire.jlibtorrent.swig;

public final class error_code {
    int value;

    public int value() {
        return value;
    }
}
