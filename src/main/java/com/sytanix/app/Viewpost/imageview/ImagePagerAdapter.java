/*
 * Supplies one page per URL to a ViewPager, inflating a zoomable image view for each position and
 * loading that URL into it with Picasso. The activity passed as listener does two jobs: it
 * receives single taps on every image, and it is the context Picasso loads with. Pages are added
 * to the container when created and removed when destroyed. The object returned to the pager for
 * each page is the inflated view itself.
 */
package com.sytanix.app.Viewpost.imageview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.squareup.picasso.Picasso;
import com.sytanix.app.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;

/**
 * Pager adapter showing zoomable images loaded from a list of URLs.
 */
public class ImagePagerAdapter extends PagerAdapter {
    Context context;
    private View progressView;
    ArrayList<String> imageUrls;
    LayoutInflater inflater;
    ZoomImageView listener;

    private ImageViewTouch largeImageView;

    public ImagePagerAdapter(Context context, ArrayList<String> listUrls, ZoomImageView listener) {
        this.context = context;
        imageUrls = listUrls;
        this.listener = listener;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated without attaching (false) because the view is added to the container explicitly
        // below and then returned as the page key.
        View itemView = inflater.inflate(R.layout.imageview, container, false);
         progressView = itemView.findViewById(R.id.progress);
        largeImageView = (ImageViewTouch) itemView.findViewById(R.id.large_image);

        largeImageView.setSingleTapListener(listener);
        largeImageView.setDisplayType(it.sephiroth.android.library.imagezoom.ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        // The load runs asynchronously, so the image appears once Picasso has fetched it.
        Picasso.with(listener).load(imageUrls.get(position)).into(largeImageView);

        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page object is cast to FrameLayout here and in isViewFromObject, so the root of
        // R.layout.imageview must be a FrameLayout.
        container.removeView((FrameLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((FrameLayout) object);
    }
}
