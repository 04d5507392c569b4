/*
 * Binds rows holding title, time and url into list_view_layout, labelling each as viewed some time
 * ago. For each row, bindView has formatTimeAgo put the relative age into timeAgo and shows it
 * after "Viewed:". It then hides the views counter and passes the url to a NetworkImageView that
 * loads through Volley's ImageLoader.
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

public class ViewedPostAdapter extends CursorAdapter {
    /**
     * Set by formatTimeAgo and read right after in bindView; null until a parse succeeds, and
     * after a failed parse it still holds the last row's text.
     */
    String timeAgo = null;
    public ViewedPostAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflate = LayoutInflater.from(context);
        View v = inflate.inflate(R.layout.list_view_layout, parent, false);
        return v;
    }
    /**
     * Walks up from seconds to minutes to hours to days, stopping at the first unit under its
     * limit (60, 60, 24). For 200,000,000 ms that is 200000 s, 3333 min, 55 h, and finally "2 days
     * ago", since each TimeUnit step truncates.
     */
    private void formatTimeAgo(Cursor cursor){
        try {
            // The pattern fits the yyyy-MM-dd HH:mm:ss text written by the table's local datetime
            // default; a value in another shape throws and leaves timeAgo unchanged.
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
     * Calling setImageUrl on every bind makes a reused row drop the earlier image request and show
     * this row's url instead.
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

        date.setText("Viewed: " + timeAgo);
        // GONE, not INVISIBLE, so the unused count view leaves no gap in the row.
        views.setVisibility(View.GONE);

        loadThumbnail(cursor,view,context);
    }




}
