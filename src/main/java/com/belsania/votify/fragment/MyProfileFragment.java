/*
 * Shows the signed-in user's profile as one ListView. Its header holds the avatars, the name and
 * four tab buttons, and its rows come from one of four lists: posted questions, voted questions,
 * followed users and followers. onCreateView builds the header and adapters, then asks APIWrapper
 * for the profile. The answer arrives through onApiOpen, onApiDone and onApiError, which parse the
 * JSON and refill the lists. menuIndex picks the tab and its adapter, and per-tab page counters,
 * hasNext flags and the shared isLoading flag steer the paging that onScroll starts when the list
 * end shows. Follow, unfollow and deletion replies reload the whole profile, which restarts paging
 * on every tab.
 */
package com.belsania.votify.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.activity.BaseActivity;
import com.belsania.votify.activity.MyProfileActivity;
import com.belsania.votify.adapters.MyFollowerAdapter;
import com.belsania.votify.adapters.MyFollowingAdapter;
import com.belsania.votify.adapters.MyQuestionAdapter;
import com.belsania.votify.adapters.MyVotedAdapter;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.delegate.HeaderMenuDelegate;
import com.belsania.votify.models.FeedModel;
import com.belsania.votify.models.UserModel;
import com.belsania.votify.utils.APIEndpoint;
import com.belsania.votify.utils.APIWrapper;
import com.belsania.votify.utils.Blur;
import com.belsania.votify.utils.SharedVariables;
import com.belsania.votify.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyProfileFragment extends SherlockFragment implements View.OnClickListener, APIWrapperDelegate, AbsListView.OnScrollListener, HeaderMenuDelegate
{
	/**
	 * One list serves all four tabs. onClick swaps its adapter, while the profile header stays
	 * above every tab.
	 */
	ListView listView;
	
	/**
	 * Backing lists for the four tabs, in menuIndex order 0 to 3. updateUserInfo fills each with
	 * its first page, and the paging replies in onApiDone append to it.
	 */
	ArrayList<FeedModel> posteds;
	ArrayList<FeedModel> voteds;
	ArrayList<UserModel> followings;
	ArrayList<UserModel> followers;
	
	/**
	 * Each adapter wraps the list of the same tab and receives this fragment. Only the visible
	 * tab's adapter is notified after a change; the others show new data when onClick attaches
	 * them again.
	 */
	MyQuestionAdapter adapterPosteds;
	MyVotedAdapter adapterVoteds;
	MyFollowingAdapter adapterFollowings;
	MyFollowerAdapter adapterFollowers;
	
	ImageView blurredAvatar;
	ImageView circularAvatar;
	TextView textFullname;
	ImageButton buttonEditProfile;
	TextView textPosteds;
	TextView textVoteds;
	TextView textFollowings;
	TextView textFollowers;
	
	ProgressDialog progressDialog;
	
	Typeface customFont;
	
	UserModel user;
	
	/**
	 * True while the last page received for a tab held 10 or more items, so another page may
	 * exist. A page with fewer than 10 items sets it false, which stops onScroll from asking for
	 * more on that tab.
	 */
	boolean hasNextPosteds;
	boolean hasNextVoteds;
	boolean hasNextFollowings;
	boolean hasNextFollowers;
	/**
	 * Set when any request opens and cleared when it finishes or fails. This keeps scrolling to
	 * one request at a time even though onScroll fires many times at the list end.
	 */
	boolean isLoading;
	
	/**
	 * Last page number requested per tab. 0 means only the embedded first page is loaded. A value
	 * above 0 is what makes the callbacks show or hide the action bar progress bar.
	 */
	int currentPagePosteds;
	int currentPageVoteds;
	int currentPageFollowings;
	int currentPageFollowers;
	
	View headerView;
	
	RelativeLayout layoutPosted;
	RelativeLayout layoutVoted;
	RelativeLayout layoutFollowing;
	RelativeLayout layoutFollower;
	ImageView iconPosted;
	ImageView iconVoted;
	ImageView iconFollowing;
	ImageView iconFollower;
	
	/**
	 * Selected tab: 0 posted, 1 voted, 2 following, 3 follower. It decides which adapter is
	 * attached, which list onScroll pages and which adapter the reply handlers notify.
	 */
	int menuIndex;
	
	/**
	 * Display options for the blurred background avatar. circularOptions repeats them and adds the
	 * rounded displayer for the small avatar.
	 */
	DisplayImageOptions options;
	private ImageLoadingListener animateFirstListenerBlur;
	DisplayImageOptions circularOptions;
	/**
	 * Listener for the background avatar. It fades an image in only the first time its URI is
	 * shown, then replaces the displayed bitmap with a blurred copy.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener{
		/**
		 * Static, so shown URIs are remembered across every listener instance while the process
		 * lives. The list is synchronized, and the shown code only adds to it.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
		boolean setBlur;
		Context context;
		/**
		 * setBlur starts true and the shown code never changes it, so every loaded image gets
		 * blurred.
		 */
		public AnimateFirstDisplayListener(Context context) {
			this.context = context;
			setBlur = true;
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A null bitmap leaves the view as the loader set it, so neither the fade nor the blur
			// runs.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
				// The copy returned by Blur.fastblur, called with the value 10, replaces the sharp
				// bitmap the loader has just displayed in the same view.
				if(setBlur){
					Bitmap blurredImage = Blur.fastblur(context, loadedImage, 10);
					imageView.setImageBitmap(blurredImage);
				}
			}
		}
	}
	
	/**
	 * The current user is read once at construction. Every later profile and paging request uses
	 * this user's userId.
	 */
	public MyProfileFragment() {
		menuIndex = 0;
		user = SharedVariables.currentUser;
	}
	
	/**
	 * Builds the header and adapters, loads the avatars, styles the labels and starts the profile
	 * request. Any exception inside the try is only printed, so a failure part way still returns
	 * the inflated view with whatever was set up by then.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_list, container, false);
		
		// Records a screen view named MyProfilePage each time the view is created.
		Tracker t = ((SVApplication) getActivity().getApplication()).getTracker( SVApplication.TrackerName.APP_TRACKER);
	    t.setScreenName("MyProfilePage");
	    t.send(new HitBuilders.AppViewBuilder().build());
		
		try
		{
			// Runs first so the action bar shows the back button, wired to this fragment, before
			// the list is built.
			updateHeaderMenu();
			listView = (ListView) view.findViewById(R.id.listView);
			
			posteds = new ArrayList<FeedModel>();
			voteds = new ArrayList<FeedModel>();
			followings = new ArrayList<UserModel>();
			followers = new ArrayList<UserModel>();
			
			adapterPosteds = new MyQuestionAdapter(MyProfileFragment.this, posteds);
			adapterVoteds = new MyVotedAdapter(MyProfileFragment.this, voteds);
			adapterFollowings = new MyFollowingAdapter(MyProfileFragment.this, followings);
			adapterFollowers = new MyFollowerAdapter(MyProfileFragment.this, followers);
			
			// The header is inflated with listView as parent but not attached, so its layout
			// params suit a list row.
			View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_my_profile_header, listView, false);
			
			blurredAvatar = (ImageView) headerView.findViewById(R.id.blurredAvatar);
			circularAvatar = (ImageView) headerView.findViewById(R.id.avatar);
			textFullname = (TextView) headerView.findViewById(R.id.fullname);
			buttonEditProfile = (ImageButton) headerView.findViewById(R.id.buttonEditProfile);
			buttonEditProfile.setOnClickListener(this);
			textPosteds = (TextView) headerView.findViewById(R.id.textPosteds);
			textVoteds = (TextView) headerView.findViewById(R.id.textVoteds);
			textFollowings = (TextView) headerView.findViewById(R.id.textFollowings);
			textFollowers = (TextView) headerView.findViewById(R.id.textFollowers);
			
			layoutPosted = (RelativeLayout) headerView.findViewById(R.id.layoutPosted);
			layoutPosted.setOnClickListener(this);
			layoutVoted = (RelativeLayout) headerView.findViewById(R.id.layoutVoted);
			layoutVoted.setOnClickListener(this);
			layoutFollowing = (RelativeLayout) headerView.findViewById(R.id.layoutFollowing);
			layoutFollowing.setOnClickListener(this);
			layoutFollower = (RelativeLayout) headerView.findViewById(R.id.layoutFollower);
			layoutFollower.setOnClickListener(this);
			iconPosted = (ImageView) headerView.findViewById(R.id.iconPosted);
			iconVoted = (ImageView) headerView.findViewById(R.id.iconVoted);
			iconFollowing = (ImageView) headerView.findViewById(R.id.iconFollowing);
			iconFollower = (ImageView) headerView.findViewById(R.id.iconFollower);
			
			// The header is added before setAdapter, which older ListView versions require. It
			// stays when onClick swaps adapters, and it counts as one row in the totalItemCount
			// that onScroll sees.
			listView.addHeaderView(headerView);
			listView.setAdapter(adapterPosteds);
			listView.setOnScrollListener(MyProfileFragment.this);
			
			options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
			.build();
			
			// RoundedBitmapDisplayer rounds corners with the given pixel radius. A radius of at
			// least half the image side makes the corners meet, so the avatar shows as a circle.
			circularOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(500))
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
			.build();
			
			animateFirstListenerBlur = new AnimateFirstDisplayListener(getActivity());
			
			// Prefer the locally stored avatars, otherwise load them from the server
			File file=getActivity().getFileStreamPath("circular_avatar.jpg");
			// Only the circular file's existence decides this branch. Both stored files are then
			// read, and the network load in the else branch is skipped.
			if(file.exists())
			{
				FileInputStream fIn1 = getActivity().openFileInput("circular_avatar.jpg");
			    // Inside this block, this local BitmapFactory.Options hides the options field; the
			    // field still holds the ImageLoader display options.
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
			else
			{
				// Both views load the same avatar URL. The background goes through the blur
				// listener, and the circular view goes through the rounded displayer with a
				// listener that adds nothing.
				ImageLoader.getInstance().displayImage(Utils.getAvatarURL(user.avatar, 200), blurredAvatar, options, animateFirstListenerBlur);
				ImageLoader.getInstance().displayImage(Utils.getAvatarURL(user.avatar, 200), circularAvatar, circularOptions, new SimpleImageLoadingListener());
			}
			// One font loaded from assets is shared by the name and the four tab labels.
			customFont = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueLight.otf");
			textFullname.setTypeface(customFont);		
			// The name comes from the cached user model. The counts in the tab labels arrive later
			// with the profile reply.
			textFullname.setText(user.fullname);
			
			textPosteds.setTypeface(customFont);
			textVoteds.setTypeface(customFont);
			textFollowings.setTypeface(customFont);
			textFollowers.setTypeface(customFont);
			
			// The dialog must exist before getUserProfile, because onApiOpen calls show on it for
			// the profile endpoint.
			APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(false);
			api.getUserProfile(user.userId);
			
			// Start values: each tab holds page 0 and is assumed to have more. The profile reply
			// later sets the flags from the real first-page sizes.
			menuIndex = 0;
			
			hasNextPosteds = true;
			hasNextVoteds = true;
			hasNextFollowings = true;
			hasNextFollowers = true;
			
			currentPagePosteds = 0;
			currentPageVoteds = 0;
			currentPageFollowings = 0;
			currentPageFollowers = 0;
			
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return view;
	}

	/**
	 * Shows the blocking dialog for a profile load and the action bar spinner for paging loads. A
	 * counter above 0 marks a paging load, because onScroll raises it before the request.
	 * isLoading is set for every endpoint, so follow, unfollow and delete requests also hold off
	 * paging.
	 */
	@Override
	public void onApiOpen(APIEndpoint endPoint) {
		try{
			if(endPoint == APIEndpoint.API_GET_USER_PROFILES){
				progressDialog.show();
			}
			
			if(endPoint == APIEndpoint.API_GET_USER_POSTEDS && currentPagePosteds > 0){
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				actionBar.getCustomView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			}
			if(endPoint == APIEndpoint.API_GET_USER_VOTEDS && currentPageVoteds > 0){
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				actionBar.getCustomView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			}
			if(endPoint == APIEndpoint.API_GET_USER_FOLLOWINGS && currentPageFollowings > 0){
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				actionBar.getCustomView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			}
			if(endPoint == APIEndpoint.API_GET_USER_FOLLOWERS && currentPageFollowers > 0){
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				actionBar.getCustomView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			}
			isLoading = true;
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Clears the loading UI of a failed request. For a profile load the dialog goes; for a paging
	 * load the counter steps back and the spinner hides. Example: a failed posted page 3 takes the
	 * counter from 3 to 2. isLoading is cleared for every endpoint so scrolling can try again.
	 */
	@Override
	public void onApiError(APIEndpoint endPoint, String error) {
		try{
			if(endPoint == APIEndpoint.API_GET_USER_PROFILES){
				progressDialog.dismiss();
			}
			
			if(endPoint == APIEndpoint.API_GET_USER_POSTEDS && currentPagePosteds > 0){
				// A page that failed is asked for again on the next scroll.
				currentPagePosteds--;
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				actionBar.getCustomView().findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
			if(endPoint == APIEndpoint.API_GET_USER_VOTEDS && currentPageVoteds > 0){
				currentPageVoteds--;
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				actionBar.getCustomView().findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
			if(endPoint == APIEndpoint.API_GET_USER_FOLLOWINGS && currentPageFollowings > 0){
				currentPageFollowings--;
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				actionBar.getCustomView().findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
			if(endPoint == APIEndpoint.API_GET_USER_FOLLOWERS && currentPageFollowers > 0){
				currentPageFollowers--;
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				actionBar.getCustomView().findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
			isLoading = false;
			Log.v("TAG", error);
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Handles every reply that reached the server. It first ends the loading UI and clears
	 * isLoading, then parses the body by endpoint. Only error_code 0 changes state; other codes
	 * leave the lists and counters unchanged, so a refused paging request keeps its raised page
	 * number. Malformed JSON goes to the catch.
	 */
	@Override
	public void onApiDone(APIEndpoint endPoint, String response) {
		try{
			if(endPoint == APIEndpoint.API_GET_USER_PROFILES){
				progressDialog.dismiss();
			}
			
			if(endPoint == APIEndpoint.API_GET_USER_POSTEDS && currentPagePosteds > 0){
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				actionBar.getCustomView().findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
			if(endPoint == APIEndpoint.API_GET_USER_VOTEDS && currentPageVoteds > 0){
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				actionBar.getCustomView().findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
			if(endPoint == APIEndpoint.API_GET_USER_FOLLOWINGS && currentPageFollowings > 0){
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				actionBar.getCustomView().findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
			if(endPoint == APIEndpoint.API_GET_USER_FOLLOWERS && currentPageFollowers > 0){
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				actionBar.getCustomView().findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
			isLoading = false;
			Log.v("TAG", response);
			
			// A successful profile response resets all four lists and page counters. It then
			// refills the first page of each list from the embedded arrays, so paging restarts
			// from page 1 on every tab. A failed one leaves the lists as they were.
			if(endPoint == APIEndpoint.API_GET_USER_PROFILES){
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if(errorCode == 0){
					JSONObject jUser = jResponse.getJSONObject("user");
					posteds.clear();
					voteds.clear();
					followings.clear();
					followers.clear();
					
					hasNextPosteds = true;
					hasNextVoteds = true;
					hasNextFollowings = true;
					hasNextFollowers = true;
					
					currentPagePosteds = 0;
					currentPageVoteds = 0;
					currentPageFollowings = 0;
					currentPageFollowers = 0;
					
					updateUserInfo(jUser);
				}
			}
			else if(endPoint == APIEndpoint.API_GET_USER_POSTEDS){
				// Items are appended after those already held, so pages accumulate. Page size is
				// 10: a reply of 7 items sets hasNextPosteds false and ends paging for the tab.
				// Exactly 10 keeps it true, so the next scroll asks once more and may get an empty
				// page, which then stops it.
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if(errorCode == 0){
					JSONArray jPosteds = jResponse.getJSONArray("feeds");
					for(int i = 0 ; i < jPosteds.length() ; i++){
						posteds.add(new FeedModel(jPosteds.getJSONObject(i), true));
					}
					if(jPosteds.length() < 10){
						hasNextPosteds = false;
					}else{
						hasNextPosteds = true;
					}
					// Only the visible tab's adapter is notified. A hidden tab shows the new items
					// when onClick attaches its adapter.
					if(menuIndex == 0){
						adapterPosteds.notifyDataSetChanged();
					}
				}
			}
			else if(endPoint == APIEndpoint.API_GET_USER_VOTEDS){
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if(errorCode == 0){
					JSONArray jVoteds = jResponse.getJSONArray("feeds");
					for(int i = 0 ; i < jVoteds.length() ; i++){
						voteds.add(new FeedModel(jVoteds.getJSONObject(i), true));
					}
					if(jVoteds.length() < 10){
						hasNextVoteds = false;
					}else{
						hasNextVoteds = true;
					}
					if(menuIndex == 1){
						adapterVoteds.notifyDataSetChanged();
					}
				}
			}
			else if(endPoint == APIEndpoint.API_GET_USER_FOLLOWINGS){
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if(errorCode == 0){
					JSONArray jFollowings = jResponse.getJSONArray("users");
					for(int i = 0 ; i < jFollowings.length() ; i++){
						followings.add(new UserModel(jFollowings.getJSONObject(i), true));
					}
					if(jFollowings.length() < 10){
						hasNextFollowings = false;
					}else{
						hasNextFollowings = true;
					}
					if(menuIndex == 2){
						adapterFollowings.notifyDataSetChanged();
					}
				}
			}
			else if(endPoint == APIEndpoint.API_GET_USER_FOLLOWERS){
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if(errorCode == 0){
					JSONArray jFollowers = jResponse.getJSONArray("users");
					for(int i = 0 ; i < jFollowers.length() ; i++){
						followers.add(new UserModel(jFollowers.getJSONObject(i), true));
					}
					if(jFollowers.length() < 10){
						hasNextFollowers = false;
					}else{
						hasNextFollowers = true;
					}
					if(menuIndex == 3){
						adapterFollowers.notifyDataSetChanged();
					}
				}
			}
			else if(endPoint == APIEndpoint.API_FOLLOW){
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if(errorCode == 0){
					APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setMessage("Loading...");
					progressDialog.setCancelable(false);
					api.getUserProfile(user.userId);
				}
			}
			else if(endPoint == APIEndpoint.API_UNFOLLOW){
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if(errorCode == 0){
					APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setMessage("Loading...");
					progressDialog.setCancelable(false);
					api.getUserProfile(user.userId);
				}
			}
			else if(endPoint == APIEndpoint.API_DELETE_QUESTION){
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if(errorCode == 0){
					APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setMessage("Loading...");
					progressDialog.setCancelable(false);
					api.getUserProfile(user.userId);
					((MyProfileActivity)getActivity()).updateQuestionList();
				}
			}
			
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
	

	/**
	 * Dismisses the dialog and logs out through the BaseActivity host. When no dialog has been
	 * created it returns without logging out.
	 */
	@Override
	public void onApi401Error(APIEndpoint endPoint) {
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		else{
			return;
		}
		((BaseActivity)getActivity()).logout();
	}
	

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Starts the next page of the visible tab when the last row is on screen. totalItemCount
	 * includes the header row: with the header and 10 posted items there are 11 rows, and a first
	 * visible row of 5 plus 6 visible rows gives 11, which triggers a load. Nothing starts while
	 * isLoading is set or the tab's hasNext flag is false.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		final int lastInScreen = firstVisibleItem + visibleItemCount;
		if( lastInScreen == totalItemCount ) {
		   try{
			   if(isLoading){
				   return;
			   }
			   if(menuIndex == 0){
				   if(hasNextPosteds){
					   APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
					   // The page number is raised before the request, so the first scroll fetch
					   // asks for page 1. Page 0 comes embedded in the profile response. A request
					   // that doesn't reach the server puts the counter back.
					   currentPagePosteds ++;
					   api.getUserPosteds(user.userId, currentPagePosteds);
					   // isLoading is set here as well as in onApiOpen, so a second onScroll
					   // before the request opens returns early.
					   isLoading = true;
				   }
			   }else if(menuIndex == 1){
				   if(hasNextVoteds){
					   APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
					   currentPageVoteds ++;
					   api.getUserVoteds(user.userId, currentPageVoteds);
					   isLoading = true;
				   }
			   }else if(menuIndex == 2){
				   if(hasNextFollowings){
					   APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
					   currentPageFollowings ++;
					   api.getUserFollowings(user.userId, currentPageFollowings);
					   isLoading = true;
				   }
			   }else if(menuIndex == 3){
				   if(hasNextFollowers){
					   APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
					   currentPageFollowers ++;
					   api.getUserFollowers(user.userId, currentPageFollowers);
					   isLoading = true;
				   }
			   }
		   }catch (Exception ex){
			   ex.printStackTrace();
		   }
		}
	}

	/**
	 * Routes taps from the four tab layouts, the edit button and the action bar back button. A tap
	 * on the tab already selected does nothing. Otherwise the tapped icon and label get the
	 * selected look in 0xFF32B6C6, the other three get 0xFFA5A5A5, and the tab's adapter is
	 * attached with its current list.
	 */
	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.layoutPosted){
			if(menuIndex != 0){
				menuIndex = 0;
				iconPosted.setImageResource(R.drawable.posted_selected);
				textPosteds.setTextColor(0xFF32B6C6);
				iconVoted.setImageResource(R.drawable.voted_unselected);
				textVoteds.setTextColor(0xFFA5A5A5);
				iconFollowing.setImageResource(R.drawable.friends_feed_unselected);
				textFollowings.setTextColor(0xFFA5A5A5);
				iconFollower.setImageResource(R.drawable.follower_unselected);
				textFollowers.setTextColor(0xFFA5A5A5);
				listView.setAdapter(adapterPosteds);
			}
		}else if(v.getId() == R.id.layoutVoted){
			if(menuIndex != 1){
				menuIndex = 1;
				iconPosted.setImageResource(R.drawable.posted_unselected);
				textPosteds.setTextColor(0xFFA5A5A5);
				iconVoted.setImageResource(R.drawable.voted_selected);
				textVoteds.setTextColor(0xFF32B6C6);
				iconFollowing.setImageResource(R.drawable.friends_feed_unselected);
				textFollowings.setTextColor(0xFFA5A5A5);
				iconFollower.setImageResource(R.drawable.follower_unselected);
				textFollowers.setTextColor(0xFFA5A5A5);
				listView.setAdapter(adapterVoteds);
			}
		}else if(v.getId() == R.id.layoutFollowing){
			if(menuIndex != 2){
				menuIndex = 2;
				iconPosted.setImageResource(R.drawable.posted_unselected);
				textPosteds.setTextColor(0xFFA5A5A5);
				iconVoted.setImageResource(R.drawable.voted_unselected);
				textVoteds.setTextColor(0xFFA5A5A5);
				iconFollowing.setImageResource(R.drawable.friends_feed_selected);
				textFollowings.setTextColor(0xFF32B6C6);
				iconFollower.setImageResource(R.drawable.follower_unselected);
				textFollowers.setTextColor(0xFFA5A5A5);
				listView.setAdapter(adapterFollowings);
			}
		}else if(v.getId() == R.id.layoutFollower){
			if(menuIndex != 3){
				menuIndex = 3;
				iconPosted.setImageResource(R.drawable.posted_unselected);
				textPosteds.setTextColor(0xFFA5A5A5);
				iconVoted.setImageResource(R.drawable.voted_unselected);
				textVoteds.setTextColor(0xFFA5A5A5);
				iconFollowing.setImageResource(R.drawable.friends_feed_unselected);
				textFollowings.setTextColor(0xFFA5A5A5);
				iconFollower.setImageResource(R.drawable.follower_selected);
				textFollowers.setTextColor(0xFF32B6C6);
				listView.setAdapter(adapterFollowers);
			}
		}
		else if(v.getId() == R.id.buttonEditProfile){
			// The edit fragment is added over main_frame rather than replacing it, and goes on the
			// back stack, so back returns to this profile still in place.
			EditProfileFragment editProfileFragment = new EditProfileFragment();
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.add( R.id.main_frame, editProfileFragment, "EditProfileFragment").addToBackStack("EditProfileFragment");
			ft.commit();
		}
		else if(v.getId() == R.id.leftButton){
			getActivity().onBackPressed();
		}
	}
	
	/**
	 * Sets the tab labels from the num_ totals, which can exceed the rows loaded. It then replaces
	 * each list with the first page embedded in the user object and sets each hasNext flag by the
	 * 10-item rule. Example: 25 posted questions with 10 embedded give Questions (25), 10 rows and
	 * hasNextPosteds true. A missing key throws into the catch, leaving the labels set so far and,
	 * since onApiDone already cleared them, possibly empty lists.
	 */
	private void updateUserInfo(JSONObject juser){
		try{
			textPosteds.setText("Questions (" + juser.getInt("num_posted_feeds") + ")");
			textVoteds.setText("Voted On (" + juser.getInt("num_voted_feeds") + ")");
			textFollowings.setText("Following (" + juser.getInt("num_followings") + ")");
			textFollowers.setText("Follower (" + juser.getInt("num_followers") + ")");
			
			JSONArray jPosteds = juser.getJSONArray("posted_feeds");
			JSONArray jVoteds = juser.getJSONArray("voted_feeds");
			JSONArray jFollowings = juser.getJSONArray("followings");
			JSONArray jFollowers = juser.getJSONArray("followers");
			
			posteds.clear();
			voteds.clear();
			followings.clear();
			followers.clear();
			
			for(int i = 0 ; i < jPosteds.length() ; i++){
				posteds.add(new FeedModel(jPosteds.getJSONObject(i), true));
			}
			for(int i = 0 ; i < jVoteds.length() ; i++){
				voteds.add(new FeedModel(jVoteds.getJSONObject(i), true));
			}
			for(int i = 0 ; i < jFollowings.length() ; i++){
				followings.add(new UserModel(jFollowings.getJSONObject(i), true));
			}
			for(int i = 0 ; i < jFollowers.length() ; i++){
				followers.add(new UserModel(jFollowers.getJSONObject(i), true));
			}
			
			if(jPosteds.length() < 10){
				hasNextPosteds = false;
			}else{
				hasNextPosteds = true;
			}
			if(jVoteds.length() < 10){
				hasNextVoteds = false;
			}else{
				hasNextVoteds = true;
			}
			if(jFollowings.length() < 10){
				hasNextFollowings = false;
			}else{
				hasNextFollowings = true;
			}
			if(jFollowers.length() < 10){
				hasNextFollowers = false;
			}else{
				hasNextFollowers = true;
			}
			
			if(menuIndex == 0){
				adapterPosteds.notifyDataSetChanged();
			}else if(menuIndex == 1){
				adapterVoteds.notifyDataSetChanged();
			}else if(menuIndex == 2){
				adapterFollowings.notifyDataSetChanged();
			}else if(menuIndex == 3){
				adapterFollowers.notifyDataSetChanged();
			}
			
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Sets up the shared action bar custom view for this screen. The image header, back button and
	 * alert layout are shown; the text header, menu button and done button are hidden. Each step
	 * looks up a child of the custom view, so the host must have set one.
	 */
	@Override
	public void updateHeaderMenu()
	{
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		
		actionBar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.VISIBLE);
		
		actionBar.getCustomView().findViewById(R.id.textHeader).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.GONE);
		
		actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setOnClickListener(this);
		actionBar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.buttonDone).setVisibility(View.GONE);
	}

	/**
	 * Holds the id of the last question sent for deletion.
	 */
	int deletedFeedId;
	/**
	 * Sends the delete request for one question and logs a Questions/Delete analytics event.
	 * onApiOpen shows a dialog only for profile loads. On success, onApiDone builds another dialog
	 * for the profile reload.
	 */
	public void deleteQuestion(int feedId){
		deletedFeedId = feedId;
		APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Deleting...");
		progressDialog.setCancelable(false);
		api.deleteQuestion(feedId);
		
		Tracker t = ((SVApplication) getActivity().getApplication()).getTracker( SVApplication.TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder()
		    .setCategory("Questions")
		    .setAction("Delete")
		    .build());
	}
	
	/**
	 * Reloads both avatars from circular_avatar.jpg and blurred_avatar.jpg in app-private storage,
	 * the same files onCreateView prefers. There is no existence check here, so a missing file
	 * throws into the catch and leaves the views unchanged from that point.
	 */
	public void updateAvatarView(){
		try{
			FileInputStream fIn1 = getActivity().openFileInput("circular_avatar.jpg");
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    Bitmap circularBitmap = BitmapFactory.decodeStream(fIn1, null, options);
			circularAvatar.setImageBitmap(circularBitmap);
			fIn1.close();
			
			FileInputStream fIn2 = getActivity().openFileInput("blurred_avatar.jpg");
			Bitmap blurredBitmap = BitmapFactory.decodeStream(fIn2, null, options);
			blurredAvatar.setImageBitmap(blurredBitmap);
			fIn2.close();
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reloads the full profile so counts and lists reflect a change made elsewhere. The profile
	 * reply resets paging on all four tabs.
	 */
	public void updateFollowingStatus(){
		APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		api.getUserProfile(user.userId);
	}
}
