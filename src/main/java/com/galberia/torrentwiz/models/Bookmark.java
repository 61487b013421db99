package com.galberia.torrentwiz.models;

public class Bookmark {
    private String label;
    private boolean selected = false;
    /**
     * Package-private, so classes in models can read it without the getter.
     */
    int position = 0;

    public Bookmark(String label, int position) {
        this.label = label;
        this.position = position;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean s) {
        selected = s;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
