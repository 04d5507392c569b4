/*
 * Before the parent's onCreate runs, stores through setPostApiUrl a get_post URL that carries the
 * session cookie, with each "1o7" replaced by "%7C", and ends in an empty id parameter.
 */
package com.sytanix.app.user.profile;

import android.os.Bundle;

import com.sytanix.app.Viewpost.ViewPost;
import com.sytanix.app.session.UserPrefs;

public class AuthorViewPost extends ViewPost {
	UserPrefs userSession;
	String cookie;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		userSession = new UserPrefs(getApplicationContext());
		cookie = userSession.getCookie();
		cookie = cookie.replace("1o7", "%7C");
		setPostApiUrl("https://blog.example/apixyzv1/get_post/?cookie=" + cookie +
				"&id=");
		super.onCreate(savedInstanceState);


	}
}
