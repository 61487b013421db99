package com.galberia.torrentwiz.models;

/**
 * Descriptive metadata on top of TorrentBase. name is its own field, separate from the inherited
 * title, and created is a raw long whose unit is set by callers.
 */
public class TorrentDetails extends TorrentBase {
    private String name;
    private boolean completed;
    private long created;
    private String author;
    private String description;
    private String category;
    private int rating;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    /**
     * Finished once the wanted data is complete: the progress percent, held in priority, is 100.
     */
    public boolean isFinished() {
        return getPriority() == 100;
    }
}
