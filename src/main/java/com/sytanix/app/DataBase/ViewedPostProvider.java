package com.sytanix.app.DataBase;

import android.net.Uri;

/**
 * Viewed posts (table postViewed): postid, title, url (thumbnail) and time.
 */
public class ViewedPostProvider extends TableProvider {
    /**
     * The authority for the provider
     */
    public static final String AUTHORITY = "com.sytanix.app.DataBase.viewedpostprovider";
    /**
     * The content:// style URL
     */
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/posts");

    public ViewedPostProvider() {
        super(DatabaseHelper.PostViewed_TABLE, CONTENT_URI);
    }
}
