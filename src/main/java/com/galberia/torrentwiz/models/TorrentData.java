package com.galberia.torrentwiz.models;

import com.frostwire.jlibtorrent.TorrentInfo;

public class TorrentData {
    private TorrentInfo info;
    private boolean downloading;
    private String savePath;
    private int[] selectedFiles;
    private String magnet;
    private String comment;
    /**
     * Stays null until setErrorMessage is called.
     */
    private String errorMessage = null;

    /**
     * Returns the stored array itself, not a copy, so changes made by the caller show up here.
     * Null when no selection was set.
     */
    public int[] getSelectedFiles() {
        return selectedFiles == null ? null : selectedFiles;
    }

    public void setSelectedFiles(int[] selectedFiles) {
        this.selectedFiles = selectedFiles;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public TorrentInfo getInfo() {
        return info;
    }

    public void setInfo(TorrentInfo info) {
        this.info = info;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getMagnet() {
        return magnet;
    }

    public void setMagnet(String magnet) {
        this.magnet = magnet;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
