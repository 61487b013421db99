/*
 * Carries what is needed to add one torrent: a jlibtorrent TorrentInfo or a magnet link, a name, a
 * save path, a sequential flag, per-file priorities and an optional resume path. All fields start
 * unset, and nothing here checks that any one of them is present.
 */
package com.galberia.torrentwiz.models;

import com.frostwire.jlibtorrent.TorrentInfo;

public class TorrentData {
    private TorrentInfo info;
    private boolean sequential;
    private String savePath;
    private int[] priorities;
    private String magnet;
    private String name;
    /**
     * Stays null until setResumePath is called.
     */
    private String resumePath = null;

    /**
     * Returns the stored array itself, not a copy, so callers share and can change it; a null
     * field returns null.
     */
    public int[] getPriorities() {
        return priorities == null ? null : priorities;
    }

    /**
     * Stores the caller's array as given, so later changes to that array show up here.
     */
    public void setPriorities(int[] priorities) {
        this.priorities = priorities;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public boolean isSequential() {
        return sequential;
    }

    public void setSequential(boolean sequential) {
        this.sequential = sequential;
    }

    public TorrentInfo getInfo() {
        return info;
    }

    public void setInfo(TorrentInfo info) {
        this.info = info;
    }

    public String getResumePath() {
        return resumePath;
    }

    public void setResumePath(String resumePath) {
        this.resumePath = resumePath;
    }

    public String getMagnet() {
        return magnet;
    }

    public void setMagnet(String magnet) {
        this.magnet = magnet;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
