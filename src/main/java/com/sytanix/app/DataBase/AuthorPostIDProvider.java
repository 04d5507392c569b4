package com.sytanix.app.DataBase;

import android.net.Uri;

/**
 * Ids of the posts the user has published from the app (table authorposts): postid and time.
 */
public class AuthorPostIDProvider extends TableProvider {
    /**
     * The authority for the provider
     */
    public static final String AUTHORITY = "com.sytanix.app.DataBase.authorpostidprovider";
    /**
     * The content:// style URL
     */
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/posts");

    public AuthorPostIDProvider() {
        super(DatabaseHelper.AuthorPost_TABLE, CONTENT_URI);
    }
}
