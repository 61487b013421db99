package com.galberia.torrentwiz.models;

public class TorrentConfig implements Cloneable {
    private String path;
    private String name;
    /**
     * Defaults are mode 1, zero retries and timestamp 0 until set.
     */
    private int mode = 1;
    private int retries = 0;
    private long timestamp = 0;

    /**
     * Shallow copy through Object.clone, made public so callers can use it. All fields are Strings
     * or primitives, so the copy shares nothing mutable.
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
