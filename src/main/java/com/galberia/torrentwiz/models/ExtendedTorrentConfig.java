package com.galberia.torrentwiz.models;

public class ExtendedTorrentConfig extends TorrentConfig {
    private String label;
    private int count;
    private long size;

    /**
     * Keeps the inherited shallow copy. The added fields are a String and primitives, so the copy
     * is still independent.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
