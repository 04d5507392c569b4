/*
 * A serializable record for one post. Every field is held as a String, including views and date.
 */
package com.sytanix.app;

import java.io.Serializable;

public class PostItem implements Serializable {
    String title;
    /**
     * The list adapters parse this with the pattern yyyy-MM-dd HH:mm:ss to build relative times. A
     * value in any other shape leaves their time text empty or unchanged.
     */
    String date;
    String id;
    String imageUrl;
    String summary;
    /**
     * category and source have setters but no getters here, so other classes in the package can
     * read them only by direct field access.
     */
    String category;
    String source;
    String views;
    String author;
    String status;

    public String getDate() {
        return date;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSummary() {
        return summary;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor() {
        return author;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getViews() {
        return views;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
