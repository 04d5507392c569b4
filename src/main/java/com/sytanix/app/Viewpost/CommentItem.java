/*
 * Holds one comment's author name, HTML content and avatar URL. UserComments fills it from the
 * JSON response or from local input, and CommentAdapter reads it to draw a row; any field that is
 * never set stays null.
 */
package com.sytanix.app.Viewpost;

public class CommentItem {
    String authorName;
    String content;
    String avatarUrl;


    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
