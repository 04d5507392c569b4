/*
 * Defines and opens the app's SQLite database with five tables: posts, authorposts, postViewed,
 * history and draftposts. Each table is keyed by an autoincrementing _id and stamped with a time
 * column. The public table names and column arrays let providers and adapters name tables and
 * build projections without repeating strings. onCreate builds every table on a fresh install.
 * onUpgrade adds only the tables introduced after an older schema, and its cases chain so a
 * database several versions behind receives each step in turn.
 */
package com.sytanix.app.DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 3;
    // Database Name
    private static final String DATABASE_NAME = "favourite_post.db";
    // Table Name
    public static final String Post_TABLE = "posts";
    public static final String History_TABLE = "history";
    public static final String AuthorPost_TABLE = "authorposts";
    public static final String PostViewed_TABLE = "postViewed";
    public static final String DraftPost_TABLE = "draftposts";
    //column of post
    public static final String[] postColumns = {
            "_id",
            "postid",
            "title",
            "url",
            "data",
            "time"
    };
    public static final String[] postViewedColumns = {
            "_id",
            "postid",
            "title",
            "url",
            "time"
    };
    public static final String[] authorPostColumns = {
            "_id",
            "postid",
            "time"
    };
    /**
     * These names must match the CREATE statements exactly, including the spelling hsitoryurl, or
     * a query using this array names a column the table doesn't have.
     */
    public static final String[] historyColumns = {
            "_id",
            "historytitle",
            "hsitoryurl",
            "time"
    };
    /**
     * Holds the same names as the draftposts table but lists tags before categories; a projection
     * returns columns in the array's order, not the table's.
     */
    public static final String[] draftColumns = {
            "_id",
            "title",
            "postid",
            "url",
            "tags",
            "categories",
            "time"
    };
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet; IF NOT EXISTS lets each statement pass
     * over a table that is already there.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQL statement to create post table
        String CREATE_Post_TABLE = "CREATE TABLE IF NOT EXISTS " + Post_TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "postid TEXT,"
                + "title TEXT,"
                + "url TEXT,"
                + "data TEXT,"
                + "time TEXT DATE DEFAULT (datetime('now','localtime'))"
                + ")";
        // SQL statement to create author post table
        String CREATE_AuthorPost_TABLE = "CREATE TABLE IF NOT EXISTS " + AuthorPost_TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "postid TEXT,"
                + "time TEXT DATE DEFAULT (datetime('now','localtime'))"
                + ")";
        String CREATE_PostViewed_TABLE = "CREATE TABLE IF NOT EXISTS " + PostViewed_TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "postid TEXT,"
                + "title TEXT,"
                + "url TEXT,"
                + "time TEXT DATE DEFAULT (datetime('now','localtime'))"
                + ")";
        String CREATE_History_TABLE = "CREATE TABLE IF NOT EXISTS " + History_TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "historytitle TEXT,"
                + "hsitoryurl TEXT,"
                + "time TEXT DATE DEFAULT (datetime('now','localtime'))"
                + ")";
        String CREATE_DRAFT_TABLE = "CREATE TABLE IF NOT EXISTS " + DraftPost_TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "title TEXT,"
                + "postid TEXT,"
                + "url TEXT,"
                + "categories TEXT,"
                + "tags TEXT,"
                + "time TEXT DATE DEFAULT (datetime('now','localtime'))"
                + ")";

        // Each time default, datetime('now','localtime'), stores device local time as text shaped
        // yyyy-MM-dd HH:mm:ss, which the list adapters parse back to show how long ago a row was
        // written.
        db.execSQL(CREATE_Post_TABLE);
        db.execSQL(CREATE_AuthorPost_TABLE);
        db.execSQL(CREATE_PostViewed_TABLE);
        db.execSQL(CREATE_History_TABLE);
        db.execSQL(CREATE_DRAFT_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no break between the cases, so a version 1 database runs the version 2 step and
        // then the version 3 step; an old version with no case changes nothing.
        switch(oldVersion) {
            // Brings a version 1 database forward by creating the authorposts and history tables
            // with the same layout onCreate uses.
            case 1:
                // Upgrade to version 2
                String CREATE_AuthorPost_TABLE = "CREATE TABLE IF NOT EXISTS " + AuthorPost_TABLE + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "postid TEXT,"
                        + "time TEXT DATE DEFAULT (datetime('now','localtime'))"
                        + ")";
                db.execSQL(CREATE_AuthorPost_TABLE);
                String CREATE_History_TABLE = "CREATE TABLE IF NOT EXISTS " + History_TABLE + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "historytitle TEXT,"
                        + "hsitoryurl TEXT,"
                        + "time TEXT DATE DEFAULT (datetime('now','localtime'))"
                        + ")";
                db.execSQL(CREATE_History_TABLE);
            // Reached directly from version 2 or by falling through from case 1; creates the
            // draftposts table, matching the onCreate definition.
            case 2:
                String CREATE_DRAFT_TABLE = "CREATE TABLE IF NOT EXISTS " + DraftPost_TABLE + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "title TEXT,"
                        + "postid TEXT,"
                        + "url TEXT,"
                        + "categories TEXT,"
                        + "tags TEXT,"
                        + "time TEXT DATE DEFAULT (datetime('now','localtime'))"
                        + ")";

                db.execSQL(CREATE_DRAFT_TABLE);
                // Upgrade to version 3
                break;
        }
    }
}
