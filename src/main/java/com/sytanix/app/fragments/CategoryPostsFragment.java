/*
 * Shows a category's posts by handing the inherited recent-posts screen category-specific request
 * URLs before it builds its view.
 */
package com.sytanix.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sytanix.app.MainActivity;

public class CategoryPostsFragment extends RecentPostsFragment {

    private String tag = CategoryPostsFragment.class.getSimpleName();
    /**
     * The slug is read from MainActivity.categorySlug once, when this instance is constructed, so
     * a later change to that field does not reach an existing fragment.
     */
    private String firstPageUrl = "https://posts.example/apixyzv1/get_category_posts/?include=title,thumbnail,custom_fields,date&slug="+ MainActivity.categorySlug;
    /**
     * The same query, ending with a page parameter that has no value.
     */
    private String pagedUrl = "https://posts.example/apixyzv1/get_category_posts/?include=title,thumbnail,custom_fields,date&slug="+ MainActivity.categorySlug +"&page=";

    public CategoryPostsFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Runs before the parent's onCreateView so the URLs are in place when it executes.
        setUrls(tag, firstPageUrl, pagedUrl);

        return super.onCreateView(inflater,container,savedInstanceState  );
    }

}
