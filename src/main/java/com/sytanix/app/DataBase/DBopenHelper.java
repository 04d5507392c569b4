/*
 * Defines the schema of the local SQLite file favourite_post.db with four tables: favourite posts,
 * stored post ids, viewed posts and browsing history. Each table has an autoincrement _id and a
 * time column that SQLite fills with the local time when an insert leaves it out. The String
 * constants name the tables and columns so other code can build queries and projections from them.
 * SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is older
 * than DATABASE_VERSION.
 */
package com.sytanix.app.DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBopenHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "favourite_post.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open,
     * so each version step must then be handled there.
     */
    public static final int DATABASE_VERSION = 2;

    public static final String TABLE_FAVOURITE = "posts";
    public static final String ID = "_id";
    public static final String POST_ID = "postid";
    public static final String THUMBNAIL_URL = "url";
    public static final String DATA = "data";
    public static final String TITLE = "title";
    public static final String NOTE_CREATED = "time";

    public static final String TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_FAVOURITE + " (" +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    POST_ID + " TEXT," +
                    TITLE + " TEXT," +
                    THUMBNAIL_URL + " TEXT," +
                    DATA + " TEXT," +
                    NOTE_CREATED + " TEXT DATE DEFAULT (datetime('now','localtime'))" +
                    ")";

    public static final String TABLE_POST = "authorposts";
    public static final String ID_POST = "_id";
    public static final String AUTHOR_POST_ID = "postid";
    /**
     * Names the same "time" column as NOTE_CREATED; the CREATE statement above takes that column's
     * name from NOTE_CREATED.
     */
    public static final String STORE_DATE = "time";

    public static final String STORE_AUTHOR_POST_ID =
            "CREATE TABLE IF NOT EXISTS " + TABLE_POST + " (" +
                    ID_POST + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    AUTHOR_POST_ID + " TEXT," +
                    NOTE_CREATED + " TEXT DATE DEFAULT (datetime('now','localtime'))" +
                    ")";

    public static final String TABLE_VIEWED = "postViewed";
    public static final String IDV = "_id";
    public static final String POST_IDV = "postid";
    public static final String THUMBNAIL_URLV = "url";
    public static final String TITLEV = "title";
    public static final String NOTE_CREATEDV = "time";

    public static final String TABLE_HISTORY = "history";
    public static final String ID_HISTORY = "_id";
    public static final String HISTORY_TITLE = "historytitle";
    /**
     * The column's actual name is the text "hsitoryurl", so raw SQL must use exactly that.
     */
    public static final String HISTORY_URL = "hsitoryurl";
    public static final String HISTORY_DATE = "time";

    public static final String TABLE_VIEWED_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_VIEWED + " (" +
                    IDV + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    POST_IDV + " TEXT," +
                    TITLEV + " TEXT," +
                    THUMBNAIL_URLV + " TEXT," +
                    NOTE_CREATEDV + " TEXT DATE DEFAULT (datetime('now','localtime'))" +
                    ")";

    public static final String TABLE_HISTORY_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_HISTORY + " (" +
                    ID_HISTORY + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    HISTORY_TITLE + " TEXT," +
                    HISTORY_URL + " TEXT," +
                    HISTORY_DATE + " TEXT DATE DEFAULT (datetime('now','localtime'))" +
                    ")";

    /**
     * Projection for the posts table. Cursor lookups by getColumnIndex don't depend on this order,
     * but lookups by position do.
     */
    public static final String[] ALL_COLUMNS ={
            ID,
            POST_ID,
            TITLE,
            THUMBNAIL_URL,
            DATA,
            NOTE_CREATED
    };

    public static final String[] VIEWED_ALL_COLUMNS ={
            IDV,
            POST_IDV,
            TITLEV,
            THUMBNAIL_URLV,
            NOTE_CREATEDV
    };

    /**
     * Mixes NOTE_CREATED into the authorposts projection; it resolves to "time", the column that
     * table actually has.
     */
    public static final String[] POST_ID_COLUMS={
            ID_POST,
            AUTHOR_POST_ID,
            NOTE_CREATED
    };

    public static final String[] HISTORY_COLLUMNS ={
            ID_HISTORY,
            HISTORY_TITLE,
            HISTORY_URL,
            HISTORY_DATE
    };

    public DBopenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every statement uses IF NOT EXISTS and no table refers to another, so the order of these
        // four calls carries no dependency.
        db.execSQL(TABLE_CREATE);
        db.execSQL(STORE_AUTHOR_POST_ID);
        db.execSQL(TABLE_VIEWED_CREATE);
        db.execSQL(TABLE_HISTORY_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Only an old version of 1 is handled: authorposts and history are added, and IF NOT
        // EXISTS keeps this harmless if either table already exists. Any other old version falls
        // through with no change.
        switch(oldVersion){
            case 1:
                sqLiteDatabase.execSQL(STORE_AUTHOR_POST_ID);
                sqLiteDatabase.execSQL(TABLE_HISTORY_CREATE);
                break;
        }
    }
}
