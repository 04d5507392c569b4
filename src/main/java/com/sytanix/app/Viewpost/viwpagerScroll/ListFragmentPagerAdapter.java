package com.sytanix.app.Viewpost.viwpagerScroll;

import android.support.v4.a.h;
import android.support.v4.a.m;
import android.support.v4.a.r;

import java.util.List;

/**
 * A {@link r} that pages fragments created from a list of items of
 * generic type {@code Item}.
 *
 * @param <Item> The type of item from which the page fragments are created.
 */
public abstract class ListFragmentPagerAdapter<Item> extends r {
    private List<Item> items;

    public ListFragmentPagerAdapter(m fragmentManager, List<Item> items) {
        super(fragmentManager);

        this.items = items;
    }

    @Override
    public h a(final int position) {
        int len = items.size();
        return createFragment(items.get(position % len));
    }

    /**
     * @param item  The model object
     * @return The fragment that will be used for the page showing the item
     */
    protected abstract h createFragment(Item item);

    @Override
    public int b() {
        return items.size();
    }
}
