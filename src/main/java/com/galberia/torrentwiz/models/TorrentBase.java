package com.galberia.torrentwiz.models;

public class TorrentBase implements Cloneable {
    private String eta;
    private String name;
    /**
     * Most text fields default to "" rather than null. eta and name start null.
     */
    private String downloadSpeed = "";
    private String uploadSpeed = "";
    private int progress;
    private long totalSize = 0;
    private String status = "";
    private String peers = "";
    private String shareRatio = "";
    private long uploaded = 0;
    private String hash = "";
    private boolean selected = false;
    private boolean paused;

    /**
     * Public and read directly by compareByUploadRate and compareByDownloadRate.
     */
    public int uploadRate = 0;
    public int downloadRate = 0;

    /**
     * Shallow copy made public. Every field is a String or a primitive, so the copy shares no
     * mutable state.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * A magnet without a display name has no name until its metadata arrives; it reads as "".
     */
    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getUploadSpeed() {
        return uploadSpeed;
    }

    public void setUploadSpeed(String uploadSpeed) {
        this.uploadSpeed = uploadSpeed;
    }

    public String getDownloadSpeed() {
        return downloadSpeed;
    }

    public void setDownloadSpeed(String downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPeers() {
        return peers;
    }

    public void setPeers(String peers) {
        this.peers = peers;
    }

    public String getShareRatio() {
        return shareRatio;
    }

    public void setShareRatio(String shareRatio) {
        this.shareRatio = shareRatio;
    }

    /**
     * Parses shareRatio on each call. Any failure, including null or "", yields 0.0: "7.5" gives
     * 7.5 and "n/a" gives 0.0.
     */
    public double getRatio() {
        double d = 0.0;
        try {
            d = Double.parseDouble(shareRatio);
        } catch (Exception e) {

        }
        return d;
    }

    public long getUploaded() {
        return uploaded;
    }

    public void setUploaded(long uploaded) {
        this.uploaded = uploaded;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * All compareBy methods except compareByName sort descending: the larger value returns -1
     * and comes first.
     */
    public int compareByProgress(TorrentBase o) {
        return (this.progress == o.progress) ? 0 : (this.progress < o.progress) ? 1 : -1;
    }

    public int compareByTotalSize(TorrentBase o) {
        return (this.totalSize == o.totalSize) ? 0 : (this.totalSize < o.totalSize) ? 1 : -1;
    }

    public int compareByDownloadRate(TorrentBase o) {
        return (this.downloadRate == o.downloadRate) ? 0 : (this.downloadRate < o.downloadRate) ? 1 : -1;
    }

    public int compareByUploadRate(TorrentBase o) {
        return (this.uploadRate == o.uploadRate) ? 0 : (this.uploadRate < o.uploadRate) ? 1 : -1;
    }

    /**
     * Reparses both ratios on every comparison. Unparsable text counts as 0.0, so it ties with a
     * real ratio of 0.
     */
    public int compareByRatio(TorrentBase o) {
        return (this.getRatio() == o.getRatio()) ? 0 : (this.getRatio() < o.getRatio()) ? 1 : -1;
    }

    /**
     * Ascending, unlike the other comparisons.
     */
    public int compareByName(TorrentBase r2) {
        return getName().compareTo(r2.getName());
    }

    public String getEta() {
        return eta;
    }

    public void setEta(String eta) {
        this.eta = eta;
    }
}
