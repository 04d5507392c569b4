package com.sytanix.app.DataBase;

import android.net.Uri;

/**
 * The history table (historytitle, hsitoryurl, time).
 */
public class HistoryProvider extends TableProvider {
    /**
     * The authority for the provider
     */
    public static final String AUTHORITY = "com.sytanix.app.DataBase.historyprovider";
    /**
     * The content:// style URL
     */
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/posts");

    public HistoryProvider() {
        super(DatabaseHelper.History_TABLE, CONTENT_URI);
    }
}
