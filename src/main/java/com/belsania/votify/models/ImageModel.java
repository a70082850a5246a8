package com.belsania.votify.models;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Plain holder with public fields; the highlight values refer to the original photo, not
 * croppedThumb. A saved copy keeps the photo's place and crop but not its bitmaps.
 */
public class ImageModel implements Serializable {
	public int id;
	public String uri = null;
	public String filepath = null;
	public transient Bitmap originalImage = null;
	public transient Bitmap croppedThumb = null;
	public int orientation = 0;
	public int x = 0;		//X of center point of highlight in original uncroped photo
	public int y = 0;		//Y of center point of highlight in original uncroped photo
	public int size = 0;	//size of highlight in original uncroped photo 
}
