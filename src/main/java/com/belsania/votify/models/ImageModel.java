package com.belsania.votify.models;

import android.graphics.Bitmap;

/**
 * Plain holder with public fields; the highlight values refer to the original photo, not
 * croppedThumb.
 */
public class ImageModel {
	public int id;
	public String uri = null;
	public String filepath = null;
	public Bitmap originalImage = null;
	public Bitmap croppedThumb = null;
	public int orientation = 0;
	public int x = 0;		//X of center point of highlight in original uncroped photo
	public int y = 0;		//Y of center point of highlight in original uncroped photo
	public int size = 0;	//size of highlight in original uncroped photo 
}
