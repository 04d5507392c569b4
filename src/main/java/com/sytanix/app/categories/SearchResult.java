/*
 * Fragment that lists search results for MainActivity.searchQuery by reusing RecentPosts. The
 * query is URI-encoded into both endpoint strings when the instance is created, and onCreateView
 * hands them to the parent through setArgs before it sends its first request.
 */
package com.sytanix.app.categories;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sytanix.app.MainActivity;

public class SearchResult extends RecentPosts {

    private String TAG = SearchResult.class.getSimpleName();
    /**
     * Encoding keeps spaces and reserved characters in the query from breaking the query string.
     */
    private String jsonUrl = "http://techblog.example/apixyzv1/get_search_results/?include=title,thumbnail,custom_fields,date&search="+ Uri.encode(MainActivity.searchQuery);
    private String moreLoadUrl = "http://techblog.example/apixyzv1/get_search_results/?include=title,thumbnail,custom_fields,date&search="+ Uri.encode(MainActivity.searchQuery)+"&page=";


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setArgs(TAG, jsonUrl, moreLoadUrl);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
