/*
 * Holds a user profile, social links and notification switches. It is filled from server JSON by
 * one of two constructors, or by parseFriend on an existing object, and copy() makes a separate
 * UserModel from the profile fields. The no-arg constructor sets empty strings and turns all
 * notify switches on. The JSON constructors leave any key they do not read at Java defaults.
 */
package com.belsania.votify.models;

import java.io.Serializable;

import org.json.JSONObject;

public class UserModel implements Serializable {
	public int userId;
	public String fullname;
	public String avatar;
	public int gender;
	public String location;
	public String birthday;
	public int accountType;
	public String socialId;
	
	public boolean isFollowing;
	public boolean isFollower;
	public boolean isSelected;
	
	public String facebookLink;
	public boolean autoPostFacebook;
	public String googleLink;
	public boolean autoPostGoogle;
	public String twitterLink;
	public boolean autoPostTwitter;
	
	public boolean notifyFollow;
	public boolean notifyExpire;
	public boolean notifyFlash;
	
	public UserModel() {
		userId = 0;
		fullname = "";
		avatar = "";
		gender = 0;
		location = "";
		birthday = "";
		accountType = 0;
		
		facebookLink = "";
		autoPostFacebook = false;
		googleLink = "";
		autoPostGoogle = false;
		twitterLink = "";
		autoPostTwitter = false;
		
		notifyFollow = true;
		notifyExpire = true;
		notifyFlash = true;
	}
	
	public UserModel(JSONObject juser) {
		try {
			userId = juser.getInt("user_id");
			fullname = juser.getString("fullname");
			avatar = juser.getString("avatar");

			gender = juser.getInt("gender");
			location = juser.getString("location");
			birthday = juser.getString("birthday");
			// Turns the literal text "null" into an empty string, so an unset birthday reads as
			// blank.
			if (birthday.equals("null")) birthday = "";
			
			facebookLink = juser.getString("facebook_link");
			twitterLink = juser.getString("twitter_link");
			googleLink = juser.getString("google_link");
			
			// Only the value 1 counts as on; 0 or any other number is off.
			notifyFollow = juser.getInt("notify_follow")==1;
			notifyExpire = juser.getInt("notify_expire")==1;
			notifyFlash = juser.getInt("notify_flash")==1;
			
			accountType = juser.getInt("account_type");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reads only the id, name, avatar and the two follow flags. The notify switches stay false
	 * here, unlike with the no-arg constructor.
	 */
	public UserModel(JSONObject juser, boolean isGettingShortInfo) {
		try {
			userId = juser.getInt("user_id");
			fullname = juser.getString("fullname");
			avatar = juser.getString("avatar");
			
			isFollowing = juser.getBoolean("is_following");
			isFollower = juser.getBoolean("is_follower");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Overwrites just these three fields and leaves the rest of the object as it was.
	 */
	public void parseFriend(JSONObject jfriend) {
		try {
			userId = jfriend.getInt("user_id");
			fullname = jfriend.getString("fullname");			
			avatar = jfriend.getString("avatar");			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Starts from the no-arg constructor, so socialId, isFollowing, isFollower and isSelected are
	 * not carried over and come back as null or false.
	 */
	public UserModel copy() {
		UserModel copiedUser = new UserModel();
		copiedUser.userId = userId;
		copiedUser.fullname = fullname;
		copiedUser.avatar = avatar;
		copiedUser.gender = gender;
		copiedUser.location = location;
		copiedUser.birthday = birthday;
		copiedUser.accountType = accountType;
		
		copiedUser.facebookLink = facebookLink;
		copiedUser.autoPostFacebook = autoPostFacebook;
		
		copiedUser.googleLink = googleLink;
		copiedUser.autoPostGoogle = autoPostGoogle;
		
		copiedUser.twitterLink = twitterLink;
		copiedUser.autoPostTwitter = autoPostTwitter;
		
		copiedUser.notifyFollow = notifyFollow;
		copiedUser.notifyExpire = notifyExpire;
		copiedUser.notifyFlash = notifyFlash;
		
		return copiedUser;
	}
}
