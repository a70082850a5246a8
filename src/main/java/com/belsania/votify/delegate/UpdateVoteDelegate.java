package com.belsania.votify.delegate;

public interface UpdateVoteDelegate {
	/**
	 * Reports a vote on a feed, with the feed's image count.
	 */
	void updateVoteStatus(int feedId, int votedId, int numImages);
}
