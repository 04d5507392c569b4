/*
 * Pages a list of PostCard items, building one post view fragment per item through
 * PostViewFragment.newInstance with the stored context.
 */
package com.sytanix.app.Viewpost.viwpagerScroll;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.sytanix.app.Viewpost.PostCard;
import com.sytanix.app.Viewpost.PostViewFragment;

import java.util.List;

/**
 * {@link ListFragmentPagerAdapter} that shows one post fragment per post item.
 */

public class PostListPagerAdapter extends ListFragmentPagerAdapter {
    /**
     * Passed into every post fragment this adapter creates.
     */
    private final Context context;

    public PostListPagerAdapter(Context context, FragmentManager fragmentManager, List<PostCard> items) {
        super(fragmentManager, items);

        this.context = context;
    }

    @Override
    public int getItemPosition(Object object) {
        // Always recreate the pages when the data set changes.

        return POSITION_NONE;
    }

    protected Fragment createPostFragment(PostCard item) {
        return PostViewFragment.newInstance(context, item);
    }

    @Override
    protected Fragment createFragment(Object model) {
        return createPostFragment((PostCard) model);
    }
}
