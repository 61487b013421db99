// Stand-in for jlibtorrent's swig announce_entry. With no network no tracker is ever verified.
package com.frostwire.jlibtorrent.swig;

public final class announce_entry {
    public boolean getVerified() {
        return false;
    }
}
