package com.belsania.votify.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;

import com.belsania.votify.models.FeedModel;
import com.belsania.votify.models.UserModel;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

/**
 * State shared by every screen: the signed-in user and api key, the question that the full-screen
 * and report screens act on, the gallery's image paths, the last location fix and the Google
 * client. The user and key are kept in VOTIFY_PREFERENCES under USER_ keys, so that a restarted
 * app stays signed in.
 */
public class SharedVariables {
	public static String APIKEY = "";
	public static UserModel currentUser;
	public static FeedModel selectedFeed;
	public static ArrayList<String> listImagePath;
	public static Location currentLocation;
	public static Address currentAddress;
	public static GoogleApiClient googleApiClient;

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("VOTIFY_PREFERENCES", Context.MODE_PRIVATE);
	}

	/**
	 * Restores the stored user and key. Returns false, leaving both as they were, when no user
	 * was stored.
	 */
	public static boolean LoadUserData(Context context) {
		SharedPreferences pref = preferences(context);
		String apikey = pref.getString("USER_APIKEY", "");
		if (apikey.length() == 0) return false;
		UserModel user = new UserModel();
		user.userId = pref.getInt("USER_ID", 0);
		user.fullname = pref.getString("USER_FULLNAME", "");
		user.avatar = pref.getString("USER_AVATAR", "");
		user.gender = pref.getInt("USER_GENDER", 0);
		user.location = pref.getString("USER_LOCATION", "");
		user.birthday = pref.getString("USER_BIRTHDAY", "");
		user.accountType = pref.getInt("USER_ACCOUNT_TYPE", 0);
		user.facebookLink = pref.getString("USER_FACEBOOK_LINK", "");
		user.twitterLink = pref.getString("USER_TWITTER_LINK", "");
		user.googleLink = pref.getString("USER_GOOGLE_LINK", "");
		user.autoPostFacebook = pref.getBoolean("USER_AUTO_POST_FACEBOOK", false);
		user.autoPostTwitter = pref.getBoolean("USER_AUTO_POST_TWITTER", false);
		user.autoPostGoogle = pref.getBoolean("USER_AUTO_POST_GOOGLE", false);
		user.notifyFollow = pref.getBoolean("USER_NOTIFY_FOLLOW", true);
		user.notifyExpire = pref.getBoolean("USER_NOTIFY_EXPIRE", true);
		user.notifyFlash = pref.getBoolean("USER_NOTIFY_FLASH", true);
		APIKEY = apikey;
		currentUser = user;
		return true;
	}

	public static void SaveUserData(Context context) {
		UserModel user = currentUser;
		preferences(context).edit()
				.putString("USER_APIKEY", APIKEY)
				.putInt("USER_ID", user.userId)
				.putString("USER_FULLNAME", user.fullname)
				.putString("USER_AVATAR", user.avatar)
				.putInt("USER_GENDER", user.gender)
				.putString("USER_LOCATION", user.location)
				.putString("USER_BIRTHDAY", user.birthday)
				.putInt("USER_ACCOUNT_TYPE", user.accountType)
				.putString("USER_FACEBOOK_LINK", user.facebookLink)
				.putString("USER_TWITTER_LINK", user.twitterLink)
				.putString("USER_GOOGLE_LINK", user.googleLink)
				.putBoolean("USER_AUTO_POST_FACEBOOK", user.autoPostFacebook)
				.putBoolean("USER_AUTO_POST_TWITTER", user.autoPostTwitter)
				.putBoolean("USER_AUTO_POST_GOOGLE", user.autoPostGoogle)
				.putBoolean("USER_NOTIFY_FOLLOW", user.notifyFollow)
				.putBoolean("USER_NOTIFY_EXPIRE", user.notifyExpire)
				.putBoolean("USER_NOTIFY_FLASH", user.notifyFlash)
				.commit();
	}

	/**
	 * Forgets the signed-in user, in memory and in the preferences. The key stays in memory for
	 * the server logout that sign-out sends next; the next sign-in replaces it.
	 */
	public static void ClearUserData(Context context) {
		SharedPreferences pref = preferences(context);
		SharedPreferences.Editor editor = pref.edit();
		for (String key : pref.getAll().keySet()) {
			if (key.startsWith("USER_")) editor.remove(key);
		}
		editor.commit();
		currentUser = null;
	}
}
