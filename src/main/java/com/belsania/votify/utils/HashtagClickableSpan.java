package com.belsania.votify.utils;

import android.text.style.ClickableSpan;

/**
 * A clickable "#word" in a question or comment. It keeps the text it covers, '#' included, for the
 * onClick that each caller writes.
 */
public abstract class HashtagClickableSpan extends ClickableSpan {
	private String hashtag;

	public HashtagClickableSpan(String hashtag) {
		this.hashtag = hashtag;
	}

	public String getString() {
		return hashtag;
	}
}
