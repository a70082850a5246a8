package com.belsania.votify.delegate;

public interface UpdateVoteDelegate {
	/**
	 * Reports the choice voted on a feed, with the feed's new vote total.
	 */
	void updateVoteStatus(int feedId, int votedIndex, int totalVotes);
}
