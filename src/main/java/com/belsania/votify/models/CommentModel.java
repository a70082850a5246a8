/*
 * Holds one comment's author, text and a relative age label. The JSON constructor turns the UTC
 * created_at time into text such as "3 hours ago", measured against the device clock at the moment
 * of construction. The label is fixed once built and does not advance afterwards.
 */
package com.belsania.votify.models;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class CommentModel implements Serializable {
	public int commentId;
	public int userId;
	public String fullname;
	public String avatar;
	public String createdAt;
	public String content;
	
	public CommentModel(int _commentId, int _userId, String _fullname, String _avatar, String _createdAt, String _content) {
		commentId = _commentId;
		userId = _userId;
		fullname = _fullname;
		avatar = _avatar;
		createdAt = _createdAt;
		content = _content;
	}
	
	/**
	 * Reads each key in order. If a key is missing or the date fails to parse, the exception is
	 * printed and fields not yet reached keep their defaults, so createdAt stays null.
	 */
	public CommentModel(JSONObject jcomment) {
		try {
			commentId = jcomment.getInt("comment_id");
			userId = jcomment.getInt("user_id");
			fullname = jcomment.getString("fullname");
			avatar = jcomment.getString("avatar");
			content = jcomment.getString("content");
			
			//Compute duration to now
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date createdTime = dateFormat.parse(jcomment.getString("created_at"));
			
			long createdMiliseconds = createdTime.getTime();
			long currentMiliseconds = System.currentTimeMillis();
			long diff = currentMiliseconds - createdMiliseconds;
			
			// Picks the largest whole unit that is at least one and returns at once. Integer
			// division truncates, so 47 hours (169,200,000 ms) gives "1 day ago".
			long days = diff / (1000 * 60 * 60 * 24);
			if (days>0) {
				if (days==1) {
					createdAt = "1 day ago";
				} else {
					createdAt = days+" days ago";
				}
				return;
			}
			
			long hours = diff / (1000 * 60 * 60);
			if (hours>0) {
				if (hours==1) {
					createdAt = "1 hour ago";
				} else {
					createdAt = hours+" hours ago";
				}
				return;
			}
			
			long mins = diff / (1000 * 60);
			if (mins>0) {
				if (mins==1) {
					createdAt = "1 min ago";
				} else {
					createdAt = mins+" mins ago";
				}
				return;
			}
			
			// A gap under two seconds, or a created time in the future, reads "Just now".
			createdAt = "Just now";
			long seconds = diff / 1000;
			if (seconds>0) {
				if (seconds==1) {
					createdAt = "Just now";
				} else {
					createdAt = seconds+" seconds ago";
				}
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
