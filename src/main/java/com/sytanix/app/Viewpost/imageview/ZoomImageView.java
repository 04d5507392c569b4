/*
 * Full-screen activity that pages through a list of image URLs passed in its intent. It starts at
 * a given index and closes on a single tap on any image.
 */
package com.sytanix.app.Viewpost.imageview;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.sytanix.app.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;

public class ZoomImageView extends Activity implements ImageViewTouch.OnImageViewTouchSingleTapListener {
    private String url;
    public ArrayList<String> imageList;
    public int imagePosition;

    private ViewPager pager;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zoom_image_view);
        url = getIntent().getStringExtra("url_key");
        // The "imagelist" extra must be a serialized ArrayList of URL strings, and "imgpos" falls
        // back to 0 when absent.
        imageList = (ArrayList<String>) getIntent().getSerializableExtra("imagelist");
        imagePosition = getIntent().getIntExtra("imgpos", 0);

        // Reading this entry throws if the list is missing or the index is outside it, e.g. imgpos
        // 5 with three images.
        Log.d("imagelist", imageList.get(imagePosition));

        pager = (ViewPager) findViewById(R.id.pager);

        ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(ZoomImageView.this, imageList, ZoomImageView.this);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(imagePosition);


    }

    @Override
    public void onSingleTapConfirmed() {
        finish();
    }
}
