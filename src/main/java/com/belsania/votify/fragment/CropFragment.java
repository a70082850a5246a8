/*
 * Shows one image from a shared list of ImageModel entries in a crop view and records the user's
 * crop, moving through the list one screen per image. onCreateView reads a file path and EXIF
 * orientation, decodes an upright bitmap of bounded size through getThumbnailFromFile or
 * getThumbnailFromUri, and stores it on the current entry. Done either turns the crop into three
 * 512x512 avatar bitmaps for the activity, or writes the crop back into the entry and pushes a
 * CropFragment for the next index. After the last image, Done hands the whole list to the
 * activity.
 */
package com.belsania.votify.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.edmodo.cropper.CropImageView;
import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.delegate.HeaderMenuDelegate;
import com.belsania.votify.delegate.NotifyUpdateMenuDelegate;
import com.belsania.votify.delegate.UpdateAvatarDelegate;
import com.belsania.votify.delegate.UpdateStartVoteDelegate;
import com.belsania.votify.models.ImageModel;
import com.belsania.votify.utils.Blur;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class CropFragment extends SherlockFragment implements
		View.OnClickListener, HeaderMenuDelegate {
	/**
	 * Upper bound in pixels on the longer side of a decoded bitmap; it also sets the power-of-two
	 * sample size chosen before decoding.
	 */
	public static final int THUMBNAIL_SIZE = 1920;
	private Uri imageUri;
	/**
	 * EXIF orientation constant for the current image; only the 90, 180 and 270 rotations change
	 * the decoded bitmap.
	 */
	private int imageOrientation;
	/**
	 * File path of the current image, either taken from the entry or looked up in the media store
	 * for a URI; Done writes it back to the entry and may pass it to the media scanner.
	 */
	private String imagePath;
	private CropImageView cropImageView;
	/**
	 * The list is shared: this fragment writes originalImage and the crop fields into the entry at
	 * currentIndex, then passes the same list to the next CropFragment or to the activity.
	 */
	ArrayList<ImageModel> images;
	int currentIndex;
	boolean isAvatar;
	/**
	 * True reads the entry's filepath directly; false resolves its uri through the content
	 * resolver, and Done then also asks the media scanner to index the file.
	 */
	boolean shouldLoadFromGallery;

	/**
	 * Defaults to loading from the entry's file path; every later image in the sequence is opened
	 * with this constructor.
	 */
	public CropFragment(ArrayList<ImageModel> images, int currentIndex,
			boolean isAvatar) {
		super();
		this.images = images;
		this.currentIndex = currentIndex;
		this.isAvatar = isAvatar;
		shouldLoadFromGallery = true;

	}

	public CropFragment(ArrayList<ImageModel> images, int currentIndex,
			boolean isAvatar, boolean shouldLoadFromGallery) {
		super();
		this.images = images;
		this.currentIndex = currentIndex;
		this.isAvatar = isAvatar;
		this.shouldLoadFromGallery = shouldLoadFromGallery;
	}

	/**
	 * Used when the system recreates the fragment; the fields keep their defaults until
	 * onCreateView reads them back.
	 */
	public CropFragment() {
	}

	/**
	 * A recreated fragment is built with the empty constructor, so all four constructor arguments
	 * must be kept here.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("images", images);
		outState.putInt("currentIndex", currentIndex);
		outState.putBoolean("isAvatar", isAvatar);
		outState.putBoolean("shouldLoadFromGallery", shouldLoadFromGallery);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A fragment that the system makes again gets its settings back from the saved state.
		if (savedInstanceState != null) {
			images = (ArrayList<ImageModel>) savedInstanceState.getSerializable("images");
			currentIndex = savedInstanceState.getInt("currentIndex");
			isAvatar = savedInstanceState.getBoolean("isAvatar");
			shouldLoadFromGallery = savedInstanceState.getBoolean("shouldLoadFromGallery");
		}
		View view = inflater.inflate(R.layout.fragment_crop, container, false);
        // Reports this screen as CropPage to the analytics tracker each time the view is built.
        Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(
                SVApplication.TrackerName.APP_TRACKER);
        t.setScreenName("CropPage");
        t.send(new HitBuilders.AppViewBuilder().build());
		// Points the shared action bar's Back and Done at this fragment, so the newest crop screen
		// receives those clicks.
		updateHeaderMenu();
		cropImageView = (CropImageView) view.findViewById(R.id.CropImageView);
		cropImageView.setFixedAspectRatio(true);
		cropImageView.setCircleMode(isAvatar);
		// A failure while reading or decoding is only logged, and this method then sets no bitmap
		// on the crop view.
		try {
			if (shouldLoadFromGallery) {
				// Sets imagePath and imageOrientation, which the decode call below relies on, so
				// this call must come first.
				getImageInfoFromPath(images.get(currentIndex).filepath);
				Bitmap originalImage = getThumbnailFromFile(getActivity(),
						imagePath, imageOrientation);
				// The full decoded bitmap is kept on the entry next to the crop data that Done
				// adds later.
				images.get(currentIndex).originalImage = originalImage;
				cropImageView.setImageBitmap(originalImage);
			} else {
				// For a URI the pixels come from the content resolver, but the orientation comes
				// from the EXIF data of the path found in the media store.
				imageUri = Uri.parse(images.get(currentIndex).uri);
				getImageInfoFromImageUri(imageUri);
				Bitmap originalImage = getThumbnailFromUri(getActivity(),
						imageUri, imageOrientation);
				images.get(currentIndex).originalImage = originalImage;
				cropImageView.setImageBitmap(originalImage);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			// Pops only the most recent entry, this crop, which returns to the previous image's
			// crop or to the screen before the first one.
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.buttonDone:
			try {
				// Only images that came in by URI go to the media scanner, using the path resolved
				// in onCreateView.
				if (!shouldLoadFromGallery)
					galleryAddPic(imagePath);
				if (isAvatar) {
					Bitmap croppedImage = cropImageView.getCroppedImage();
                    Bitmap circularImage = cropImageView.getCroppedCircle ();
                    
                    // The blur is applied to the full-size crop with radius 10, before any
                    // scaling.
                    Bitmap blurredImage = Blur.fastblur (getActivity (), croppedImage, 10);

                    // All three bitmaps are scaled to 512x512 without filtering, whatever size the
                    // crop has.
                    croppedImage = Bitmap.createScaledBitmap (croppedImage, 512, 512, false);
					circularImage = Bitmap.createScaledBitmap (circularImage, 512, 512, false);
                    blurredImage = Bitmap.createScaledBitmap (blurredImage, 512, 512, false);

                    ((UpdateAvatarDelegate) getActivity()).updateAvatar(croppedImage, circularImage, blurredImage);
					// Pops the back-stack entry at index 1 and everything above it, leaving only
					// the first entry; the stack must hold at least two entries.
					int rootFragment = getActivity()
							.getSupportFragmentManager()
							.getBackStackEntryAt(1).getId();
					getActivity().getSupportFragmentManager().popBackStack(
							rootFragment,
							FragmentManager.POP_BACK_STACK_INCLUSIVE);
				} else {
					// Stores the crop as data on the current entry, together with the cropped
					// thumbnail, orientation and path.
					Rect rect = cropImageView.getCropParams();
					images.get(currentIndex).croppedThumb = cropImageView
							.getCroppedImage();
					images.get(currentIndex).orientation = imageOrientation;
					images.get(currentIndex).filepath = imagePath;
					images.get(currentIndex).x = rect.left;
					images.get(currentIndex).y = rect.top;
					// size is the smaller of rect.right and rect.bottom; for example, right 800
					// and bottom 600 give 600.
					images.get(currentIndex).size = (rect.right > rect.bottom) ? rect.bottom
							: rect.right;
					// After the last image the whole list goes back to the activity.
					// popBackStack(null, INCLUSIVE) then clears every back-stack entry. This
					// screen keeps its own index, so Back from the next image returns to it.
					if (currentIndex + 1 == images.size()) {
						((UpdateStartVoteDelegate) getActivity())
								.updateImages(images);
						getActivity()
								.getSupportFragmentManager()
								.popBackStack(null,
										FragmentManager.POP_BACK_STACK_INCLUSIVE);
					} else {
						// The next screen gets the same list and index + 1, always as a non-avatar
						// that loads from the entry's filepath.
						CropFragment fragment = new CropFragment(images,
								currentIndex + 1, false);
						// add, not replace, keeps this fragment underneath, and the back-stack
						// entry lets Back pop only the new screen.
						getSherlockActivity()
								.getSupportFragmentManager()
								.beginTransaction()
								.add(R.id.main_frame, fragment)
								.addToBackStack("CropFragment").commit();
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			break;
		}
	}

	/**
	 * Decodes in two passes: first only the bounds, to pick a sample size from the longer side,
	 * then the pixels at that size. The result is turned by the EXIF angle and, if its longer side
	 * still exceeds THUMBNAIL_SIZE, scaled down to exactly that with the aspect ratio kept.
	 * Returns null when the bounds pass reports a size of -1.
	 */
	public static Bitmap getThumbnailFromFile(Context context, String imagePath,
			int imageOrientation) throws FileNotFoundException, IOException {
		Bitmap bitmap = null;
		Log.i("TAG", imagePath);
		InputStream input = new FileInputStream(imagePath);
		BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
		onlyBoundsOptions.inJustDecodeBounds = true;
		onlyBoundsOptions.inDither = true;
		onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// optional
		BitmapFactory.decodeStream(input, null, onlyBoundsOptions);// Read
																	// width/height
		input.close();
		if ((onlyBoundsOptions.outWidth == -1)
				|| (onlyBoundsOptions.outHeight == -1))
			return null;
		int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
				: onlyBoundsOptions.outWidth;
		// originalSize / THUMBNAIL_SIZE is integer division, so the ratio is whole: a 4000 px side
		// gives 2.0, and a 3839 px side gives 1.0.
		double ratio = (originalSize > THUMBNAIL_SIZE) ? (originalSize / THUMBNAIL_SIZE)
				: 1.0;
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		// For a 4000x3000 image the sample size is 2, so the decode yields about 2000x1500.
		bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
		bitmapOptions.inDither = true; // optional
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// optional
		// The bounds-only decode has used up the first stream, so the full decode opens a new one.
		input = new FileInputStream(imagePath);
		bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
		// Any other EXIF orientation, the mirrored ones included, leaves the bitmap as decoded.
		if (imageOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			// Creates a new bitmap turned clockwise; a 90 or 270 turn swaps width and height, so
			// 2000x1500 becomes 1500x2000.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		} else if (imageOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			Matrix matrix = new Matrix();
			matrix.postRotate(180);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		} else if (imageOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			Matrix matrix = new Matrix();
			matrix.postRotate(270);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		}
		// Square bitmaps take the else branch and are checked on height. In the example, 1500x2000
		// has height 2000 > 1920, so it becomes 1440x1920, since 1920*1500/2000 = 1440.
		if (bitmap.getWidth() > bitmap.getHeight()) {
			if (bitmap.getWidth() > THUMBNAIL_SIZE) {
				int newWidth = THUMBNAIL_SIZE;
				int newHeight = (newWidth * bitmap.getHeight())
						/ bitmap.getWidth();
				bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight,
						true);
			}
		} else {
			if (bitmap.getHeight() > THUMBNAIL_SIZE) {
				int newHeight = THUMBNAIL_SIZE;
				int newWidth = (newHeight * bitmap.getWidth())
						/ bitmap.getHeight();
				bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight,
						true);
			}
		}

		// This closes the second stream, the one used for the full decode.
		input.close();
		return bitmap;
	}

	/**
	 * Follows the same steps as getThumbnailFromFile, but each pass opens a fresh stream for the
	 * URI through the content resolver.
	 */
	public static Bitmap getThumbnailFromUri(Context context, Uri uri,
			int imageOrientation) throws FileNotFoundException, IOException {
		Bitmap bitmap = null;

		InputStream input = context.getContentResolver().openInputStream(uri);
		BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
		onlyBoundsOptions.inJustDecodeBounds = true;
		onlyBoundsOptions.inDither = true;// optional
		onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// optional
		BitmapFactory.decodeStream(input, null, onlyBoundsOptions);// Read
																	// width/height
		input.close();
		if ((onlyBoundsOptions.outWidth == -1)
				|| (onlyBoundsOptions.outHeight == -1))
			return null;
		int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
				: onlyBoundsOptions.outWidth;
		double ratio = (originalSize > THUMBNAIL_SIZE) ? (originalSize / THUMBNAIL_SIZE)
				: 1.0;
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
		bitmapOptions.inDither = true;
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		input = context.getContentResolver().openInputStream(uri);
		bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
		if (imageOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		} else if (imageOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			Matrix matrix = new Matrix();
			matrix.postRotate(180);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		} else if (imageOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			Matrix matrix = new Matrix();
			matrix.postRotate(270);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		}

		if (bitmap.getWidth() > bitmap.getHeight()) {
			if (bitmap.getWidth() > THUMBNAIL_SIZE) {
				int newWidth = THUMBNAIL_SIZE;
				int newHeight = (newWidth * bitmap.getHeight())
						/ bitmap.getWidth();
				bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight,
						true);
			}
		} else {
			if (bitmap.getHeight() > THUMBNAIL_SIZE) {
				int newHeight = THUMBNAIL_SIZE;
				int newWidth = (newHeight * bitmap.getWidth())
						/ bitmap.getHeight();
				bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight,
						true);
			}
		}
		input.close();

		return bitmap;
	}

	/**
	 * Rounds the ratio down to a whole number, then down to a power of two: 3.0 gives 2, 5.0 gives
	 * 4 and 8.0 gives 8. A ratio below 1 floors to 0, and highestOneBit(0) is 0, so it maps to 1,
	 * meaning no subsampling.
	 */
	private static int getPowerOfTwoForSampleRatio(double ratio) {
		int k = Integer.highestOneBit((int) Math.floor(ratio));
		if (k == 0)
			return 1;
		else
			return k;
	}

	/**
	 * imagePath is set before the EXIF read, so it is kept even if reading the EXIF data fails.
	 */
	private void getImageInfoFromPath(String path) {
		try {
			imagePath = path;
			ExifInterface exif = new ExifInterface(imagePath);
			// A missing tag reads as no rotation. On failure, imageOrientation keeps
			// its previous value.
			imageOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Any exception in the query or the EXIF read is only logged, and imagePath and
	 * imageOrientation keep whatever was set before it.
	 */
	private void getImageInfoFromImageUri(Uri imageUri) {
		try {
			// Only the DATA column, the file path on disk, is requested.
			String[] columnsReturn = { MediaColumns.DATA };
			Cursor mCursor = getActivity().getContentResolver().query(imageUri,
					columnsReturn, null, null, null);
			int rawDataPath = mCursor
					.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			mCursor.moveToFirst();

			// Walks every row, so with several rows imagePath ends up as the last one; with no
			// rows the loop is skipped and imagePath keeps its earlier value.
			while (!mCursor.isAfterLast()) {
				imagePath = mCursor.getString(rawDataPath);
				mCursor.moveToNext();
			}
			mCursor.close();

			// The orientation comes from the resolved file path, not from the URI.
			ExifInterface exif = new ExifInterface(imagePath);
			imageOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Asks the media scanner to index the file so the media store lists it; the completion
	 * callback only logs.
	 */
	private void galleryAddPic(String imagePath) {
		MediaScannerConnection.scanFile(getActivity(),
				new String[] { imagePath }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						Log.v("TAG", "Scanning File... done");
					}
				});
	}

	/**
	 * Tells the host activity to refresh its menu whenever this fragment is detached.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		((NotifyUpdateMenuDelegate) getActivity()).notifyUpdateMenu();
	}

	@Override
	public void updateHeaderMenu() {
		// Sets up the action bar's shared custom view: the text title Edit Image replaces the
		// header image, Back and Done are shown, and the menu button and alert area are hidden.
		// Setting the listeners replaces earlier ones, so the fragment that ran this last handles
		// the clicks.
		ActionBar actionbar = getSherlockActivity().getSupportActionBar();
		actionbar.getCustomView().findViewById(R.id.imageHeader)
				.setVisibility(View.GONE);
		actionbar.getCustomView().findViewById(R.id.textHeader)
				.setVisibility(View.VISIBLE);
		((TextView) actionbar.getCustomView().findViewById(R.id.textHeader))
				.setText("Edit Image");
		actionbar.getCustomView().findViewById(R.id.menuButton)
				.setVisibility(View.GONE);
		actionbar.getCustomView().findViewById(R.id.leftButton)
				.setVisibility(View.VISIBLE);
		actionbar.getCustomView().findViewById(R.id.leftButton)
				.setOnClickListener(this);
		actionbar.getCustomView().findViewById(R.id.layoutAlert)
				.setVisibility(View.GONE);
		actionbar.getCustomView().findViewById(R.id.buttonDone)
				.setVisibility(View.VISIBLE);
		actionbar.getCustomView().findViewById(R.id.buttonDone)
				.setOnClickListener(this);
	}
}
