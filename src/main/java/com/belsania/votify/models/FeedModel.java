/*
 * Holds one poll post with up to four images, their vote counts, tags and two time labels, built
 * from a server JSON object. The full constructor and parse() read the same keys. Both compute
 * createdAt (time since posting) and closedAt (time left until closing) against one reading of the
 * device clock. parse() refills an existing object and, unlike the constructor, keeps the name and
 * tags untrimmed. The short-form constructor fills only the id, question and totals, and
 * undoVote() rolls the vote fields back locally.
 */
package com.belsania.votify.models;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class FeedModel implements Serializable {
	public int feedId;
	public int userId;
	public String fullname;
	public String avatar;
	public String createdAt;
	public String question;
	public String tag1;
	public String tag2;
	public String tag3;
	public boolean isExpired;
	public String closedAt;
	public int numVotes;
	public int numComments;
	public int selectedIndex;
	public int numImages;
	public String image1;
	public String image2;
	public String image3;
	public String image4;
	public int vote1;
	public int vote2;
	public int vote3;
	public int vote4;
	
	/**
	 * Any failure is swallowed without a printed trace, leaving the remaining fields at Java
	 * defaults: null strings and zero counts.
	 */
	public FeedModel(JSONObject jfeed, boolean isShortForm) {
		try {
			feedId = jfeed.getInt("feed_id");
			question = jfeed.getString("question");
			
			numComments = jfeed.getInt("total_comments");
			numVotes = jfeed.getInt("total_votes");
		} catch (Exception ex) {
		}
	}
	
	/**
	 * All keys are read inside one try, so a missing key stops parsing there. Fields after it,
	 * such as the images and votes, stay at their defaults and the stack trace is printed.
	 */
	public FeedModel(JSONObject jfeed) {
		try {
			feedId = jfeed.getInt("feed_id");
			userId = jfeed.getInt("user_id");

			fullname = jfeed.getString("fullname").trim();
			avatar = jfeed.getString("avatar");
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date createdTime = dateFormat.parse(jfeed.getString("created_at"));
			
			long createdMiliseconds = createdTime.getTime();
			long currentMiliseconds = System.currentTimeMillis();
			long diff = currentMiliseconds - createdMiliseconds;
			// Same largest-unit rule as the comment label: 2 days 5 hours elapsed divides to 2 and
			// reads "2 days ago".
			long days = diff / (1000 * 60 * 60 * 24);
			if (days>0) {
				if (days==1) {
					createdAt = "1 day ago";
				} else {
					createdAt = days + " days ago";
				}
			} else {
	            long hours = diff / (1000 * 60 * 60);
				if (hours>0) {
					if (hours==1) {
						createdAt = "1 hour ago";
					} else {
						createdAt = hours + " hours ago";
					}
				} else {
		            long mins = diff / (1000 * 60);
					if (mins>0) {
						if (mins==1) {
							createdAt = "1 min ago";
						} else {
							createdAt = mins + " mins ago";
						}
					} else {
			            // Under two seconds elapsed, or a created time in the future, reads
			            // "Just now".
			            createdAt = "Just now";
			            long seconds = diff / 1000;
						if (seconds>0) {
							if (seconds==1) {
								createdAt = "Just now";
							} else {
								createdAt = seconds + " seconds ago";
							}
						}
					}
				}
			}
			
			question = jfeed.getString("question");
			tag1 = "";
			tag2 = "";
			tag3 = "";
			// tag_list is a pipe-separated string, and split takes a regex, hence the escape. Only
			// the first three pieces are kept, so "a|b|c|d" gives a, b, c, and a leading pipe
			// gives an empty tag1. An empty input leaves all three tags as empty strings.
			String tagString = jfeed.getString("tag_list").trim();
			if (!tagString.isEmpty()) {
				if (tagString.contains("|")) {
					//There are multiple tags
					String[] tags = tagString.split("\\|");
					tag1 = tags[0].trim();
					if (tags.length>1) tag2 = tags[1].trim();
					if (tags.length>2) tag3 = tags[2].trim();
				} else {
					//Only one tag
					tag1 = tagString.trim();
				}
			}
			
			// Reuses the UTC format and the same currentMiliseconds as createdAt, so both labels
			// refer to one instant. A closing time already past marks the poll expired.
			Date closedTime = dateFormat.parse(jfeed.getString("closed_at"));
			long closedMiliseconds = closedTime.getTime();
			diff = closedMiliseconds - currentMiliseconds;
			if (diff<0) {
				isExpired = true;
				closedAt = "Ended";
			} else {
				isExpired = false;
				// Weeks come first and each unit truncates: 13 days left is 1,123,200,000 ms,
				// which gives "1 week" rather than "13 days". The week divisor of 604,800,000
				// still fits in an int.
				days = diff / (1000 * 60 * 60 * 24 * 7);
				if (days>0) {
					if (days==1) closedAt = "1 week";
					else closedAt = days+" weeks";
				} else {
					days = diff / (1000 * 60 * 60 * 24);
					if (days>0) {
						if (days==1) closedAt = "1 day";
						else closedAt = days+" days";
					} else {
						long hours = diff / (1000 * 60 * 60);
						if (hours>0) {
							if (hours==1) closedAt = "1 hour";
							else closedAt = hours + " hours";
						} else {
							long mins = diff / (1000 * 60);
							if (mins>0) {
								if (mins==1) closedAt = "1 min";
								else closedAt = mins + " mins";
							} else {
								// With under two seconds left, no branch assigns closedAt, so it
								// stays null here while isExpired is false.
								long seconds = diff / 1000;
								if (seconds>1) {
									closedAt = seconds + " seconds";
								}
							}
						}
					}
				}
			}
			
			numVotes = jfeed.getInt("total_votes");
			numComments = jfeed.getInt("total_comments");
			// undoVote treats values above zero as image slots 1 to 4 and anything else as no
			// vote.
			selectedIndex = jfeed.getInt("voted_index");
			
			numImages = jfeed.getInt("num_images");
			image1 = jfeed.getString("image1");
			image2 = jfeed.getString("image2");
			image3 = jfeed.getString("image3");
			image4 = jfeed.getString("image4");
			
			vote1 = jfeed.getInt("image1_vote");
			vote2 = jfeed.getInt("image2_vote");
			vote3 = jfeed.getInt("image3_vote");
			vote4 = jfeed.getInt("image4_vote");
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Overwrites this object in place with the same keys and steps as the full constructor. On a
	 * failure, fields not yet reached keep their earlier values rather than defaults. Likewise,
	 * closedAt keeps its earlier text when under two seconds remain.
	 */
	public void parse(JSONObject jfeed) {
		try {
			feedId = jfeed.getInt("feed_id");
			userId = jfeed.getInt("user_id");

			fullname = jfeed.getString("fullname");
			avatar = jfeed.getString("avatar");
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date createdTime = dateFormat.parse(jfeed.getString("created_at"));
			
			long createdMiliseconds = createdTime.getTime();
			long currentMiliseconds = System.currentTimeMillis();
			long diff = currentMiliseconds - createdMiliseconds;
			long days = diff / (1000 * 60 * 60 * 24);
			if (days>0) {
				if (days==1) {
					createdAt = "1 day ago";
				} else {
					createdAt = days + " days ago";
				}
			} else {
	            long hours = diff / (1000 * 60 * 60);
				if (hours>0) {
					if (hours==1) {
						createdAt = "1 hour ago";
					} else {
						createdAt = hours + " hours ago";
					}
				} else {
		            long mins = diff / (1000 * 60);
					if (mins>0) {
						if (mins==1) {
							createdAt = "1 min ago";
						} else {
							createdAt = mins + " mins ago";
						}
					} else {
			            // Under two seconds elapsed, or a created time in the future, reads
			            // "Just now".
			            createdAt = "Just now";
			            long seconds = diff / 1000;
						if (seconds>0) {
							if (seconds==1) {
								createdAt = "Just now";
							} else {
								createdAt = seconds + " seconds ago";
							}
						}
					}
				}
			}
			
			question = jfeed.getString("question");
			tag1 = "";
			tag2 = "";
			tag3 = "";
			String tagString = jfeed.getString("tag_list").trim();
			if (!tagString.isEmpty()) {
				if (tagString.contains("|")) {
					//There are multiple tags
					String[] tags = tagString.split("\\|");
					// Tags and fullname are stored without the trim the constructor applies, so "a
					// | b" yields "a " and " b".
					tag1 = tags[0];
					if (tags.length>1) tag2 = tags[1];
					if (tags.length>2) tag3 = tags[2];
				} else {
					//Only one tag
					tag1 = tagString;
				}
			}
			
			
			Date closedTime = dateFormat.parse(jfeed.getString("closed_at"));
			long closedMiliseconds = closedTime.getTime();
			diff = closedMiliseconds - currentMiliseconds;
			if (diff<0) {
				isExpired = true;
				closedAt = "Ended";
			} else {
				isExpired = false;
				days = diff / (1000 * 60 * 60 * 24 * 7);
				if (days>0) {
					if (days==1) closedAt = "1 week";
					else closedAt = days+" weeks";
				} else {
					days = diff / (1000 * 60 * 60 * 24);
					if (days>0) {
						if (days==1) closedAt = "1 day";
						else closedAt = days+" days";
					} else {
						long hours = diff / (1000 * 60 * 60);
						if (hours>0) {
							if (hours==1) closedAt = "1 hour";
							else closedAt = hours + " hours";
						} else {
							long mins = diff / (1000 * 60);
							if (mins>0) {
								if (mins==1) closedAt = "1 min";
								else closedAt = mins + " mins";
							} else {
								long seconds = diff / 1000;
								if (seconds>1) {
									closedAt = seconds + " seconds";
								}
							}
						}
					}
				}
			}
			
			numVotes = jfeed.getInt("total_votes");
			numComments = jfeed.getInt("total_comments");
			selectedIndex = jfeed.getInt("voted_index");
			
			numImages = jfeed.getInt("num_images");
			image1 = jfeed.getString("image1");
			image2 = jfeed.getString("image2");
			image3 = jfeed.getString("image3");
			image4 = jfeed.getString("image4");
			
			vote1 = jfeed.getInt("image1_vote");
			vote2 = jfeed.getInt("image2_vote");
			vote3 = jfeed.getInt("image3_vote");
			vote4 = jfeed.getInt("image4_vote");
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Puts back the choice held before a vote or withdrawal that the server did not take, with the
	 * counts that the tap changed. previousIndex is -1 when there was no vote.
	 */
	public void undoVote(int previousIndex) {
		// Slot 0 is padding so that image numbers index directly. An index above 4 throws
		// ArrayIndexOutOfBoundsException.
		int[] votes = {0, vote1, vote2, vote3, vote4};
		// The first step removes the tap's effect and the second restores the old choice, so a
		// switch between two images leaves numVotes unchanged. Example: with no earlier vote (-1),
		// a tap on image 2 raised vote2 to 5 and numVotes to 10; undoVote(-1) gives vote2 4,
		// numVotes 9 and selectedIndex -1.
		if (selectedIndex > 0) votes[selectedIndex]--; else numVotes++;
		if (previousIndex > 0) votes[previousIndex]++; else numVotes--;
		vote1 = votes[1];
		vote2 = votes[2];
		vote3 = votes[3];
		vote4 = votes[4];
		selectedIndex = previousIndex;
	}
}
