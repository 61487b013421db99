/*
 * Bundles one peer's figures for display and sorting. The only logic is compareByDownSpeed, which
 * orders peers fastest first by their raw download speed.
 */
package com.galberia.torrentwiz.models;

/**
 * Plain holder of one peer's address, client, speeds and progress.
 */
public class PeerStats {
    private String address;
    /**
     * downSpeed is the only field compareByDownSpeed reads; payloadDownSpeed, upSpeed and the
     * other figures play no part in the order.
     */
    private int downSpeed;
    private int connectionType;
    private String client;
    private int upSpeed;
    private int progress;
    /**
     * The payload speeds are kept apart from downSpeed and upSpeed and are set by callers on their
     * own.
     */
    private int payloadDownSpeed;
    private int payloadUpSpeed;
    /**
     * Held as text, not a number, so it cannot be ordered numerically here.
     */
    private String relevance;

    public int getDownSpeed() {
        return downSpeed;
    }

    public void setDownSpeed(int downSpeed) {
        this.downSpeed = downSpeed;
    }

    public int getUpSpeed() {
        return upSpeed;
    }

    public void setUpSpeed(int upSpeed) {
        this.upSpeed = upSpeed;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Sorts by descending download speed: the higher value returns -1 and comes first, so 5 against 2
     * gives -1. Plain int comparison avoids the overflow that subtraction could hit.
     */
    public int compareByDownSpeed(PeerStats o) {
        // Equal speeds return 0, so under a stable sort such as Collections.sort tied peers keep
        // their earlier order.
        return (this.downSpeed == o.downSpeed) ? 0 : (this.downSpeed < o.downSpeed) ? 1 : -1;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public int getPayloadDownSpeed() {
        return payloadDownSpeed;
    }

    public void setPayloadDownSpeed(int payloadDownSpeed) {
        this.payloadDownSpeed = payloadDownSpeed;
    }

    public String getRelevance() {
        return relevance;
    }

    public void setRelevance(String relevance) {
        this.relevance = relevance;
    }

    public int getPayloadUpSpeed() {
        return payloadUpSpeed;
    }

    public void setPayloadUpSpeed(int payloadUpSpeed) {
        this.payloadUpSpeed = payloadUpSpeed;
    }
}
