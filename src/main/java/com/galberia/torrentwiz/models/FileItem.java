package com.galberia.torrentwiz.models;

public class FileItem {
    private String name;
    private String url;
    private boolean enabled;
    private String label;

    /**
     * The boolean b becomes the enabled flag, and label is stored beside it.
     */
    public FileItem(String name, String url, boolean b, String label) {
        this.name = name;
        this.url = url;
        this.enabled = b;
        this.label = label;
    }

    public String getName() {
        return name;
    }
    public String getUrl() {
        return url;
    }
}
