package com.sytanix.app.Viewpost.imageview;

import android.content.Context;
import android.support.v4.view.p;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.a.a.t;
import com.sytanix.app.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;

/**
 * Pager adapter showing zoomable images loaded from a list of URLs.
 */
public class ImagePagerAdapter extends p {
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
    public int b() {
        return imageUrls.size();
    }

    @Override
    public Object a(ViewGroup container, final int position) {
        View itemView = inflater.inflate(R.layout.imageview, container, false);
         progressView = itemView.findViewById(R.id.progress);
        largeImageView = (ImageViewTouch) itemView.findViewById(R.id.large_image);

        largeImageView.setSingleTapListener(listener);
        largeImageView.setDisplayType(it.sephiroth.android.library.imagezoom.a_2.a_3.FIT_TO_SCREEN);
        t.a(listener).a(imageUrls.get(position)).a(largeImageView);

        ((ViewGroup) container).addView(itemView);

        return itemView;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        ((ViewGroup) container).removeView((FrameLayout) object);
    }

    @Override
    public boolean a(View view, Object object) {
        return view == ((FrameLayout) object);
    }
}
