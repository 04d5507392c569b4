/*
 * Binds notification items to list rows. Each row is inflated once, and its three text views are
 * cached in a holder kept as the row's tag, so reused rows skip the lookups. The title is rendered
 * as HTML and the type label in bold. The thumbnail is requested through the shared Volley image
 * loader on every bind.
 */
package com.sytanix.app.fragments.notifications;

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
import com.sytanix.app.R;
import com.sytanix.app.PostItem;
import com.sytanix.app.VolleySingleton;

import java.util.ArrayList;

public class NotificationAdapter extends ArrayAdapter<PostItem> {
    private Activity activity;
    /**
     * This is the list the fragment appends to, and getView indexes it with the position the list
     * view passes in.
     */
    ArrayList<PostItem> items;

    public NotificationAdapter(Activity activity, int layout, int id, ArrayList<PostItem> items) {
        super(activity, layout, id, items);
        this.items = items;

        this.activity = activity;
    }

    /**
     * Runs on every bind, so a recycled row's image view is pointed at the current item's URL
     * rather than keeping the previous one.
     */
    private void loadThumbnail(int position, View rowView) {
        NetworkImageView networkImageView = (NetworkImageView) rowView.findViewById(R.id.imgNetwork);

        ImageLoader mImageLoader = VolleySingleton.getInstance(getContext()).getImageLoader();

        networkImageView.setImageUrl(items.get(position).getImageUrl(), mImageLoader);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        ViewHolder holder;
        if (convertView == null) {

            // The layout given to the constructor only reaches the superclass; rows are always
            // built from this one.
            convertView = inflater.inflate(R.layout.notification_tem, viewGroup, false);

            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.titleView.setText(Html.fromHtml(items.get(position).getTitle()));

        // Shows the label the fragment stores through setViews, either "Notice" or "Reply",
        // wrapped in bold tags.
        holder.viewCountView.setText(Html.fromHtml("<b>" + items.get(position).getViews() + "</b>"));
        holder.dateView.setText(items.get(position).getDate());


        loadThumbnail(position, convertView);

        return convertView;
    }

    /**
     * Holds the three text views found once per inflated row, so binding a recycled row needs no
     * findViewById calls.
     */
    private static class ViewHolder {
        private TextView titleView;
        private TextView dateView;
        private TextView viewCountView;

        public ViewHolder(View rootView) {
            this.titleView = (TextView) rootView.findViewById(R.id.title);
            this.dateView = (TextView) rootView.findViewById(R.id.date);
            this.viewCountView = (TextView) rootView.findViewById(R.id.viewsl);
        }

    }


}
