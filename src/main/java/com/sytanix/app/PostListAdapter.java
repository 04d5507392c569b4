/*
 * Renders every PostItem as one list_view_layout row with no ad slots, so list positions equal
 * indexes into items. getView reuses rows through a PostViewHolder tag, then fills in the title,
 * view count and relative time. It loads a thumbnail through the shared VolleySingleton
 * ImageLoader only when MainActivity.loadImages is set.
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

public class PostListAdapter extends ArrayAdapter<PostItem> {
    ArrayList<PostItem> items;
    /**
     * Written by updateTimeAgo and read by getView right after each call. It starts as the text
     * "null".
     */
    String timeAgo = "null";
    private Activity activity;

    public PostListAdapter(Activity activity, int layoutResourceId,
                           int textViewResourceId, ArrayList<PostItem> items) {
        super(activity, layoutResourceId, textViewResourceId, items);
        this.items = items;
        this.activity = activity;
    }

    private void updateTimeAgo(int position) {
        // The thresholds cascade from seconds up to days. A post 30 hours old gives 108000
        // seconds, 1800 minutes and 30 hours, so the days branch yields "1 days ago".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date createdAt = formatter.parse(items.get(position).getDate());
            Date now = new Date();
            if (TimeUnit.MILLISECONDS.toSeconds(now.getTime() - createdAt.getTime()) >= 60) {
                if (TimeUnit.MILLISECONDS.toMinutes(now.getTime() - createdAt.getTime()) >= 60) {
                    if (TimeUnit.MILLISECONDS.toHours(now.getTime() - createdAt.getTime()) >= 24) {
                        timeAgo = TimeUnit.MILLISECONDS.toDays(now.getTime() - createdAt.getTime()) + " days ago";
                    } else
                        timeAgo = TimeUnit.MILLISECONDS.toHours(now.getTime() - createdAt.getTime()) + " hours ago";
                } else
                    timeAgo = TimeUnit.MILLISECONDS.toMinutes(now.getTime() - createdAt.getTime()) + " minutes ago";
            } else
                timeAgo = TimeUnit.MILLISECONDS.toSeconds(now.getTime() - createdAt.getTime()) + " seconds ago";
        } catch (Exception e) {
            // On a null or unparsable date the exception is printed, and the row's time is left
            // empty.
            timeAgo = "";
            e.printStackTrace();
        }

    }

    private void loadThumbnail(int position, View convertView) {
        NetworkImageView imgNetwork = (NetworkImageView) convertView.findViewById(R.id.imgNetwork);
        ImageLoader imgloader = VolleySingleton.getInstance(getContext()).getImageLoader();

        // Setting the URL on the NetworkImageView at every bind replaces any image request left
        // over from a recycled row.
        imgNetwork.setImageUrl(items.get(position).getImageUrl(), imgloader);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final PostViewHolder holder;
        // A new row is inflated only when the list offers nothing to recycle. The holder saved as
        // the tag caches the three TextViews.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_view_layout, parent, false);
            holder = new PostViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PostViewHolder) convertView.getTag();
        }

        if (MainActivity.loadImages) {
            loadThumbnail(position, convertView);
        }

        // Html.fromHtml turns markup or entities in the title into styled text.
        holder.titleView.setText(Html.fromHtml(items.get(position).getTitle()));
        holder.viewsView.setText("Views: "+items.get(position).getViews());
        //calculate the time lapsed for item posted
        updateTimeAgo(position);
        holder.dateView.setText(timeAgo);
        //返回此位置的视图
        return convertView;
    }

    private static class PostViewHolder {
        private TextView titleView;

        private TextView dateView;

        private TextView viewsView;

        public PostViewHolder(View view) {
            this.titleView = (TextView) view.findViewById(R.id.title);

            this.dateView = (TextView) view.findViewById(R.id.date);

            this.viewsView = (TextView) view.findViewById(R.id.viewsl);

        }
    }
}
