package com.sytanix.app.Viewpost;

/**
 * One page of the ViewPost pager: the post's title, thumbnail URL and id, and whether its
 * PostViewFragment loads the post as soon as its view is created (false: only once it is shown).
 */
public class PostCard {
    private String title;
    private String thumbUrl;
    private String postId;
    private boolean load;

    public PostCard(String title, String thumbUrl, String postId) {
        this(title, thumbUrl, postId, true);
    }

    public PostCard(String title, String thumbUrl, String postId, boolean load) {
        this.title = title;
        this.thumbUrl = thumbUrl;
        this.postId = postId;
        this.load = load;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getPostId() {
        return postId;
    }

    public boolean shouldLoad() {
        return load;
    }
}
