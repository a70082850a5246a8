/*
 * Callback telling the activity a feed's comment was deleted.
 */
package com.belsania.votify.delegate;

public interface NotifyCommentDeletedDelegate {
	void notifyCommentDeleted(int feedId, int commentId);
}
