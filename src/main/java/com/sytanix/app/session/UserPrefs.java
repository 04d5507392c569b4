/*
 * Wraps three private SharedPreferences files. "sytanix" holds the login session, profile fields,
 * cookie and post nonces; "sytanix_user" holds the Base64-encoded username, the auto-login flag
 * and the password key; "app_lnch" holds first-launch and swipe state. Each file has one editor,
 * created in the constructor and reused. Every setter commits synchronously, so the value is on
 * disk when the setter returns, and getters return fixed defaults for keys never written.
 */
package com.sytanix.app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

public class UserPrefs
{
	/**
	 * Zero is Context.MODE_PRIVATE, so the files are readable only by this app.
	 */
	int mode = 0;
	private static String TAG = UserPrefs.class.getSimpleName();

	Context context;
	SharedPreferences.Editor editor;
	SharedPreferences.Editor userEditor;
	SharedPreferences.Editor launchEditor;
	SharedPreferences prefs;
	SharedPreferences userPrefs;
	SharedPreferences launchPrefs;

	public UserPrefs(Context context)
	{
		this.context = context;
		prefs = this.context.getSharedPreferences("sytanix", mode);
		userPrefs = this.context.getSharedPreferences("sytanix_user", mode);
		launchPrefs = this.context.getSharedPreferences("app_lnch", mode);

		editor = prefs.edit();
		userEditor = userPrefs.edit();
		launchEditor = launchPrefs.edit();
	}

	/**
	 * Uses the platform default charset and Base64.DEFAULT, which ends the output with a newline;
	 * decode accepts that form back.
	 */
	public static String encode(String string)
	{
		return Base64.encodeToString(string.getBytes(), Base64.DEFAULT);
	}

	/**
	 * Throws IllegalArgumentException for text that is not valid Base64, so values read here must
	 * have been written through encode.
	 */
	public static String decode(String string)
	{
		return new String(Base64.decode(string, Base64.DEFAULT));
	}

	public void setSwipeCount(int swipecount)
	{
		launchEditor.putInt("swipecount", swipecount);
		launchEditor.commit();
	}

	public void setUserId(String userid)
	{
		editor.putString("userid", userid);
		editor.commit();
	}

	public void setSwipe(boolean swipe)
	{
		launchEditor.putBoolean("swipe", swipe);
		launchEditor.commit();
	}

	/**
	 * getSwipe and getFirstTimeLaunch default to true, so a fresh install reads as a first launch
	 * with swiping on.
	 */
	public boolean getSwipe()
	{
		return launchPrefs.getBoolean("swipe", true);
	}

	public int getSwipeCount()
	{
		return launchPrefs.getInt("swipecount", 0);
	}

	public void setCookie(String cookie)
	{
		editor.putString("cookie", cookie);
		editor.commit();
	}

	public void setFirstTimeLaunch(boolean isFirstTime)
	{
		launchEditor.putBoolean("IsFirstTimeLaunch", isFirstTime);
		launchEditor.commit();
	}

	public void setNiceName(String niceName)
	{
		editor.putString("nicename", niceName);
		editor.commit();
	}

	/**
	 * Reads the key written by setNiceName.
	 */
	public String getUserSlug()
	{
		return prefs.getString("nicename", "");
	}

	public boolean isAdFree()
	{
		return prefs.getBoolean("adFree", false);
	}

	public String getApiToken()
	{
		return prefs.getString("apiToken", "");
	}

	public void setLoggedIn(boolean isLoggedIn)
	{
		editor.putBoolean("isLoggedIn", isLoggedIn);
		editor.commit();
	}

	public boolean getFirstTimeLaunch()
	{
		return launchPrefs.getBoolean("IsFirstTimeLaunch", true);
	}

	public String getCookie()
	{
		return prefs.getString("cookie", "");
	}

	public void setEmail(String email)
	{
		editor.putString("email", email);
		editor.commit();
	}

	public void setAutoLogin(boolean autoLogin)
	{
		userEditor.putBoolean("isautologin", autoLogin);
		userEditor.commit();
	}

	/**
	 * Without a stored email, a fixed placeholder address is returned rather than an empty string.
	 */
	public String getEmail()
	{
		return prefs.getString("email", "user@site.example");
	}

	public void setUrlString(String url)
	{
		editor.putString("urlString", url);
		editor.commit();
	}

	public String getFirstName()
	{
		return prefs.getString("firstname", "");
	}

	public void setRegistered(String registered)
	{
		editor.putString("registered", registered);
		editor.commit();
	}

	public String getLastName()
	{
		return prefs.getString("lastname", "");
	}

	public void setDisplayName(String name)
	{
		editor.putString("displayname", name);
		editor.commit();
	}

	public String getNickname()
	{
		return prefs.getString("nickname", "");
	}

	public void setFirstName(String firstname)
	{
		editor.putString("firstname", firstname);
		editor.commit();
	}

	public String getDescription()
	{
		return prefs.getString("description", "");
	}

	public void setLastName(String lastname)
	{
		editor.putString("lastname", lastname);
		editor.commit();
	}

	/**
	 * Without a stored avatar, a fixed placeholder image URL is returned.
	 */
	public String getAvatar()
	{
		return prefs.getString("avatar", "http://2.gravatar.com/avatar/00000000000000000000000000000000?s=150&d=wavatar&r=g");
	}

	public void setNickname(String nickname)
	{
		editor.putString("nickname", nickname);
		editor.commit();
	}

	public String getPostCreateNonce()
	{
		return prefs.getString("postCreateNonce", "");
	}

	public void setDescription(String description)
	{
		editor.putString("description", description);
		editor.commit();
	}

	public String getPostUpdateNonce()
	{
		return prefs.getString("postUpdateNonce", "");
	}

	public void setAvatar(String avatar)
	{
		editor.putString("avatar", avatar);
		editor.commit();
	}

	public String getPostDeleteNonce()
	{
		return prefs.getString("postDeleteNonce", "");
	}

	public void setPostCreateNonce(String nonce)
	{
		editor.putString("postCreateNonce", nonce);
		editor.commit();
	}

	public void setPostUpdateNonce(String nonce)
	{
		editor.putString("postUpdateNonce", nonce);
		editor.commit();
	}

	public boolean getLoggedIn()
	{
		return prefs.getBoolean("isLoggedIn", false);
	}

	public void setPostDeleteNonce(String nonce)
	{
		editor.putString("postDeleteNonce", nonce);
		editor.commit();
	}

	public boolean getAutoLogin()
	{
		return userPrefs.getBoolean("isautologin", false);
	}

	/**
	 * Removes the stored password and turns off auto-login in the user file; the username and the
	 * main session file are kept.
	 */
	public void clearCredentials()
	{
		setPassword("");
		setAutoLogin(false);
	}

	public void setCapabilities(String capability)
	{
		editor.putString("capabilities", capability);
		editor.commit();
	}

	/**
	 * setLoggedIn commits false first. clear then empties the whole "sytanix" file, including that
	 * flag, so getLoggedIn falls back to false and the cookie, profile and nonces read as
	 * defaults. The user and launch files are untouched.
	 */
	public void clearSession()
	{
		setLoggedIn(false);
		editor.clear();
		editor.commit();
	}

	public void setUsername(String username)
	{
		// Stored Base64-encoded; getUsername reverses it.
		userEditor.putString("username", encode(username));
		userEditor.commit();
		Log.d(TAG, "User login session modified!");
	}

	public String getUsername()
	{
		return decode(userPrefs.getString("username", ""));
	}

	public void setPassword(String password)
	{
		// The password is not kept on the device, where Base64 would hide nothing; the stored
		// cookie keeps the user signed in. This also drops a copy an earlier version stored.
		userEditor.remove("password");
		userEditor.commit();
		Log.d(TAG, "User login session modified!");
	}

	/**
	 * Decodes whatever remains under the password key; setPassword only removes that key, so after
	 * it runs this returns the decoded default.
	 */
	public String getPassword()
	{
		return decode(userPrefs.getString("password", ""));
	}
}
