/*
 * Mutable record for one torrent entry: hash, save path, magnet link, name, numeric id, a state
 * code and file priorities stored as a single string.
 */
package com.galberia.torrentwiz.models;

public class Account {
    private String hash, savePath;
    private String magnet;
    private String name;
    private int id;
    /**
     * Kept as one string, not an array; its format is left to callers.
     */
    private String filePriorities;
    /**
     * State defaults to 3 until setState changes it.
     */
    private int state = 3;

    /**
     * Leaves every field except state unset: the strings are null and id is 0.
     */
    public Account() {
    }

    /**
     * Sets only the hash and save path; name, magnet and file priorities stay null and id stays 0.
     */
    public Account(String hash, String savePath) {
        this.hash = hash;
        this.savePath = savePath;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getMagnet() {
        return magnet;
    }

    public void setMagnet(String magnet) {
        this.magnet = magnet;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFilePriorities() {
        return filePriorities;
    }

    public void setFilePriorities(String filePriorities) {
        this.filePriorities = filePriorities;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
