/*
 * Callback that passes a user's JSON record and a following flag.
 */
package com.belsania.votify.delegate;

import org.json.JSONObject;

public interface UpdateFollowingDelegate {
	void updateFollowingStatus(JSONObject jUser, boolean isFollowing);
}
