// Stand-in for jlibtorrent's swig libtorrent globals: holds the posix_wrapper the engine's own
// stat/mkdir/rename/remove calls go through (plain java.io until the app sets one).
package com.frostwire.jlibtorrent.swig;

public final class libtorrent {
    private static volatile posix_wrapper posix = new posix_wrapper();

    public static void set_posix_wrapper(posix_wrapper wrapper) {
        posix = wrapper;
    }

    public static posix_wrapper get_posix_wrapper() {
        return posix;
    }
}
