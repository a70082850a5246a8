/*
 * Builds the sliding side menu, which shows the current user's avatar, name and a search box and
 * sends taps on its rows to other screens. onCreateView inflates the layout and sends an analytics
 * screen hit. It loads the avatar from two files in the app's private storage or from the network,
 * then registers this fragment as the click listener for the account, logout and menu-row views,
 * so onClick can dispatch them by view id. updateAvatarView rereads the same two files when it is
 * called later. The nested listener replaces the network avatar with a blurred copy once it
 * arrives.
 */
package com.belsania.votify.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.activity.BaseActivity;
import com.belsania.votify.activity.EndingSoonActivity;
import com.belsania.votify.activity.FeedbackActivity;
import com.belsania.votify.activity.FindFriendsActivity;
import com.belsania.votify.activity.InviteFriendsActivity;
import com.belsania.votify.activity.MostActiveActivity;
import com.belsania.votify.activity.MyProfileActivity;
import com.belsania.votify.activity.SearchFeedActivity;
import com.belsania.votify.activity.TrendingActivity;
import com.belsania.votify.utils.Blur;
import com.belsania.votify.utils.SharedVariables;
import com.belsania.votify.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SideNavigationFragment extends SherlockFragment implements View.OnClickListener {
	
	/**
	 * Fetched from the host activity, which must be a BaseActivity, as the last step of view
	 * setup.
	 */
	SlidingMenu slidingMenu;
	
	TextView buttonAccount;
 	TextView buttonLogout;
 	
 	TextView textFullname;
 	EditText editKeyword;
 	
 	ImageView circularAvatar;
 	ImageView blurredAvatar;
 	/**
 	 * Image-loader options for the blurred backdrop; circularOptions differ only in the rounded
 	 * displayer. Both cache in memory and on disk, honor EXIF orientation, and show stub, empty or
 	 * error drawables while loading, for a null URI, or on failure.
 	 */
 	DisplayImageOptions options;
 	DisplayImageOptions circularOptions;
 	
 	Typeface customFont;
 	
 	/**
 	 * Attached only to the backdrop load, so only that image gets the fade and the blur.
 	 */
 	private ImageLoadingListener animateFirstListenerBlur;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout is not attached here, because the caller adds the returned view itself.
            View view = inflater.inflate(R.layout.fragment_side_navigation, container, false);
            
            // Analytics: send hit with screen name
    		Tracker tracker = ((SVApplication)getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER); 
    		tracker.setScreenName("SideNavigationPage");
    		
    		tracker.send(new HitBuilders.AppViewBuilder().build());
            
            // Every setup step sits in this one try. An exception skips the remaining steps and is
            // printed, and the partly wired view is still returned.
            try {
                options = new DisplayImageOptions.Builder()
    	               .showImageOnLoading(R.drawable.ic_stub)
    	               .showImageForEmptyUri(R.drawable.ic_empty)
    	               .showImageOnFail(R.drawable.ic_error)
    	               .cacheInMemory(true)
    	               .cacheOnDisk(true)
    	               .considerExifParams(true)
    	               .build();
    			
    			// RoundedBitmapDisplayer(500) draws the bitmap with corners of radius 500, which
    			// is what gives this avatar its round shape.
    			circularOptions = new DisplayImageOptions.Builder()
    					.displayer(new RoundedBitmapDisplayer(500))
    	               .showImageOnLoading(R.drawable.ic_stub)
    	               .showImageForEmptyUri(R.drawable.ic_empty)
    	               .showImageOnFail(R.drawable.ic_error)
    	               .cacheInMemory(true)
    	               .cacheOnDisk(true)
    	               .considerExifParams(true)
    	               .build();
    			
    			// If the font asset cannot be loaded, the exception jumps to the catch and none of
    			// the later views are set up.
    			customFont = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueLight.otf");
    			animateFirstListenerBlur = new AnimateFirstDisplayListener(getActivity());
    			
    			blurredAvatar = (ImageView) view.findViewById(R.id.blurredAvatar);
    			
    			circularAvatar = (ImageView) view.findViewById(R.id.avatar);
    			
    			// getFileStreamPath resolves the name inside the app's private files directory,
    			// the same place openFileInput reads, so this exists check matches the files
    			// opened below.
    			File file = getActivity().getFileStreamPath("circular_avatar.jpg");
	            
	            // If the circular file exists, both cached avatars are expected to exist; the
	            // blurred file is opened without a check of its own.
	            if(file.exists()) {
	            	FileInputStream fIn1 = getActivity().openFileInput("circular_avatar.jpg");
	            	// This local BitmapFactory.Options hides the options field for the rest of the
	            	// block. ARGB_8888 decodes with 8 bits per channel, including alpha.
	            	BitmapFactory.Options options = new BitmapFactory.Options();
	                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	                Bitmap circularBitmap = BitmapFactory.decodeStream(fIn1, null, options);
	                fIn1.close();
	                circularAvatar.setImageBitmap(circularBitmap);
	                
	                FileInputStream fIn2 = getActivity().openFileInput("blurred_avatar.jpg");
	                Bitmap blurredBitmap = BitmapFactory.decodeStream(fIn2, null, options);
	                fIn2.close();
	                blurredAvatar.setImageBitmap(blurredBitmap);
	            }
	            else {
	            	// With no cached files, both views load the same URL, built from the user's
	            	// avatar and 200. The backdrop goes through animateFirstListenerBlur, which
	            	// swaps in a blurred copy, while the circular view gets a listener that adds
	            	// no behavior.
	            	ImageLoader.getInstance().displayImage(Utils.getAvatarURL(SharedVariables.currentUser.avatar, 200), blurredAvatar, options, animateFirstListenerBlur);
	            	ImageLoader.getInstance().displayImage(Utils.getAvatarURL(SharedVariables.currentUser.avatar, 200), circularAvatar, circularOptions, new SimpleImageLoadingListener());
	            }		
				
    			textFullname = (TextView) view.findViewById(R.id.fullname);
    			textFullname.setTypeface(customFont);
    			// currentUser is read here and in the avatar URL above, so it must be set before
    			// the menu is created.
    			textFullname.setText(SharedVariables.currentUser.fullname);
    			
    			buttonAccount = (TextView) view.findViewById(R.id.account);
    		 	buttonAccount.setOnClickListener(this);
    		
    		 	buttonLogout = (TextView) view.findViewById(R.id.logout);
    		 	buttonLogout.setOnClickListener(this);
    		 	
    		 	editKeyword = (EditText) view.findViewById(R.id.editKeyword);
    		 	editKeyword.setTypeface(customFont);
    		 	// Search runs only on key-down of Enter. A non-empty keyword hides the keyboard
    		 	// and opens SearchFeedActivity with the keyword under the KEYWORD extra. Enter is
    		 	// consumed even when the box is empty, while other keys and key-up events return
    		 	// false and are handled normally.
    		 	editKeyword.setOnKeyListener(new View.OnKeyListener() {
    		 	    @Override
    		 	    public boolean onKey(View v, int keyCode, KeyEvent event) {
    		 	        if (event.getAction() == KeyEvent.ACTION_DOWN) {
    		 	            switch (keyCode) {
    		 	                case KeyEvent.KEYCODE_ENTER:
    		 	                    String keyword = editKeyword.getText().toString();
    		 	                    
    		 	        			if(!keyword.isEmpty()) {
    		 	        				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    		 	    			        
    		 	    			        // getCurrentFocus is null when no view holds focus, and in
    		 	    			        // that case the keyboard is left alone.
    		 	    			        if(getActivity().getCurrentFocus()!=null) {
    		 	    			        	inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    		 	    			        }
    		 	    			        
    		 	    					Intent intentSearch = new Intent(getActivity(), SearchFeedActivity.class);
    		 	    					intentSearch.putExtra("KEYWORD", keyword);
    		 	    					startActivity(intentSearch);
    		 	        			}
    		 	                    return true;
    		 	               default:
    		 	            	  return false;
    		 	            }
    		 	        }
    		 	        
    		 	       return false;
    		 	    }
    		 	});
    			
    			// All six rows share this fragment as click listener, and onClick tells them apart
    			// by view id.
    			RelativeLayout layoutFindFriends = (RelativeLayout) view.findViewById(R.id.layoutFindFriends);
    			layoutFindFriends.setOnClickListener(this);
    			
    			RelativeLayout layoutInviteFriends = (RelativeLayout) view.findViewById(R.id.layoutInviteFriends);
    			layoutInviteFriends.setOnClickListener(this);
    			
    			RelativeLayout layoutViewTrending = (RelativeLayout) view.findViewById(R.id.layoutViewTrending);
    			layoutViewTrending.setOnClickListener(this);
    			
    			RelativeLayout layoutMostActive = (RelativeLayout) view.findViewById(R.id.layoutMostActive);
    			layoutMostActive.setOnClickListener(this);
    			
    			RelativeLayout layoutEndingSoon = (RelativeLayout) view.findViewById(R.id.layoutEndingSoon);
    			layoutEndingSoon.setOnClickListener(this);
    			
    			RelativeLayout layoutFeedback = (RelativeLayout) view.findViewById(R.id.layoutFeedback);
    			layoutFeedback.setOnClickListener(this);
    			
    			TextView textMenu1 = (TextView) view.findViewById(R.id.textMenu1);    	
    			textMenu1.setTypeface(customFont);
    			TextView textMenu2 = (TextView) view.findViewById(R.id.textMenu2);    	
    			textMenu2.setTypeface(customFont);
    			TextView textMenu3 = (TextView) view.findViewById(R.id.textMenu3);    	
    			textMenu3.setTypeface(customFont);
    			TextView textMenu4 = (TextView) view.findViewById(R.id.textMenu4);    	
    			textMenu4.setTypeface(customFont);
    			TextView textMenu5 = (TextView) view.findViewById(R.id.textMenu5);    	
    			textMenu5.setTypeface(customFont);
    			TextView textMenu6 = (TextView) view.findViewById(R.id.textMenu6);    	
    			textMenu6.setTypeface(customFont);
    			
            			
    			slidingMenu = ((BaseActivity)getActivity()).getSlidingMenu();
    					
            }
            catch(Exception ex) {
            	ex.printStackTrace();
            }
            
            return view;
    }
    
    @Override
 	public void onClick(View v) {
 		// Ids not listed below fall to default and do nothing.
 		switch(v.getId()) {
 			case R.id.account:
 				Intent intentMyProfile = new Intent(getActivity(), MyProfileActivity.class);
 				// Started through the activity rather than the fragment, so the result for request
 				// code 3000 is delivered to the host activity's onActivityResult, not to this
 				// fragment.
 				getActivity().startActivityForResult(intentMyProfile, 3000);
 				
 				break;
 			case R.id.logout:
 				onClickLogout();
 				break;
 			case R.id.layoutFindFriends:
 				Intent intentFindFriends = new Intent(getActivity(), FindFriendsActivity.class);
				startActivity(intentFindFriends);
 				break;
 			case R.id.layoutInviteFriends:
 				Intent intentInviteFriends = new Intent(getActivity(), InviteFriendsActivity.class);
				startActivity(intentInviteFriends);
 				break;
 			case R.id.layoutViewTrending:
 				Intent intentTrending = new Intent(getActivity(), TrendingActivity.class);
				startActivity(intentTrending);
 				break;
 			case R.id.layoutMostActive:
 				Intent intentMostActive = new Intent(getActivity(), MostActiveActivity.class);
				startActivity(intentMostActive);
 				break;
 			case R.id.layoutEndingSoon:
 				Intent intentEndingSoon = new Intent(getActivity(), EndingSoonActivity.class);
				startActivity(intentEndingSoon);
 				break;
 			case R.id.layoutFeedback:
 				Intent intentFeedback = new Intent(getActivity(), FeedbackActivity.class);
				startActivity(intentFeedback);
 				break;
 			default:
 				break;
 		}
 		
 	}
    
    /**
     * Sign-out is handed to the host, which must be a BaseActivity for this cast to succeed.
     */
    private void onClickLogout() {
    	((BaseActivity)getActivity()).signout();
	}
    
    /**
     * Reloads both cached avatar files into the views, for callers that have written new files
     * after the menu was built. If the circular file is absent, nothing changes. It uses the image
     * views found in onCreateView, so it must run after that. Failures are printed and swallowed.
     */
    public void updateAvatarView() {
    	try {
    		// The application context shares the activity's private files directory, so this
    		// resolves the same files that onCreateView reads.
    		File file = getActivity().getApplicationContext().getFileStreamPath("circular_avatar.jpg");

            if(file.exists()) {
            	FileInputStream fIn1 = getActivity().getApplicationContext().openFileInput("circular_avatar.jpg");
            	BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap circularBitmap = BitmapFactory.decodeStream(fIn1, null, options);
                fIn1.close();
                circularAvatar.setImageBitmap(circularBitmap);
                
                FileInputStream fIn2 = getActivity().getApplicationContext().openFileInput("blurred_avatar.jpg");
                Bitmap blurredBitmap = BitmapFactory.decodeStream(fIn2, null, options);
                fIn2.close();
                blurredAvatar.setImageBitmap(blurredBitmap);
                
                Log.v("TAG", "Why not?");
            }
    	}
    	catch(Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
	/**
	 * Listener for the backdrop avatar. It fades in an image the first time its URI is seen, and
	 * while setBlur is true it replaces the displayed bitmap with a blurred copy.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so the record of already-faded URIs is shared by every instance
		 * and across threads for as long as the class is loaded. In this code, entries are only
		 * added.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
		Context context;
        boolean setBlur;
        
        public AnimateFirstDisplayListener(Context context) {
        	this.context = context;
        	setBlur = true;
        }
        
        
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A null bitmap leaves the view as the loader set it, with no fade and no blur.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Example: the first load of a URI fades in and records it; a later load of the
				// same URI, even into another view, appears without the fade.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 200);
					displayedImages.add(imageUri);
				}
				
				if(setBlur) {
					// The blurred copy replaces the bitmap the loader displayed, so the view ends
					// up showing the blurred image instead of the original.
					Bitmap blurredImage = Blur.fastblur(context, loadedImage, 10);
					
					imageView.setImageBitmap(blurredImage);
				}
			}
		}
	}
}
