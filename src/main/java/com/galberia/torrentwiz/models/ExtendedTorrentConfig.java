/*
 * Adds a path, a progress value and a downloaded total to TorrentConfig.
 */
package com.galberia.torrentwiz.models;

public class ExtendedTorrentConfig extends TorrentConfig {
    private String path;
    private int progress;
    private long downloaded;

    /**
     * super.clone makes a shallow field copy, so path, progress and downloaded are copied along
     * with the inherited fields.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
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

    public long getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }
}
