/*
 * Fragment that lists the posts of one category by reusing RecentPosts. Both endpoint strings read
 * MainActivity.categorySlug when the instance is created, and setArgs passes them to the parent
 * before it builds views and sends its first request.
 */
package com.sytanix.app.categories;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sytanix.app.MainActivity;

public class Categories extends RecentPosts {
   private String TAG = Categories.class.getSimpleName();
   private String jsonUrl = "http://techblog.example/apixyzv1/get_category_posts/?include=title,thumbnail,custom_fields,date&slug="+ MainActivity.categorySlug;
   /**
    * The parent appends a page number to this string when paging.
    */
   private String moreLoadUrl = "http://techblog.example/apixyzv1/get_category_posts/?include=title,thumbnail,custom_fields,date&slug="+ MainActivity.categorySlug+"&page=";

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	setArgs(TAG, jsonUrl, moreLoadUrl);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
