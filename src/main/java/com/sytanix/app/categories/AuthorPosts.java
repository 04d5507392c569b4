/*
 * Fragment that lists one author's posts by reusing all of RecentPosts' loading, paging and
 * refresh logic. Both endpoint strings read MainActivity.authorSlug when the instance is created,
 * and onCreateView hands them to setArgs before the parent issues its first request.
 */
package com.sytanix.app.categories;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sytanix.app.MainActivity;

public class AuthorPosts extends RecentPosts{
	    private String TAG = AuthorPosts.class.getSimpleName();
	    private String jsonUrl = "http://techblog.example/apixyzv1/get_author_posts/?include=title,thumbnail,custom_fields,date&slug="+MainActivity.authorSlug;
	    /**
	     * Ends in "page=" so the parent can append the page number it wants.
	     */
	    private String moreLoadUrl = "http://techblog.example/apixyzv1/get_author_posts/?include=title,thumbnail,custom_fields,date&slug="+MainActivity.authorSlug+"&page=";

	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                             Bundle savedInstanceState) {

	    	setArgs(TAG, jsonUrl, moreLoadUrl);
	        return super.onCreateView(inflater, container, savedInstanceState);
	    }

}
