/*
 * Binds rows of the history table, read through a Cursor, to views inflated from the history
 * layout. Each row shows the entry's title and URL, each cut to 100 characters plus "....".
 * CursorAdapter calls newView only when it has no view to recycle and calls bindView for every row
 * shown, so all per-row text is set in bindView.
 */
package com.sytanix.app.DataBase;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.sytanix.app.VolleySingleton;
import com.sytanix.app.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class HistoryList extends CursorAdapter {

    /**
     * Holds the age text from getDate; it stays null until getDate succeeds once.
     */
    String timetext = null;

    public HistoryList(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.history, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The cursor's query must include this column; getColumnIndex looks it up by name on every
        // bind.
        String postTitle = cursor.getString(cursor.getColumnIndex(DBopenHelper.HISTORY_TITLE));
        // A string of 100 or more characters keeps its first 100 and gains "....", so a
        // 100-character title becomes 104 characters. A 99-character title is left as is.
        if (postTitle.length() >= 100) {
            postTitle = postTitle.substring(0, 100) + "....";
        }

        String postUrl = cursor.getString(cursor.getColumnIndex(DBopenHelper.HISTORY_URL));
        if (postUrl.length() >= 100) {
            postUrl = postUrl.substring(0, 100) + "....";
        }

        TextView textViewTitle = (TextView) view.findViewById(R.id.Posttitle);
        textViewTitle.setText(postTitle);

        TextView textViewUrl = (TextView) view.findViewById(R.id.Posturl);
        textViewUrl.setText(postUrl);

    }

    /**
     * Loads the image found in the cursor's "url" column into the row's NetworkImageView, using
     * the app-wide Volley ImageLoader.
     */
    private void setImageThumbnail(Cursor cursor, View listViewItem, Context context){
        NetworkImageView netImgView = (NetworkImageView) listViewItem.findViewById(R.id.imgNetwork);
        ImageLoader imageLoader = VolleySingleton.getInstance(context).getImageLoader();
        netImgView.setImageUrl(cursor.getString(cursor.getColumnIndex(DBopenHelper.THUMBNAIL_URL)), imageLoader);
    }

    /**
     * Parses the cursor's "time" column with the pattern "yyyy-MM-dd hh:mm:ss" and stores a
     * truncated age in timetext. The age is in seconds under 60 s, minutes under 60 min, hours
     * under 24 h, else days, so a 50-hour gap gives "2 days ago". On failure timetext keeps its
     * previous value.
     */
    private void getDate(Cursor cursor){
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            Date termDate = sdf.parse(cursor.getString(cursor.getColumnIndex(DBopenHelper.NOTE_CREATED)));
            Date nowDate = new Date();
            if(TimeUnit.MILLISECONDS.toSeconds(nowDate.getTime() - termDate.getTime()) >= 60){
                if(TimeUnit.MILLISECONDS.toMinutes(nowDate.getTime() - termDate.getTime()) >= 60){
                    if(TimeUnit.MILLISECONDS.toHours(nowDate.getTime() - termDate.getTime()) >= 24){
                        timetext =  TimeUnit.MILLISECONDS.toDays(nowDate.getTime() - termDate.getTime()) + " days ago";
                    }else{
                        timetext = TimeUnit.MILLISECONDS.toHours(nowDate.getTime() - termDate.getTime()) + " hours ago";
                    }
                }else{
                    timetext = TimeUnit.MILLISECONDS.toMinutes(nowDate.getTime() - termDate.getTime()) + " minutes ago";
                }
            }else{
                timetext = TimeUnit.MILLISECONDS.toSeconds(nowDate.getTime() - termDate.getTime()) + " seconds ago";
            }


        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
