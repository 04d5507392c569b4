package com.sytanix.app.Viewpost.viwpagerScroll;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * A {@link FragmentStatePagerAdapter} that pages fragments created from a list of items of
 * generic type {@code Item}.
 *
 * @param <Item> The type of item from which the page fragments are created.
 */
public abstract class ListFragmentPagerAdapter<Item> extends FragmentStatePagerAdapter {
    private List<Item> items;

    public ListFragmentPagerAdapter(FragmentManager fragmentManager, List<Item> items) {
        super(fragmentManager);

        this.items = items;
    }

    @Override
    public Fragment getItem(final int position) {
        return createFragment(items.get(position % items.size()));
    }

    /**
     * @param item  The model object
     * @return The fragment that will be used for the page showing the item
     */
    protected abstract Fragment createFragment(Item item);

    @Override
    public int getCount() {
        return items.size();
    }
}
