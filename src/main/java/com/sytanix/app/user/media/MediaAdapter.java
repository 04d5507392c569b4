/*
 * Binds a list of media entries to rows of the media layout, each showing the entry's title in an
 * edit field, an optional network image and one button. The button's label and action both follow
 * the static post.doneButtonEnabled flag. In add mode it passes the entry's title to
 * post.insertMedia; otherwise it passes the entry's id to post.setThumbnail. Rows are recycled
 * through a view holder stored in each row's tag, and images load only when
 * MainActivity.loadImages is set.
 */
package com.sytanix.app.user.media;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.sytanix.app.MainActivity;
import com.sytanix.app.R;
import com.sytanix.app.VolleySingleton;
import com.sytanix.app.user.post;

import java.util.ArrayList;

public class MediaAdapter extends ArrayAdapter<MediaItem> {
	/**
	 * This is the same list handed to the superclass, so the positions getView receives index
	 * straight into it.
	 */
	ArrayList<MediaItem> items;
	private Activity activity;

	public MediaAdapter(Activity activity, int resource, int textViewResourceId,
			ArrayList<MediaItem> items) {
		super(activity, resource, textViewResourceId, items);
		this.items = items;
		this.activity = activity; // save activity reference
	}

	private static class MediaViewHolder {
		private EditText mediaIdView;
		Button addButton;

		public MediaViewHolder(View base) {
			this.mediaIdView = (EditText) base.findViewById(R.id.mediaId);
			this.addButton = (Button) base.findViewById(R.id.add);
		}
	}

	private void loadImage(final int position, View rowView) {
			NetworkImageView networkImageView = (NetworkImageView) rowView
					.findViewById(R.id.imgNetwork);

			// Get the ImageLoader through your singleton class.
			ImageLoader imageLoader = VolleySingleton.getInstance(getContext())
					.getImageLoader();

			networkImageView.setImageUrl(items.get(position).getImageUrl(),
					imageLoader);

	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MediaViewHolder holder;
		//ViewHolder pattern used with lists here
		LayoutInflater inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.media, parent, false);
			holder = new MediaViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (MediaViewHolder) convertView.getTag();
		}
		if(MainActivity.loadImages)
			loadImage(position, convertView);
		if (!post.doneButtonEnabled)
			holder.addButton.setText("Select");
		else
			holder.addButton.setText("Add");
		holder.mediaIdView.setText(items.get(position).getTitle());
		// A new listener is attached on every bind because a recycled row would otherwise keep its
		// closure over an old position. doneButtonEnabled is read again at click time rather than
		// taken from the label set above.
		holder.addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("clicked", "yoooo");
				if (!post.doneButtonEnabled) {
					post.setThumbnail(items.get(position).getId());
				} else {
					post.insertMedia(items.get(position).getTitle());
				}
			}
		});
		return convertView;
	}

}
