/*
 * Holds a URL with an int status and a selection flag. The URL is fixed at construction, while
 * status and selection can change.
 */
package com.galberia.torrentwiz.models;

public class Bookmark {
    private String url;
    private boolean selected = false;
    /**
     * Package-visible, so classes in this package can read it without getStatus.
     */
    int status = 0;

    public Bookmark(String url, int status) {
        this.url = url;
        this.status = status;
    }

    public String getUrl() {
        return url;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean s) {
        selected = s;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
