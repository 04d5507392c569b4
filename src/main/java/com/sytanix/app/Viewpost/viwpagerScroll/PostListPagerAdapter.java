package com.sytanix.app.Viewpost.viwpagerScroll;

import android.content.Context;
import android.support.v4.a.h;
import android.support.v4.a.m;

import com.sytanix.app.Viewpost.PostItem;
import com.sytanix.app.Viewpost.PostViewFragment;

import java.util.List;

/**
 * {@link ListFragmentPagerAdapter} that shows one post fragment per post item.
 */

public class PostListPagerAdapter extends ListFragmentPagerAdapter {
    private final Context context;

    public PostListPagerAdapter(Context context, m fragmentManager, List<PostItem> items) {
        super(fragmentManager, items);

        this.context = context;
    }

    @Override
    public int a(Object object) {
        // Always recreate the pages when the data set changes.

        return -2;
    }

    protected h createPostFragment(PostItem item) {
        return PostViewFragment.newInstance(context, item);
    }

    @Override
    protected h createFragment(Object model) {
        return createPostFragment((PostItem) model);
    }
}
