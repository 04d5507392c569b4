/*
 * Adapter that shows a list of PostItem rows, each with its title and two buttons: one opens the
 * post for editing in update_post, the other opens AuthorViewPost to view it. getView reuses
 * recycled rows through a ViewHolder stored in the view's tag. Each button passes the post's data
 * to its activity as Intent extras.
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
import com.sytanix.app.user.update_post;

import java.util.ArrayList;

public class CustomList extends ArrayAdapter<PostItem> {
    ArrayList<PostItem> postList;
    private Activity context;

    public CustomList(Activity context, int resource, int textViewResourceId, ArrayList<PostItem> objects){
        super(context, resource, textViewResourceId, objects);
        // Keeps the same list reference given to the superclass, so getView and the click handlers
        // read the rows the adapter was built with.
        this.postList = objects;
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;
        // A null convertView means nothing can be recycled, so the row is inflated and its holder
        // cached in the tag; recycled rows reuse that holder instead of looking the views up
        // again.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.user_post, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder)convertView.getTag();
        }
        // The title is parsed as HTML, so markup in it is rendered, not shown as raw text.
        holder.title.setText(Html.fromHtml(postList.get(position).getTitle()));

        //set updateBtn Listener
        holder.update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePost(postList.get(position).getId());
            }
        });
        //set viewBtn Listener
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPost(postList.get(position).getId(),postList.get(position).getTitle(),postList.get(position).getImageUrl());
            }
        });


        return convertView;
    }

    private static class ViewHolder{
        private TextView title;
        Button update, view;

        public ViewHolder(View v){
            title = (TextView) v.findViewById(R.id.userPosttitle);
            update = (Button) v.findViewById(R.id.updatePost);
            view = (Button) v.findViewById(R.id.viewpost);
        }
    }

    private void updatePost(String postID){
        Log.d("postid", "postID="+postID);
        Intent intent = new Intent(getContext(), update_post.class);
        intent.putExtra("postID",postID);
        // The static flag is read at click time, so the extra matches Profile's state when the
        // button is pressed.
        if(Profile.isUnpublished){
            intent.putExtra("actionPublish",true);
        }
        getContext().startActivity(intent);
    }

    private void viewPost(String postID,String postTitle,String thumbUrl){
        Log.d("postid", "postID="+postID);
        Intent intent = new Intent(getContext(), AuthorViewPost.class);
        intent.putExtra("title",postTitle);
        intent.putExtra("postID", postID);
        intent.putExtra("thumbUrl",thumbUrl);
        getContext().startActivity(intent);
    }
}
