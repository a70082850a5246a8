package com.belsania.votify.utils;

/**
 * Builds the addresses of the images that the API names by token: avatars, question images at a
 * size, the originals shown full screen, and a question's thumbnail by its id alone.
 */
public class Utils {

	public static String getAvatarURL(String avatar, int size) {
		return APIWrapper.API_HOST + "image/avatar?name=" + avatar + "&size=" + size;
	}

	public static String getQuestionImageURL(String image, int size) {
		return APIWrapper.API_HOST + "image/question?name=" + image + "&size=" + size;
	}

	public static String getQuestionOriginalImageURL(String image) {
		return APIWrapper.API_HOST + "image/question?name=" + image;
	}

	public static String getQuestionThumbURL(int feedId) {
		return APIWrapper.API_HOST + "image/thumb?feed_id=" + feedId;
	}
}
