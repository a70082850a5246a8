package com.belsania.votify.utils;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A second image loader, with its own cache and queue, for the gallery's grid of local photos, so
 * that scrolling the gallery does not hold up the feeds. SVApplication initialises it.
 */
public class GalleryImageLoader extends ImageLoader {
	private static volatile GalleryImageLoader instance;

	public static ImageLoader getInstance() {
		if (instance == null) {
			synchronized (GalleryImageLoader.class) {
				if (instance == null) instance = new GalleryImageLoader();
			}
		}
		return instance;
	}
}
