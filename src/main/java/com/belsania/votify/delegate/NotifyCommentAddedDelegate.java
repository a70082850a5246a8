/*
 * Callback telling the activity a comment was added to a feed.
 */
package com.belsania.votify.delegate;

public interface NotifyCommentAddedDelegate {
	void notifyCommentAdded(int feedId);
}
