package com.galberia.torrentwiz.models;

public class TorrentBase implements Cloneable {
    private String title;
    private String subtitle;
    /**
     * Most text fields default to "" rather than null. title and subtitle start null.
     */
    private String publisher = "";
    private String summary = "";
    private int priority;
    private long timestamp = 0;
    private String location = "";
    private String origin = "";
    private String scoreText = "";
    private long size = 0;
    private String note = "";
    private boolean flagged = false;
    private boolean hidden;

    /**
     * Public and read directly by compareByCount and compareByRank.
     */
    public int count = 0;
    public int rank = 0;

    /**
     * Shallow copy made public. Every field is a String or a primitive, so the copy shares no
     * mutable state.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * A magnet without a display name has no name until its metadata arrives; it reads as "".
     */
    public String getSubtitle() {
        return subtitle == null ? "" : subtitle;
    }

    public void setSubtitle(String option) {
        this.subtitle = option;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getScoreText() {
        return scoreText;
    }

    public void setScoreText(String scoreText) {
        this.scoreText = scoreText;
    }

    /**
     * Parses scoreText on each call. Any failure, including null or "", yields 0.0: "7.5" gives
     * 7.5 and "n/a" gives 0.0.
     */
    public double getScore() {
        double d = 0.0;
        try {
            d = Double.parseDouble(scoreText);
        } catch (Exception e) {

        }
        return d;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * All compareBy methods except compareBySubtitle sort descending: the larger value returns -1
     * and comes first.
     */
    public int compareByPriority(TorrentBase o) {
        return (this.priority == o.priority) ? 0 : (this.priority < o.priority) ? 1 : -1;
    }

    public int compareByTimestamp(TorrentBase o) {
        return (this.timestamp == o.timestamp) ? 0 : (this.timestamp < o.timestamp) ? 1 : -1;
    }

    public int compareByRank(TorrentBase o) {
        return (this.rank == o.rank) ? 0 : (this.rank < o.rank) ? 1 : -1;
    }

    public int compareByCount(TorrentBase o) {
        return (this.count == o.count) ? 0 : (this.count < o.count) ? 1 : -1;
    }

    /**
     * Reparses both scores on every comparison. Unparsable text counts as 0.0, so it ties with a
     * real score of 0.
     */
    public int compareByScore(TorrentBase o) {
        return (this.getScore() == o.getScore()) ? 0 : (this.getScore() < o.getScore()) ? 1 : -1;
    }

    /**
     * Ascending, unlike the other comparisons.
     */
    public int compareBySubtitle(TorrentBase r2) {
        return getSubtitle().compareTo(r2.getSubtitle());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
