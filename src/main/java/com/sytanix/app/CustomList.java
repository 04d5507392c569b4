/*
 * Turns a list of PostItem objects into list rows. Each row shows an HTML-rendered title, a view
 * count and a relative age such as "3 hours ago". When MainActivity.loadImages is set, a row also
 * shows a thumbnail fetched through the shared Volley image loader. getView reuses recycled rows
 * through a ViewHolder kept in the row's tag, then calls getDate, which leaves its text in
 * timetext for getView to read next.
 */
package com.sytanix.app;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CustomList extends ArrayAdapter<PostItem> {
    /**
     * The same list object handed to the ArrayAdapter superclass; getView reads items from it by
     * position.
     */
    ArrayList<PostItem> postList;
    private Activity context;
    /**
     * Shared by all rows. getDate writes it and getView reads it straight after; a row whose date
     * fails to parse gets an empty text.
     */
    String timetext = "null";

    public CustomList(Activity context, int resource, int textViewResourceId, ArrayList<PostItem> objects) {
        super(context, resource, textViewResourceId, objects);
        this.postList = objects;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;//to reference the child views for later actions
        // With no recycled row, a new one is inflated and its child views are looked up once and
        // cached in the tag. Recycled rows reuse that holder without calling findViewById again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_view_layout, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The thumbnail is set only while the global MainActivity.loadImages flag is true;
        // otherwise the row's NetworkImageView is not updated.
        if (MainActivity.loadImages) {
            setImageThumbnail(position, convertView);
        }

        // Html.fromHtml turns markup and entities in the title into styled text.
        holder.title.setText( Html.fromHtml(postList.get(position).getTitle()) );
        holder.views.setText("Views: " + postList.get(position).getViews());
        // Must run before the next line, since getDate reports its result only through the shared
        // timetext field.
        getDate(position);
        holder.date.setText(timetext);

        return convertView;
    }

    private static class ViewHolder {
        private TextView title;
        private TextView date;
        private TextView views;
        public ViewHolder(View v) {
            title = (TextView) v.findViewById(R.id.title);
            date = (TextView) v.findViewById(R.id.date);
            views = (TextView) v.findViewById(R.id.viewsl);
        }
    }

    private void setImageThumbnail(int position, View listViewItem){
        NetworkImageView netImgView = (NetworkImageView) listViewItem.findViewById(R.id.imgNetwork);
        ImageLoader imageLoader = VolleySingleton.getInstance(getContext()).getImageLoader();
        netImgView.setImageUrl(postList.get(position).getImageUrl(), imageLoader);
    }

    /**
     * Parses the item's date in the device's default time zone and picks the largest unit that
     * fits, truncating each value: seconds under 60 s, minutes under 60 min, hours under 24 h,
     * else days. For a post 90 minutes old the gap is 5,400,000 ms, which is 5400 s and 90 min, so
     * it falls to the hours branch and gives "1 hours ago". A date later than now gives a negative
     * count in the seconds branch.
     */
    private void getDate(int position){
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date termDate = sdf.parse(postList.get(position).getDate());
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
            timetext = "";
            e.printStackTrace();
        }

    }
}
