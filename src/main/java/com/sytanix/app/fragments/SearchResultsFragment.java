package com.sytanix.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sytanix.app.MainActivity;

/**
 * Fetches search result based on provided keyword from the website with pagination
 */

public class SearchResultsFragment extends RecentPostsFragment {

    /**
     * Hidden copies of the parent's settings, passed to it through setUrls.
     */
    private String tag = SearchResultsFragment.class.getSimpleName();
    /**
     * The query is read from MainActivity.searchQuery when the instance is created, so a later
     * query change needs a new fragment.
     */
    private String searchUrl = "https://blog.example/apixyzv1/get_search_results/?include=title,thumbnail,custom_fields,date&search="+ MainActivity.searchQuery;
    private String searchPageUrlPrefix = "https://blog.example/apixyzv1/get_search_results/?include=title,thumbnail,custom_fields,date&search="+MainActivity.searchQuery+"&page=";

    public SearchResultsFragment() {
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come before super.onCreateView, which starts loading from these URLs.
        setUrls(tag,searchUrl,searchPageUrlPrefix);

        return super.onCreateView(inflater, container, savedInstanceState);
    }


}
