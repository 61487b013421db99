// Stand-in for jlibtorrent's swig posix_stat_t: what a posix_wrapper's stat fills in.
package com.frostwire.jlibtorrent.swig;

public final class posix_stat_t {
    private int mode;
    private long size, atime, mtime, ctime;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public void setAtime(long atime) {
        this.atime = atime;
    }

    public void setMtime(long mtime) {
        this.mtime = mtime;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }
}
