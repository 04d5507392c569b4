/*
 * Holds one media entry's id, title and image URL as plain mutable fields with getters and
 * setters, read by MediaAdapter when it binds rows.
 */
package com.sytanix.app.user.media;

public class MediaItem {

	String id;
	String title;
	String imageUrl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImageUrl() {
		return this.imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
