// Stand-in for jlibtorrent's MoveFlags: the move policy the app uses.
package com.frostwire.jlibtorrent;

public enum MoveFlags {
    /**
     * jlibtorrent also defines FAIL_IF_EXIST and DONT_REPLACE.
     */
    ALWAYS_REPLACE_FILES
}
