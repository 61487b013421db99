package com.galberia.torrentwiz.models;

public class FileItem {
    private String name;
    private String savePath;
    private boolean sequential;
    private String magnet;

    /**
     * Keeps the sequential flag and the magnet link beside the name and save path.
     */
    public FileItem(String name, String savePath, boolean sequential, String magnet) {
        this.name = name;
        this.savePath = savePath;
        this.sequential = sequential;
        this.magnet = magnet;
    }

    public String getName() {
        return name;
    }
    public String getSavePath() {
        return savePath;
    }
}
