package com.galberia.torrentwiz.models;

/**
 * Plain holder of one torrent's peer, seed and transfer figures.
 */
public class PeerStats {
    private String name;
    private int priority;
    private int progress;
    private String path;
    private int peers;
    private int seeds;
    private int downloads;
    private int uploads;
    private String hash;

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPeers() {
        return peers;
    }

    public void setPeers(int peers) {
        this.peers = peers;
    }

    public int getSeeds() {
        return seeds;
    }

    public void setSeeds(int seeds) {
        this.seeds = seeds;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sorts by descending priority: the higher value returns -1 and comes first, so 5 against 2
     * gives -1. Plain int comparison avoids the overflow that subtraction could hit.
     */
    public int compareByPriority(PeerStats o) {
        return (this.priority == o.priority) ? 0 : (this.priority < o.priority) ? 1 : -1;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getDownloads() {
        return downloads;
    }

    public void setDownloads(int downloads) {
        this.downloads = downloads;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public int getUploads() {
        return uploads;
    }

    public void setUploads(int uploads) {
        this.uploads = uploads;
    }
}
