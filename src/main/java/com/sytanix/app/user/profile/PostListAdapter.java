/*
 * Binds the user's posts to rows of the user_post layout, each showing the title rendered as HTML
 * with an update button and a view button. Both buttons start activities from the adapter's
 * context. Update opens update_post with the post id, adding actionPublish when
 * Profile.isUnpublished is set. View opens ViewPost with the id, raw title, image URL and an
 * author flag. Rows are recycled through a view holder kept in each row's tag.
 */
package com.sytanix.app.user.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.sytanix.app.PostItem;
import com.sytanix.app.R;
import com.sytanix.app.Viewpost.ViewPost;
import com.sytanix.app.user.update_post;

import java.util.ArrayList;

public class PostListAdapter extends ArrayAdapter<PostItem> {

    /**
     * Same list as passed to the superclass, so getView positions index it directly.
     */
    ArrayList<PostItem> posts;
    private Activity activity;

    public PostListAdapter(Activity activity, int resource, int textViewResourceId,
                           ArrayList<PostItem> posts) {
        super(activity, resource, textViewResourceId, posts);
        this.posts = posts;
        this.activity = activity; // save activity reference
    }

    private static class PostViewHolder {
        private TextView titleView;
        Button updateButton;
        Button viewButton;

        public PostViewHolder(View base) {
            this.titleView = (TextView) base.findViewById(R.id.userPosttitle);
            this.updateButton = (Button) base.findViewById(R.id.updatePost);
            this.viewButton = (Button) base.findViewById(R.id.viewpost);
        }
    }

    private void openUpdatePost(String postID) {
        Log.d("postid", "postID=" + postID);
        Intent i = new Intent(getContext(), update_post.class);
        i.putExtra("postID", postID);
        // isUnpublished is the static flag Profile sets for its draft and pending pages. On the
        // published page the extra is left out entirely rather than set to false.
        if (Profile.isUnpublished) {
            i.putExtra("actionPublish", true);
        }
        getContext().startActivity(i);
    }

    private void openViewPost(String postID, String title, String thumbUrl) {
        Log.d("postid", "postID=" + postID);
        Intent i = new Intent(getContext(), ViewPost.class);
        // The title is sent unparsed, unlike the row, which renders it through Html.fromHtml.
        i.putExtra("title", title);
        i.putExtra("postID", postID);
        i.putExtra("thumbUrl", thumbUrl);
        i.putExtra("author", true);
        getContext().startActivity(i);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PostViewHolder holder;
        //ViewHolder pattern used with lists here
        LayoutInflater inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.user_post, parent, false);
            holder = new PostViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PostViewHolder) convertView.getTag();
        }
        holder.titleView.setText(Html.fromHtml(posts.get(position).getTitle()));
        // Listeners are replaced on each bind so a recycled row acts on its current position, not
        // the one it was first built for.
        holder.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUpdatePost(posts.get(position).getId());
            }
        });
        holder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openViewPost(posts.get(position).getId(), posts.get(position).getTitle(), posts.get(position).getImageUrl());
            }
        });
        return convertView;
    }

}
