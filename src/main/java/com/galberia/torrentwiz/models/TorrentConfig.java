/*
 * Holds per-torrent settings and display data: a name, a size as both a raw long and preformatted
 * text, a priority and a retry count. clone is public, so copies can be made outside the package.
 */
package com.galberia.torrentwiz.models;

public class TorrentConfig implements Cloneable {
    /**
     * Set separately from size; nothing in this class keeps the two in step.
     */
    private String sizeText;
    private String name;
    /**
     * Defaults are priority 1, zero retries and size 0 until set.
     */
    private int priority = 1;
    private int retries = 0;
    private long size = 0;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, which is enough here because every field is a
        // primitive or an immutable String.
        return super.clone();
    }

    public String getSizeText() {
        return sizeText;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
