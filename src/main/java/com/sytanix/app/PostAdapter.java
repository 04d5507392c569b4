/*
 * Lists PostItem rows and, while showAds is true, mixes in banner ads. Position 0 is an empty
 * spacer, every adInterval-th position is an AdView, and every other position shows a post mapped
 * back to its index in items. A post row shows the title, view count and relative time, plus a
 * Volley thumbnail when MainActivity.loadImages is set. A failed ad load turns showAds off and
 * refreshes the list, after which positions map one-to-one onto posts.
 */
package com.sytanix.app;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class PostAdapter extends ArrayAdapter<PostItem> {
    ArrayList<PostItem> items;
    /**
     * Shared scratch field that updateTimeAgo writes and getView reads right after. It starts as
     * the text "null".
     */
    String timeAgo = "null";
    private Activity activity;
    /**
     * Spacing of ad slots, used by getItemViewType, the position mapping and the post-row test.
     */
    public int adInterval = 5;
    private String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    public boolean showAds = true;
    private int adjustedPosition = 0;

    public PostAdapter(Activity activity, int layoutResourceId,
                       int textViewResourceId, ArrayList<PostItem> items) {
        super(activity, layoutResourceId, textViewResourceId, items);
        this.items = items;
        this.activity = activity;

        //广告单元id从字符串资源中读取
        adUnitId = activity.getResources().getString(R.string.RecentBanner);
    }


    //将帖子的发布时间转化为“几个小时之前”类型
    private void updateTimeAgo(int position) {
        // Picks the largest unit that reaches a whole count. A post 90 minutes old gives 5400
        // seconds and 90 minutes, both at least 60, but only 1 hour, which is below 24, so the
        // text is "1 hours ago".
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
            // A null or unparsable date lands here and leaves the row's time empty.
            timeAgo = "";
            e.printStackTrace();
        }

    }

    //加载帖子缩略图
    private void loadThumbnail(int position, View convertView) {
        NetworkImageView imgNetwork = (NetworkImageView) convertView.findViewById(R.id.imgNetwork);
        ImageLoader imgloader = VolleySingleton.getInstance(getContext()).getImageLoader();

        imgNetwork.setImageUrl(items.get(position).getImageUrl(), imgloader);
    }

    /**
     * With adInterval 5, the spacer at position 0 reports type 2, positions 5 and 10 report type 0,
     * and positions 1 to 4 and 6 to 9 report type 1. With ads off, every position is type 1.
     */
    @Override
    public int getItemViewType(int position) {
        // 显示广告时，位置0为空白类型（2），每隔adInterval项为广告类型（0），其余为帖子类型（1）
        if (showAds && (position == 0 || position % adInterval == 0))
            return position == 0 ? 2 : 0;
        else
            return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The mapping below subtracts the leading spacer and one slot for each completed interval,
        // using integer division. Position 3 gives 3 - 0 - 1 = 2, position 6 gives 6 - 1 - 1 = 4,
        // and position 11 gives 11 - 2 - 1 = 8. So posts 0 to 3 sit at positions 1 to 4, and post
        // 4 follows the ad at 5.
        Log.d("adpos", "overall: " + position);

        // 扣除广告所占的位置，得到帖子在列表中的下标
        if (showAds)
            adjustedPosition = position - (int) Math.ceil(position / adInterval) - 1;
        else
            adjustedPosition = position;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final AdPostViewHolder holder;
        // Ad and spacer views are built and returned only when no recycled view is given. Post
        // rows get an AdPostViewHolder stored as the view tag, so a reused row skips the
        // findViewById lookups.
        if (convertView == null) {
            if (showAds && (position % adInterval == 0)) {
                Log.d("adpos", "enter" + position);

                if (position == 0) {
                    //位置0使用空白视图
                    convertView= inflater.inflate(R.layout.empty_view,parent,false);
                    return convertView;
                } else {
                    //在列表中插入横幅广告
                    Log.d("adpos", "create" + position);

                    AdView ad = new AdView(activity);
                    convertView = ad;
                    ad.setAdSize(AdSize.BANNER);
                    ad.setAdUnitId(adUnitId);

                    //按屏幕密度设置广告视图的高度
                    int adHeight = Math.round(activity.getResources().getDisplayMetrics().density * AdSize.BANNER.getHeight());
                    ad.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, adHeight));

                    AdRequest request = new AdRequest.Builder().build();

                    ad.loadAd(request);

                    ad.setAdListener(new AdListener() {
                        //广告加载失败时不再显示广告
                        @Override
                        public void onAdFailedToLoad (int errorCode){
                            // Turning showAds off changes getItemViewType, getViewTypeCount and
                            // the position mapping, and notifyDataSetChanged makes the list redraw
                            // with posts at their plain indices.
                            showAds = false;
                            notifyDataSetChanged();
                        }
                        @Override
                        public void onAdLoaded() {}
                        @Override
                        public void onAdOpened() {}
                        @Override
                        public void onAdLeftApplication() {}
                    });
                    return convertView;

                }

            } else {
                convertView = inflater.inflate(R.layout.list_view_layout, parent, false);
                holder = new AdPostViewHolder(convertView);
                convertView.setTag(holder);
            }
        } else {
            holder = (AdPostViewHolder) convertView.getTag();
        }


        // This is the same test as getItemViewType, so only post positions fill the holder, and ad
        // or spacer views are returned as built.
        if (!showAds || !(position == 0 || position % adInterval == 0)) {
            if (MainActivity.loadImages) {
                loadThumbnail(adjustedPosition, convertView);
            } else {
                ((NetworkImageView) convertView.findViewById(R.id.imgNetwork)).setImageUrl(null, null);
            }

            holder.titleView.setText(Html.fromHtml(items.get(adjustedPosition).getTitle()));
            holder.viewsView.setText("Views: " + items.get(adjustedPosition).getViews());
            //calculate the time lapsed for item posted
            updateTimeAgo(adjustedPosition);
            holder.dateView.setText(timeAgo);



        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // While ads are on there are three types, ad, post and spacer, so the list recycles each
        // into its own pool. Once ads are off there is one type.
        return showAds ? 3 : 1;
    }

    @Override
    public int getCount() {
        // While ads are on, the spacer and ad slots take one position in every adInterval, so the
        // list needs that many more positions for every post to reach a row.
        int count = items.size();
        return (showAds && count > 0) ? count + (count - 1) / (adInterval - 1) + 1 : count;
    }

    private static class AdPostViewHolder {
        private TextView titleView;
        private TextView dateView;
        private TextView viewsView;
        private int position = -1;


        public AdPostViewHolder(View view) {
            this.titleView = (TextView) view.findViewById(R.id.title);
            this.dateView = (TextView) view.findViewById(R.id.date);
            this.viewsView = (TextView) view.findViewById(R.id.viewsl);

        }

    }
}
