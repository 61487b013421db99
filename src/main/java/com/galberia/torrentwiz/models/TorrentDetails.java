package com.galberia.torrentwiz.models;

/**
 * Descriptive metadata on top of TorrentBase. addedTime is a raw long whose unit is set by
 * callers.
 */
public class TorrentDetails extends TorrentBase {
    private String savePath;
    private boolean sequential;
    private long addedTime;
    private String infoHash;
    private String creator;
    private String comment;
    private int fileCount;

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

    public long getAddedTime() {
        return addedTime;
    }

    public void setAddedTime(long addedTime) {
        this.addedTime = addedTime;
    }

    public String getInfoHash() {
        return infoHash;
    }

    public void setInfoHash(String infoHash) {
        this.infoHash = infoHash;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    /**
     * Finished once the wanted data is complete: the progress percent, held in priority, is 100.
     */
    public boolean isFinished() {
        return getProgress() == 100;
    }
}
