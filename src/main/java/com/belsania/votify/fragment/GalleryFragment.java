/*
 * Lets the user pick up to a set number of on-device photos, or take a new one with the camera,
 * and passes the choice to a CropFragment. onCreateView sizes a three-column grid and fills two
 * parallel lists by querying the media store. The two lists are SharedVariables.listImagePath,
 * which is static and shared, and selectMask, which holds one flag per path at the same index.
 * ImageAdapter binds thumbnails and toggles flags, keeping numSelected in step. The Done button
 * turns the set flags into ImageModel entries. A camera capture goes through onActivityResult,
 * using the MediaStore row whose URI is kept in capturedImageUri.
 */
package com.belsania.votify.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.CursorLoader;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.delegate.HeaderMenuDelegate;
import com.belsania.votify.delegate.NotifyUpdateMenuDelegate;
import com.belsania.votify.models.ImageModel;
import com.belsania.votify.utils.GalleryImageLoader;
import com.belsania.votify.utils.SharedVariables;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

public class GalleryFragment extends SherlockFragment
implements View.OnClickListener, HeaderMenuDelegate
{
    /**
     * One flag per entry of SharedVariables.listImagePath at the same index; both lists are filled
     * together in GetAllImages, so they must not be changed apart.
     */
    ArrayList<Boolean> selectMask;
    int screenWidth;
    private ImageAdapter imageAdapter;
    DisplayImageOptions options;
    /**
     * MediaStore row the camera writes into; it is saved in onSaveInstanceState so it outlives a
     * recreation while the camera activity is open.
     */
    Uri capturedImageUri;
    int screenHeight;
    ContentValues values;
    /**
     * Side in pixels of each square thumbnail, computed in onCreateView before the adapter is
     * built.
     */
    int itemWidth;
    int itemHeight;
    /**
     * Count of true flags in selectMask, kept by the tap handler so the limit check needs no scan.
     */
    private int numSelected = 0;
    int maximumSelection;
    StartVoteFragment superFragment;
    boolean isAvatar;
    
    /**
     * Sets how many images may be picked and whether the crop is for an avatar; both go to
     * CropFragment.
     */
    public GalleryFragment(int maximum, boolean isAvatar) {
    	this.maximumSelection = maximum;
    	this.isAvatar = isAvatar;
    }

    /**
     * Leaves maximumSelection at 0 and isAvatar false unless onCreateView restores them from saved
     * state; with a limit of 0, a tap only shows the limit toast.
     */
    public GalleryFragment() {
    }

    /**
     * Keeps the three values that the constructor or the camera step set, since a system
     * recreation uses the empty constructor.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("maximumSelection", maximumSelection);
        outState.putBoolean("isAvatar", isAvatar);
        outState.putParcelable("capturedImageUri", capturedImageUri);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A fragment that the system makes again gets its settings back from the saved state.
        if (savedInstanceState != null) {
            maximumSelection = savedInstanceState.getInt("maximumSelection");
            isAvatar = savedInstanceState.getBoolean("isAvatar");
            capturedImageUri = savedInstanceState.getParcelable("capturedImageUri");
        }
        View rootView = inflater.inflate(R.layout.fragment_gallery, container,
                false);
        Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
        t.setScreenName("GalleryPage");
        t.send(new HitBuilders.AppViewBuilder().build());
        
        // Runs before selectMask is built here, which is why updateHeaderMenu checks it for null.
        this.updateHeaderMenu();
        RelativeLayout layoutGallery = (RelativeLayout) rootView.findViewById(R.id.layoutGallery);
        layoutGallery.setOnClickListener(this);
        RelativeLayout layoutTakePhoto = (RelativeLayout) rootView.findViewById(R.id.layoutTakePhoto);
        layoutTakePhoto.setOnClickListener(this);
        
        // Thumbnails decode as RGB_565, subsampled by a whole power, and cached in memory and on
        // disk; resetViewBeforeLoading keeps a recycled cell from showing its old image.
        options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.ic_stub)
        .showImageForEmptyUri(R.drawable.ic_empty)
        .showImageOnFail(R.drawable.ic_error)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .resetViewBeforeLoading(true)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .build();
        
        Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point pointReturn = new Point();
		display.getSize(pointReturn);
		screenWidth = pointReturn.x;
		screenHeight = pointReturn.y;
		
		float dpPadding  = 52;
		Resources r = getResources();
		float padding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dpPadding, r.getDisplayMetrics()
        );
		// Three columns share the width left after 52dp of padding, e.g. 1080px at density 3: 52dp
		// is 156px, and (1080 - 156) / 3 = 308px per item.
		itemWidth = (screenWidth - (int)padding) / 3;
		itemHeight = itemWidth;
		
		// The path list is static, so it may already exist from an earlier screen; GetAllImages
		// clears it anyway.
		if(SharedVariables.listImagePath == null)
		{
			SharedVariables.listImagePath = new ArrayList<String>();
		}
		// Must exist before GetAllImages, which clears and fills it.
		selectMask = new ArrayList<Boolean>();
        GetAllImages();
        GridView imageGrid = (GridView) rootView.findViewById(R.id.gridView);
        imageAdapter = new ImageAdapter();
        imageGrid.setAdapter(imageAdapter);
        return rootView;
    }
    
    /**
     * Clears the image loader's memory cache when the fragment goes away.
     */
    @Override
	public void onDestroy() {
    	super.onDestroy();
    	Log.v("TAG", "Release Memory");
    	ImageLoader.getInstance().clearMemoryCache();
	}
    
    /**
     * Rebuilds the path list and a matching all-false mask, newest images first.
     */
    private void GetAllImages(){
    	SharedVariables.listImagePath.clear();
    	selectMask.clear();
    	String[] projection = { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, MediaStore.Images.Media.DATE_ADDED };
    	// Takes only rows whose media type is image, from the external files table.
    	String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    	Uri queryUri = MediaStore.Files.getContentUri("external");
    	CursorLoader cursorLoader = new CursorLoader(getActivity(), queryUri, projection, selection,null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // loadInBackground is called directly, so the query runs on the calling thread and not
        // through a loader.
        Cursor imagecursor = cursorLoader.loadInBackground();
        if(imagecursor != null)
        {
	        int image_column_index = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
	        int count = imagecursor.getCount();
	        for (int i = 0; i < count; i++) {
	        	 imagecursor.moveToPosition(i);
		         String path = imagecursor.getString(image_column_index);
		         // Rows whose file is no longer on disk are dropped, so indexes in the list differ
		         // from cursor positions.
		         File file = new File(path);
		         if(file.exists())
		         {
			         SharedVariables.listImagePath.add(path);
			         selectMask.add(false);
		         }
	        }
	        imagecursor.close();
        }
    }
    
    /**
     * Grid adapter over the shared path list; positions index both that list and selectMask.
     */
    public class ImageAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public ImageAdapter() {
            mInflater = (LayoutInflater) GalleryFragment.this.getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return SharedVariables.listImagePath.size();
        }

        /**
         * Returns the position itself; callers get no path from it.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a cell through its ViewHolder, then rebinds the click handler, the image and the
         * tick for this position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_gallery, parent,
                        false);
                holder.imageView = (ImageView) convertView.findViewById(R.id.thumbImage);
                holder.imageTick = (ImageView) convertView.findViewById(R.id.imageTick);
                // The square size is applied once, when the cell is inflated, and kept on reuse.
                ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
                params.width = itemWidth;
                params.height = itemWidth;
                holder.imageView.setLayoutParams(params);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.imageView.setId(position);
            // The handler captures this position and holder, and is replaced each time the cell is
            // rebound, so a tap always acts on the current item.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if(selectMask.get(position))
    				{
    					numSelected--;
    					holder.imageTick.setVisibility(View.INVISIBLE);
    					selectMask.set(position, false);
    				}
    				else
    				{
    					// A new pick is refused once the count reaches the limit; deselecting is
    					// always allowed.
    					if(numSelected == maximumSelection)
    					{
    						Toast.makeText(getActivity(),
    	    						  "The maximum number of selected images is " + maximumSelection + ".", Toast.LENGTH_SHORT).show();
    					}
    					else
    					{
	    					numSelected++;
	    					holder.imageTick.setVisibility(View.VISIBLE);
	    					selectMask.set(position, true);
    					}
    				}
    			}
    		});
            // Loads the local file by its file URI through the shared loader with the options
            // built in onCreateView.
            GalleryImageLoader.getInstance().displayImage("file://" + SharedVariables.listImagePath.get(position),
                          holder.imageView, options, new SimpleImageLoadingListener());
            // The tick is reset from the mask on every bind, because a recycled cell may still
            // show the previous item's state.
            if(selectMask.get(position))
            {
            	holder.imageTick.setVisibility(View.VISIBLE);
            }
            else
            {
            	holder.imageTick.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
        
        /**
         * Reads only the image bounds, without decoding pixels; returns false if either side is
         * under 320px or reading throws.
         */
        private boolean checkSize(String filePath)
    	{
    		boolean isBigger = true;
    		try {
    			BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                int height = options.outHeight;
                int width = options.outWidth;
                if(height < 320 || width < 320)
                {
                	isBigger = false;
                }
			} catch (Exception e) {
				e.printStackTrace();
				isBigger = false;
			}
			return isBigger;
    	}
    }
    class ViewHolder {
        ImageView imageView;
	 	ImageView imageTick;
    }
    
	/**
	 * Handles the header back and Done buttons, which updateHeaderMenu wires to this, and the
	 * take-photo layout.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.leftButton:
			// Pops back to, and including, the entry named GalleryFragment.
			getActivity().getSupportFragmentManager().popBackStack("GalleryFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			break;
		case R.id.buttonDone:
			try {
				// Walks the whole mask in index order, so the images reach CropFragment in grid
				// order.
				if(numSelected > 0) {
					ArrayList<ImageModel> listImagePaths = new ArrayList<ImageModel>();
					for(int i = 0; i < selectMask.size(); i++)
					{
						if(selectMask.get(i) == true)
						{
							ImageModel image = new ImageModel();
							image.filepath = SharedVariables.listImagePath.get(i);
							listImagePaths.add(image);
							
							// Each picked flag is cleared as it is read, so the grid shows no
							// ticks when it is redrawn.
							selectMask.set(i, false);
						}
					}
					CropFragment cropFragment = new CropFragment(listImagePaths, 0, isAvatar);
					getSherlockActivity().getSupportFragmentManager().beginTransaction().add(R.id.main_frame, cropFragment)
						.addToBackStack("CropFragment").commit();
					imageAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(getActivity(),
    						  "Select 1 image to crop!", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.layoutTakePhoto:
			// Makes an empty image row first so the camera has a content URI to write the full
			// photo into.
			values = new ContentValues();
	        values.put(MediaStore.Images.Media.TITLE, "New Photo");
	        values.put(MediaStore.Images.Media.DESCRIPTION,"From Camera");
	        capturedImageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);       
	        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
	        // Request code 1000 is the one onActivityResult checks for.
	        startActivityForResult(intentCamera, 1000);
			break;
		}
		
	}
	
	/**
	 * The host activity must implement NotifyUpdateMenuDelegate, or the cast throws.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		((NotifyUpdateMenuDelegate)getActivity()).notifyUpdateMenu();
	}
	
	/**
	 * Sets the custom action bar for this screen, showing a title, back and Done, and also starts
	 * a fresh selection.
	 */
	@Override
	public void updateHeaderMenu() {
		ActionBar ab = getSherlockActivity().getSupportActionBar();
		View view = ab.getCustomView();
		
		view.findViewById(R.id.imageHeader).setVisibility(View.GONE);
		view.findViewById(R.id.textHeader).setVisibility(View.VISIBLE);
		((TextView)(view.findViewById(R.id.textHeader))).setText("Select Photo/s");
		
		view.findViewById(R.id.menuButton).setVisibility(View.GONE);
		view.findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
		view.findViewById(R.id.leftButton).setOnClickListener(this);
		
		view.findViewById(R.id.layoutAlert).setVisibility(View.GONE);
		view.findViewById(R.id.buttonDone).setVisibility(View.VISIBLE);
		view.findViewById(R.id.buttonDone).setOnClickListener(this);
		
		// Resets the count and every flag together, so numSelected matches selectMask.
		numSelected = 0;
		if(selectMask != null) {
			for(int i = 0; i < selectMask.size(); i++) {
				selectMask.set(i, false);
			}
		}
	}
    
    /**
     * A good capture goes to cropping by URI; any other result for request 1000 removes the empty
     * row made for it.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
			try {
				ArrayList<ImageModel> listImagePaths = new ArrayList<ImageModel>();
				ImageModel image = new ImageModel();
				// The capture is passed by content URI, not by file path as gallery picks are.
				image.uri = capturedImageUri.toString();
				listImagePaths.add(image);
				CropFragment cropFragment = new CropFragment(listImagePaths, 0, isAvatar, false);
				getActivity().getSupportFragmentManager().beginTransaction().add(R.id.main_frame, cropFragment)
					.addToBackStack("CropFragment").commit();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == 1000 && capturedImageUri != null) {
			// No photo was taken: the empty row made for it goes again.
			getActivity().getContentResolver().delete(capturedImageUri, null, null);
		}
	}
}
