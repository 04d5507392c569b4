package com.sytanix.app.DataBase;

import android.net.Uri;

/**
 * Favourite posts (table posts): postid, title, url (thumbnail), data (the post's JSON) and time.
 */
public class PostProvider extends TableProvider {
    /**
     * The authority for the provider
     */
    public static final String AUTHORITY = "com.sytanix.app.DataBase.postprovider";
    /**
     * The content:// style URL
     */
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/posts");

    public PostProvider() {
        super(DatabaseHelper.Post_TABLE, CONTENT_URI);
    }
}
