/*
 * Callback asking the implementer to delete the comment with this id.
 */
package com.belsania.votify.delegate;

public interface DeleteCommentDelegate {
	void deleteComment(int id);
}
