/*
 * Adds swarm and timing figures to the common torrent fields: seed and leecher counts, a
 * downloaded total, active and seeding times, and piece information. Most of these are kept as
 * preformatted strings.
 */
package com.galberia.torrentwiz.models;

public class TorrentSummary extends TorrentBase {

    /**
     * Shadows the private eta in TorrentBase. The overrides below read and write only this
     * field, so the base class's eta is never set through them.
     */
    private String eta;
    /**
     * Seeds and leechers are strings, so callers format the counts before setting them.
     */
    private String seeds;
    private String leechers;
    /**
     * Only this subclass carries a downloaded total; TorrentBase tracks uploaded and totalSize.
     */
    private long downloaded;
    private String activeTime;
    private String seedingTime;
    private String pieces;

    public String getSeeds() {
        return seeds;
    }

    public void setSeeds(String seeds) {
        this.seeds = seeds;
    }

    public String getLeechers() {
        return leechers;
    }

    public void setLeechers(String leechers) {
        this.leechers = leechers;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    public String getActiveTime() {
        return activeTime;
    }

    public void setActiveTime(String activeTime) {
        this.activeTime = activeTime;
    }

    public String getSeedingTime() {
        return seedingTime;
    }

    public void setSeedingTime(String seedingTime) {
        this.seedingTime = seedingTime;
    }

    public String getPieces() {
        return pieces;
    }

    public void setPieces(String pieces) {
        this.pieces = pieces;
    }

    /**
     * Because setEta is overridden as well, each eta set on a TorrentSummary is read back from
     * this class's field.
     */
    @Override
    public String getEta() {
        return eta;
    }

    @Override
    public void setEta(String eta) {
        this.eta = eta;
    }

}
