/*
 * Callback that passes the activity a new JSON array of comments.
 */
package com.belsania.votify.delegate;

import org.json.JSONArray;

public interface NotifyUpdateCommentListDelegate {
	void notifyUpdateCommentList(JSONArray comments);
}
