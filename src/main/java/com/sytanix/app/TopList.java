/*
 * Turns a list of PostItem objects into rows where every fifth position, starting at 0, uses the
 * featured layout and the rest use top_view_layout. getViewTypeCount and getItemViewType tell the
 * ListView about the two layouts, so it only passes getView a recycled row of the matching kind.
 * getView then fills the title and the optional thumbnail, and fills the date string only on
 * normal rows.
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

public class TopList extends ArrayAdapter<PostItem> {
    public static final String PREFS_NAME = "postID";
    /**
     * Values returned by getItemViewType; they must lie between 0 and getViewTypeCount() - 1.
     */
    public static final int Featured = 0;
    public static final int NORMAL = 1;
    ArrayList<PostItem> postList;
    private Activity context;
    String timetext = "null";
    String postID;

    public TopList(Activity context, int resource, int textViewResourceId, ArrayList<PostItem> objects) {
        super(context, resource, textViewResourceId, objects);
        this.postList = objects;
        this.context = context;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType can return, since the ListView
        // keeps a separate recycle pool for each type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0, 5, 10 and so on are featured; position 7 gives 7 % 5 = 2, so it is normal.
        return (position == 0 || position % 5 == 0) ? Featured : NORMAL;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;//to reference the child views for later actions
        if (convertView == null) {
            // Uses the same test as getItemViewType, so a newly inflated row gets the layout its
            // type promises. Recycled rows already arrive with the matching layout.
            if(position == 0 || position % 5 == 0) {
                // With a null parent, the layout params declared on the XML root are not applied
                // to the inflated view.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.featuredlayout, null);
            }else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.top_view_layout, null);
            }
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Gated by the global MainActivity.loadImages flag; when it is false the row's
        // NetworkImageView is not updated.
        if (MainActivity.loadImages) {
            setImageThumbnail(position, convertView);
        }

        holder.title.setText( Html.fromHtml(postList.get(position).getTitle()) );
        // Featured rows get no date text; normal rows show the item's date string exactly as
        // stored, not turned into a relative age.
        if (position == 0 || position % 5 == 0) {}else{
            holder.date.setText( postList.get(position).getDate() );
        }

        return convertView;
    }

    private static class ViewHolder {
        private TextView title;
        private TextView date;
        public ViewHolder(View v) {
            title = (TextView) v.findViewById(R.id.title);
            // Looks up datef in both layouts, but getView only writes to it on normal rows.
            date = (TextView) v.findViewById(R.id.datef);
        }
    }

    private void setImageThumbnail(int position, View listViewItem){
        NetworkImageView netImgView = (NetworkImageView) listViewItem.findViewById(R.id.imgNetwork);
        ImageLoader imageLoader = VolleySingleton.getInstance(getContext()).getImageLoader();
        netImgView.setImageUrl(postList.get(position).getImageUrl(), imageLoader);
    }

    /**
     * Parses the item's date in the default time zone and stores a truncated age in timetext,
     * stepping through seconds, minutes and hours up to days. A post 36 hours old passes 24 h, so
     * the days branch gives "1 days ago". On a parse failure timetext keeps its previous value,
     * which starts as the text "null".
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
            e.printStackTrace();
        }

    }
}
