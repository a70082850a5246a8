package com.belsania.votify.delegate;

import com.belsania.votify.models.ImageModel;

import java.util.ArrayList;

/**
 * Callbacks passing the parts of a vote being set up: question, images, hashtags, chosen friends,
 * and a typed duration.
 */
public interface UpdateStartVoteDelegate {
	void updateQuestion(String question);
	void updateImages(ArrayList<ImageModel> images);
	void updateHashtags(ArrayList<String> hashtags);
	void updateSelectedFriends(ArrayList<String> selectedFriends);	
	void updateDuration(String duration, int type);
}
