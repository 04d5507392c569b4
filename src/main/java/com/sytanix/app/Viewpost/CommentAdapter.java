/*
 * ArrayAdapter that turns the comment list from UserComments into rows of the comments layout.
 * Each row shows the author name, the comment's HTML content and the avatar image, and it reuses
 * recycled row views through a ViewHolder stored in the view's tag.
 */
package com.sytanix.app.Viewpost;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.sytanix.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class CommentAdapter extends ArrayAdapter<CommentItem> {
    ArrayList<CommentItem> items;
    private Activity activity;

    public CommentAdapter(Activity context, int resource, ArrayList<CommentItem> objects) {
        super(context, resource, objects);
        // Holds the very list passed to the superclass, so items.get(position) always agrees with
        // what UserComments adds or clears.
        items = objects;
        activity = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder = null;
        // A fresh row is inflated only when nothing is recycled; otherwise its view lookups are
        // taken from the tag instead of calling findViewById again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.comments, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.authorView.setText(Html.fromHtml("<b>" + items.get(position).getAuthorName() + "</b><h7> says</h7>"));
        // Content is rendered as HTML because the server sends comments as markup, such as <p>
        // paragraphs.
        holder.contentView.setText(Html.fromHtml(items.get(position).getContent()));

        // avatarUrl is null for comments added locally by addComment and for authors without
        // avatar_url.
        Picasso.with(getContext()).load(items.get(position).getAvatarUrl()).noFade().into(holder.avatarView);
        return convertView;
    }

    private static class ViewHolder {
        private TextView authorView;
        private TextView contentView;
        CircleImageView avatarView;

        public ViewHolder(View v) {
            authorView = (TextView) v.findViewById(R.id.authorName);
            contentView = (TextView) v.findViewById(R.id.commentContent);
            avatarView = (CircleImageView) v.findViewById(R.id.author_image);
        }
    }
}
