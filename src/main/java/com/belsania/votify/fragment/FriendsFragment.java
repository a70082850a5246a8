/*
 * Shows a paged feed of posts from followed users, with pull-to-refresh and a banner counting
 * newer posts. onCreateView builds the list over the feeds list, requests page 0, and starts a
 * Timer whose task asks, on the UI thread, how many feeds are newer than the first loaded one;
 * onResume and updateHeaderMenu run the same check. APIWrapper callbacks drive the state:
 * onApiDone replaces the list on page 0 and appends on later pages, sets hasNext from the page
 * size and updates the banner, while failures roll currentPage back. onScroll asks for the next
 * page once the last row is visible and no request is open. The tab rows swap in other fragments,
 * and other screens push comment and vote changes back through the update methods.
 */
package com.belsania.votify.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.activity.BaseActivity;
import com.belsania.votify.adapters.FeedAdapter;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.delegate.HeaderMenuDelegate;
import com.belsania.votify.models.FeedModel;
import com.belsania.votify.utils.APIEndpoint;
import com.belsania.votify.utils.APIWrapper;
import com.belsania.votify.utils.SharedVariables;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsFragment extends SherlockFragment implements APIWrapperDelegate, AbsListView.OnScrollListener, HeaderMenuDelegate, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	FeedAdapter adapter;
	ArrayList<FeedModel> feeds;
	ProgressDialog progressDialog;
	/**
	 * Keeps onScroll and onRefresh from starting a second request; onApiOpen and onScroll set it,
	 * and both result callbacks clear it.
	 */
	boolean isLoading;
	/**
	 * Zero-based number of the last page requested; it is raised before a page request and lowered
	 * again when that page fails.
	 */
	public int currentPage;
	Typeface customFont;
	ListView listView;
	/**
	 * Stays true until a page comes back with fewer than 10 items.
	 */
	boolean hasNext;
	SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Set by tapping the new-posts banner, so the next successful page load jumps the list to its
	 * top.
	 */
	boolean shouldGoTop = false;
	/**
	 * Initialised here so that the cancel in onCreateView always has a timer to stop, even on the
	 * first creation.
	 */
	Timer timer = new Timer();
	LinearLayout layoutRefresh;
	TextView textCountNew;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_friends, container, false);
				
		// Get tracker.
		Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
		t.setScreenName("FollowingPage");
		t.send(new HitBuilders.AppViewBuilder().build());

		// Load styles.
		customFont = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueLight.otf");
		
		updateHeaderMenu();
		
		((TextView) view.findViewById(R.id.textPublic)).setTypeface(customFont);
		((TextView) view.findViewById(R.id.textFriends)).setTypeface(customFont);
		((TextView) view.findViewById(R.id.textStartVote)).setTypeface(customFont);
		((TextView) view.findViewById(R.id.textMyQuestions)).setTypeface(customFont);
		
		view.findViewById(R.id.layoutPublic).setOnClickListener(this);
		view.findViewById(R.id.layoutFriends).setOnClickListener(this);
		view.findViewById(R.id.layoutStartVote).setOnClickListener(this);
		view.findViewById(R.id.layoutMyQuestions).setOnClickListener(this);
		
		// The display size is measured here and handed to FeedAdapter.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		feeds = new ArrayList<FeedModel>();
		listView = (ListView) view.findViewById(R.id.listView);
		adapter = new FeedAdapter(this, feeds, size);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		
		// Initialize swipeRefreshLayout.
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.layoutSwipeRefresh);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
		
		layoutRefresh = (LinearLayout) view.findViewById(R.id.layoutRefresh);
		layoutRefresh.setOnClickListener(this);
		textCountNew = (TextView) view.findViewById(R.id.textCountNew);
		
		APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		
		currentPage = 0;
		api.getFollowingFeeds(currentPage);
		hasNext = true;
		
		// One timer checks at a time: an earlier one stops here.
		timer.cancel();
		timer = new Timer();
		// Both the delay and the period are 600000 ms, so the first check runs ten minutes after
		// creation and then every ten minutes. TimerTask runs on the timer's own thread, which is
		// why RefreshTask moves its work onto the UI thread.
		timer.schedule(new RefreshTask(), 600000, 600000);
		shouldGoTop = false;
		return view;
	}

	public void onResume() {
		super.onResume();
		Log.v("TAG","onResume");
		checkNewFeeds();
	}
	
	public void onDestroy() {
		super.onDestroy();
		
		Log.v("TAG","Release Memory");
		
		// Empties the list, resets paging, drops the image loader's memory cache and stops the
		// timer, so RefreshTask no longer fires.
		feeds.clear();
		currentPage = 0;
		adapter.notifyDataSetChanged();
		ImageLoader.getInstance().clearMemoryCache();
		timer.cancel();
	}
	
	@Override
	public void onApiOpen(APIEndpoint endPoint) {
		try {
			// The blocking dialog is shown only for a load into an empty list that was not started
			// by a swipe; paging and pull-to-refresh rely on the action bar progress bar and the
			// swipe spinner instead.
			if ( feeds.size() == 0 && swipeRefreshLayout.isRefreshing() == false ) {
				progressDialog.show();
			}
			ActionBar actionBar = getSherlockActivity().getSupportActionBar();
			actionBar.getCustomView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			isLoading = true;
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onApiError(APIEndpoint endPoint, String error) {
		try {
			progressDialog.dismiss();
			ActionBar actionBar = getSherlockActivity().getSupportActionBar();
			actionBar.getCustomView().findViewById(R.id.progressBar).setVisibility(View.GONE);
			isLoading = false;
			// A page that failed is asked for again on the next scroll.
			if (endPoint == APIEndpoint.API_GET_FOLLOWING_FEEDS && currentPage > 0) currentPage--;
			if (swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(false);
			}
			Log.v("TAG",error);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onApiDone(APIEndpoint endPoint, String response) {
		try {
			progressDialog.dismiss();
			ActionBar actionBar = getSherlockActivity().getSupportActionBar();
			actionBar.getCustomView().findViewById(R.id.progressBar).setVisibility(View.GONE);
			isLoading = false;
			if (swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(false);
			}
			Log.v("TAG",response);
			
			if (endPoint == APIEndpoint.API_GET_FOLLOWING_FEEDS) {
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if (errorCode == 0) {
					// Page 0 means a fresh load (first load, banner tap or pull) and replaces the
					// contents. Example: page 0 returns 10 items, so hasNext is true; scrolling
					// then requests page 1, and if that returns 4 items the list holds 14 and
					// hasNext turns false, which stops further paging.
					if (currentPage == 0) {
						feeds.clear();
					}
					JSONArray partialFeeds = jResponse.getJSONArray("feeds");
					
					for (int i = 0; i < partialFeeds.length(); i++) {
						feeds.add(new FeedModel(partialFeeds.getJSONObject(i)));
					}
					
					adapter.notifyDataSetChanged();
					
					// If partialFeeds returns 10 items -> Next page exists.
					if (partialFeeds.length() == 10) {
						hasNext = true;
					}else {
						hasNext = false;
					}
					
					if ( shouldGoTop ) {
						listView.setSelectionAfterHeaderView();
						shouldGoTop = false;
					}
					
					return;
				} else if (currentPage > 0) {
					currentPage--;
				}
			}
			else if ( endPoint == APIEndpoint.API_COUNT_NEW_FOLLOWING_FEEDS) {
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if (errorCode == 0) {
					int count = jResponse.getInt("new_open_feeds");

					// The banner text is capped at two digits: a count of 5 shows "5", 150 shows
					// "99+", and 0 hides the banner.
					if (count > 0) {
						layoutRefresh.setVisibility(View.VISIBLE);
						if ( count < 100 ) {
							textCountNew.setText(String.valueOf(count));
						}
						else {
							textCountNew.setText("99+");
						}
					}
					else {
						layoutRefresh.setVisibility(View.GONE);
					}
				}
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onApi401Error(APIEndpoint endPoint) {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				((BaseActivity)getActivity()).logout();	
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The check also passes for an empty list (0 + 0 == 0), so isLoading and hasNext are the
		// only guards against extra page requests. Example: first visible row 5, 6 rows visible
		// and 11 in total gives 11 == 11, which triggers a load.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		if( (lastInScreen == totalItemCount) ) {
			try {
				if ( isLoading == false ) {
					if ( hasNext == true ) {
						APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
						currentPage++;
						api.getFollowingFeeds(currentPage);
						// Set at once, so that further onScroll calls before onApiOpen runs do not
						// raise currentPage again.
						isLoading = true;
					}
				}
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public void scrollToTop() {
		listView.setSelectionAfterHeaderView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutStartVote: {
			StartVoteFragment startVoteFragment = new StartVoteFragment();
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			// The tabs use replace with no back-stack entry, so switching tabs leaves no Back
			// history.
			ft.replace(R.id.main_frame, startVoteFragment,"StartVoteFragment");
			ft.commit();
		}
			break;
		case R.id.layoutPublic: {
			PublicFragment publicFragment = new PublicFragment();
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.main_frame, publicFragment,"PublicFragment");
			ft.commit();
		}
			break;
		case R.id.layoutFriends: {
			// Tapping the tab already shown just scrolls the feed back to the top.
			scrollToTop();
		}
			break;
		case R.id.layoutMyQuestions: {
			MyQuestionsFragment myQuestionsFragment = new MyQuestionsFragment();
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.main_frame, myQuestionsFragment,"MyQuestionsFragment");
			ft.commit();
		}
			break;
		case R.id.layoutRefresh: {
			shouldGoTop = true;
			layoutRefresh.setVisibility(View.GONE);
			reloadQuestionList();
		}
			break;
		}
	}

	@Override
	public void updateHeaderMenu() {
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		
		actionBar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.textHeader).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.buttonDone).setVisibility(View.GONE);
		
		// The new-post count is refreshed each time the header is set up.
		checkNewFeeds();
	}
	
	public void updateCommentCount(int feedId, int count) {
		for (int i = 0; i < feeds.size(); i++) {
			if (feeds.get(i).feedId == feedId) {
				// The given count is added to the stored comment total, whereas updateVoteStatus
				// overwrites its totals.
				feeds.get(i).numComments += count;
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	public void updateVoteStatus(int feedId, int votedIndex, int totalVotes) {
		for (int i = 0; i < feeds.size(); i++) {
			if (feeds.get(i).feedId == feedId) {
				feeds.get(i).numVotes = totalVotes;
				feeds.get(i).selectedIndex = votedIndex;
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // 2000: request code of the voting screen
	    if (requestCode == 2000) {
	        if(resultCode == Activity.RESULT_OK){
	        	// The voting screen leaves its result in SharedVariables.selectedFeed, and its
	        	// vote state is copied onto each feed with the same id.
	        	FeedModel feed = SharedVariables.selectedFeed;
	        	updateVoteStatus(feed.feedId, feed.selectedIndex, feed.numVotes);
	        }
	    }
	}
	
	public void reloadQuestionList() {
		APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		
		// Resetting to page 0 makes onApiDone clear the list; hasNext is not reset here and is
		// worked out again when page 0 arrives.
		currentPage = 0;
		api.getFollowingFeeds(currentPage);
	}
	
	@Override
	public void onRefresh() {
		// A pull is ignored while a request is open; the spinner keeps turning until that
		// request's callback stops it.
		if ( isLoading == false ) {
			reloadQuestionList();	
		}
	}
	
	class RefreshTask extends TimerTask {
		public void run() {
			try {
				// getActivity returns null once the fragment is detached; the resulting exception
				// is caught and printed.
				getActivity().runOnUiThread(new Runnable() {
			        public void run() {
			        	checkNewFeeds();
			        }
				});

			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	private void checkNewFeeds() {
		Log.v("TAG","current page: " + currentPage);
		// The count needs the first loaded feed's id as its reference point, so nothing is
		// requested while the list is empty.
		if ( feeds != null && feeds.size() > 0) {
			APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
			api.countNewFollowingFeeds( feeds.get(0).feedId );
		}
	}
	
}
