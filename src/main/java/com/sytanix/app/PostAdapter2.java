/*
 * Lists PostItem rows in two layouts. Positions 0, 5, 10 and so on use featuredlayout and show
 * only the title, while the rest use top_view_layout and also show the raw date string.
 * getItemViewType and getView apply the same position test, so the list hands back only a recycled
 * view of the matching layout. Both layouts share one FeaturedViewHolder.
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

import java.util.ArrayList;

public class PostAdapter2 extends ArrayAdapter<PostItem> {
    ArrayList<PostItem> items;
    String timeAgo = "null";
    private Activity activity;


    public PostAdapter2(Activity activity, int layoutResourceId,
                        int textViewResourceId, ArrayList<PostItem> items) {
        super(activity, layoutResourceId, textViewResourceId, items);
        this.items = items;
        this.activity = activity;
    }

    private void loadThumbnail(int position, View convertView) {
        NetworkImageView imgNetwork = (NetworkImageView) convertView.findViewById(R.id.imgNetwork);
        ImageLoader imgloader = VolleySingleton.getInstance(getContext()).getImageLoader();

        imgNetwork.setImageUrl(items.get(position).getImageUrl(), imgloader);
    }

    @Override
    public int getItemViewType(int position) {
        // 位置0及每隔5项使用featured布局（类型0），其余使用普通布局（类型1）
        return position != 0 && position % 5 != 0 ? 1 : 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        FeaturedViewHolder holder;
        if (convertView == null) {
            // Position 3 leaves a nonzero remainder and takes top_view_layout. Position 5 leaves
            // remainder 0 and takes featuredlayout.
            if (position != 0 && position % 5 != 0)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.top_view_layout, null);
            else
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.featuredlayout, null);
            holder = new FeaturedViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // The cast relies on recycling by type: with two view types, the list returns a view
            // built by the same branch, and every such view carries a FeaturedViewHolder tag.
            holder = (FeaturedViewHolder) convertView.getTag();
        }

        if (MainActivity.loadImages) {
            loadThumbnail(position, convertView);
        } else {
            ((NetworkImageView) convertView.findViewById(R.id.imgNetwork)).setImageUrl(null, null);
        }

        holder.titleView.setText(Html.fromHtml(items.get(position).getTitle()));
        // Featured rows skip the date, so holder.dateView is touched only for top_view_layout
        // rows.
        if (position != 0 && position % 5 != 0)
            holder.dateView.setText(items.get(position).getDate());


        //返回此位置的视图
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private static class FeaturedViewHolder {
        public int position = -1;
        private TextView titleView;

        private TextView dateView;

        public FeaturedViewHolder(View view) {
            this.titleView = (TextView) view.findViewById(R.id.title);
            // Both layouts are bound through this holder, and the date view is looked up by the id
            // datef.
            this.dateView = (TextView) view.findViewById(R.id.datef);
        }
    }
}
