// Stand-in for jlibtorrent's FileStorage: the files of a torrent, in order, with their paths
// (starting with the torrent name for multi-file torrents) and sizes.
package com.frostwire.jlibtorrent;

import java.util.ArrayList;
import java.util.List;

public final class FileStorage {
    private final List<String> paths = new ArrayList<>();
    private final List<Long> sizes = new ArrayList<>();
    private final List<Long> offsets = new ArrayList<>();
    /**
     * A bare field here, where jlibtorrent's FileStorage exposes a totalSize() method.
     */
    long totalSize;

    void add(String path, long size) {
        paths.add(path);
        sizes.add(size);
        offsets.add(totalSize);
        totalSize += size;
    }

    public int numFiles() {
        return paths.size();
    }

    public String filePath(int i) {
        return paths.get(i);
    }

    public String fileName(int i) {
        return paths.get(i).substring(paths.get(i).lastIndexOf('/') + 1);
    }

    public long fileSize(int i) {
        return sizes.get(i);
    }

    long fileOffset(int i) {
        return offsets.get(i);
    }
}
