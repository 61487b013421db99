// Stand-in for jlibtorrent's swig posix_wrapper: the engine's file calls, done here with plain
// java.io. An app subclass set through libtorrent.set_posix_wrapper receives the stand-in's calls.
package com.frostwire.jlibtorrent.swig;

import java.io.File;
import java.io.IOException;

public class posix_wrapper {
    private static final int O_CREAT = 0100;

    /**
     * Returns 0 on success, not a file descriptor as POSIX open does; mode is ignored and no file
     * is left open.
     */
    public int open(String path, int flags, int mode) {
        File f = new File(path);
        try {
            return f.isFile() || ((flags & O_CREAT) != 0 && f.createNewFile()) ? 0 : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    public int stat(String path, posix_stat_t buf) {
        File f = new File(path);
        if (!f.exists())
            return -1;
        buf.setMode(f.isDirectory() ? 0040000 : 0100000);
        buf.setSize(f.length());
        long seconds = f.lastModified() / 1000;
        buf.setAtime(seconds);
        buf.setMtime(seconds);
        buf.setCtime(seconds);
        return 0;
    }

    public int mkdir(String path, int mode) {
        return new File(path).mkdir() ? 0 : -1;
    }

    public int rename(String oldPath, String newPath) {
        return new File(oldPath).renameTo(new File(newPath)) ? 0 : -1;
    }

    public int remove(String path) {
        return new File(path).delete() ? 0 : -1;
    }

    public void swigReleaseOwnership() {
    }
}
