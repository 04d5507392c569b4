/*
 * Binds cursor rows with title, time and url columns into list_view_layout, labelling each with
 * how long ago it was loved. bindView first has formatTimeAgo store the relative time in the
 * timeAgo field. It then sets the title and the "Loved:" text and hides the views counter. Last,
 * it loads the thumbnail from the url column through Volley's image loader.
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
import com.sytanix.app.R;
import com.sytanix.app.VolleySingleton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class LovedPostAdapter extends CursorAdapter {
    /**
     * formatTimeAgo writes this and bindView reads it straight after; it stays null until a parse
     * succeeds, and after a failure it keeps the previous row's text.
     */
    String timeAgo = null;
    public LovedPostAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflate = LayoutInflater.from(context);
        View v = inflate.inflate(R.layout.list_view_layout, parent, false);
        return v;
    }
    /**
     * Chooses seconds below 60, minutes below 60, hours below 24, else days, each truncated: a row
     * saved 90,000 ms ago gives 90 s, then 1 minute, so the text reads "1 minutes ago".
     */
    private void formatTimeAgo(Cursor cursor){
        try {
            // Matches the local-time text the SQLite datetime default stores, and parses it in the
            // device time zone so the difference with now is taken in local time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // stored local time of the row
            String sharedTime = cursor.getString(cursor.getColumnIndex("time"));
            Date convertedDate = sdf.parse(sharedTime);
            Date date1 = new Date();

            //Calculate difference in milliseconds
            long diff = date1.getTime() - convertedDate.getTime();
            long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);

            if (diffSeconds>=60){
                diffSeconds = TimeUnit.MILLISECONDS.toMinutes(diff);
                if (diffSeconds>=60){
                    diffSeconds = TimeUnit.MILLISECONDS.toHours(diff);
                    if (diffSeconds >= 24) {
                        diffSeconds = TimeUnit.MILLISECONDS.toDays(diff);
                        timeAgo = diffSeconds+" days ago";
                    }else{
                        timeAgo = diffSeconds+" hours ago";
                    }
                }else {
                    timeAgo = diffSeconds+" minutes ago";
                }
            }else {
                timeAgo = diffSeconds+" seconds ago";
            }


        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Sets the URL on every bind, so a recycled row's NetworkImageView switches to this row's
     * image through the ImageLoader from VolleySingleton.
     */
    private void loadThumbnail(Cursor cursor,View view, Context context){
        NetworkImageView thumbNail = (NetworkImageView) view.findViewById(R.id.imgNetwork);
        ImageLoader imageLoader = VolleySingleton.getInstance(context).getImageLoader();
        // loading the thumbnail using networkimageview
        thumbNail.setImageUrl(cursor.getString(cursor.getColumnIndex("url")), imageLoader);
    }
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String title = cursor.getString(cursor.getColumnIndex("title"));

        formatTimeAgo(cursor);

        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(title);

        TextView date = (TextView) view.findViewById(R.id.date);
        TextView views = (TextView) view.findViewById(R.id.viewsl);

        date.setText("Loved: " + timeAgo);
        // GONE removes the count view from the layout entirely, so it takes no space in the row.
        views.setVisibility(View.GONE);

        loadThumbnail(cursor,view,context);


    }
}
