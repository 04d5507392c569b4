/*
 * Full-screen activity that shows the image at the URL passed under URL_KEY, using Picasso to load
 * it into a pinch-zoomable view. The view starts scaled to fit the screen, and a single confirmed
 * tap closes the activity.
 */
package com.sytanix.app.Viewpost;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.sytanix.app.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class ZoomImageView extends Activity implements ImageViewTouch.OnImageViewTouchSingleTapListener {

	private String mImageUrl;
	private ImageViewTouch mImageViewTouch;
	private View mProgress;
	public static final String URL_KEY = "url_key";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview);
		mImageUrl = getIntent().getStringExtra(URL_KEY);
		mProgress = findViewById(R.id.progress);
		mImageViewTouch = (ImageViewTouch) findViewById(R.id.large_image);
		// The activity is its own tap listener, so onSingleTapConfirmed below is what ends it.
		mImageViewTouch.setSingleTapListener(this);
		mImageViewTouch.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		Picasso.with(this).load(mImageUrl).into(mImageViewTouch);
	}


	@Override
	public void onSingleTapConfirmed() {
		finish();
	}
}
