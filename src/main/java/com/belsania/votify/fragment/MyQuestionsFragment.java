/*
 * Shows the signed-in user's own questions as a paged feed, with bottom tabs that swap in the
 * public, friends or start-vote screens. onCreateView builds the list and asks for page 0; each
 * further page is requested from onScroll when the last row comes into view, and swipe-to-refresh
 * starts again from page 0. The APIWrapper callbacks onApiOpen, onApiDone and onApiError share
 * currentPage, isLoading and hasNext with onScroll: isLoading blocks overlapping requests, and
 * hasNext records whether the last page came back full. Other screens push vote and comment
 * changes into the loaded FeedModel objects through the update helpers.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class MyQuestionsFragment extends SherlockFragment
							 implements APIWrapperDelegate,
							 			AbsListView.OnScrollListener,
							 			HeaderMenuDelegate,
							 			View.OnClickListener,
							 			SwipeRefreshLayout.OnRefreshListener {

    
	/**
	 * True from the moment a request is sent or opened until onApiDone or onApiError returns;
	 * onScroll and onRefresh start nothing while it is set.
	 */
	boolean isLoading;
	/**
	 * Set from the size of the last page received: a full page of 10 means another page may
	 * follow.
	 */
	boolean hasNext;
	ListView listView;
	/**
	 * Zero-based index of the last page requested; page 0 means the list is replaced rather than
	 * extended.
	 */
	public int currentPage;
	Typeface customFont;
	ArrayList<FeedModel> feeds;
	ProgressDialog progressDialog;
	FeedAdapter adapter;
	SwipeRefreshLayout swipeRefreshLayout;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_questions, container, false);
        
        // Reports a view of this screen to the application's analytics tracker each time the view
        // is created.
        Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
		t.setScreenName("MyQuestionPage");
		t.send(new HitBuilders.AppViewBuilder().build());
		
        customFont = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueLight.otf");
        // Must run before anything that reads the action bar's custom view, because it sets which
        // header controls are visible for this screen.
        updateHeaderMenu();
        ((TextView) view.findViewById(R.id.textPublic)).setTypeface(customFont);
        ((TextView) view.findViewById(R.id.textFriends)).setTypeface(customFont);
        ((TextView) view.findViewById(R.id.textStartVote)).setTypeface(customFont);
        ((TextView) view.findViewById(R.id.textMyQuestions)).setTypeface(customFont);

        view.findViewById(R.id.layoutPublic).setOnClickListener(this);
        view.findViewById(R.id.layoutFriends).setOnClickListener(this);
        view.findViewById(R.id.layoutStartVote).setOnClickListener(this);
        view.findViewById(R.id.layoutMyQuestions).setOnClickListener(this);
        
        //setup variables for listview
        Display display = getActivity().getWindowManager().getDefaultDisplay();
  		Point size = new Point();
  		display.getSize(size);

  		// The adapter keeps this same list, so later code edits it in place and calls
  		// notifyDataSetChanged instead of replacing it.
  		feeds = new ArrayList<FeedModel>();
  		listView = (ListView) view.findViewById(R.id.listView);
  		adapter = new FeedAdapter(MyQuestionsFragment.this, feeds, size);
  		listView.setAdapter(adapter);
  		listView.setOnScrollListener(this);
  		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.layoutSwipeRefresh);
  		swipeRefreshLayout.setOnRefreshListener(this);
  		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
  		
  		//calling API
  		APIWrapper api = new APIWrapper(getActivity(),SharedVariables.APIKEY,this);
  		// Built once here and reused by reloadQuestionList, so reloadQuestionList needs
  		// onCreateView to have run first.
  		progressDialog = new ProgressDialog(getActivity());
  	    progressDialog.setMessage("Loading...");
  	    progressDialog.setCancelable(false);
  		currentPage = 0;
  		api.getMyFeeds(currentPage);
  		// Starts true so the first bottom-of-list scroll may fetch page 1 before page 0's size is
  		// known.
  		hasNext = true;
  		
        return view;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	Log.v("TAG","Release Memory");
    	// Empties the shared list and resets paging, then drops cached images from memory.
    	feeds.clear();
    	currentPage = 0;
    	adapter.notifyDataSetChanged();
    	ImageLoader.getInstance().clearMemoryCache();
    }
    
    //delegation method
  	@Override
  	public void onApiOpen(APIEndpoint endPoint) {
  		
  		try {
  			// The blocking dialog appears only for a first-page load that is not a
  			// pull-to-refresh, because the swipe spinner already shows progress.
  			if (currentPage == 0 && !swipeRefreshLayout.isRefreshing()) {
  				progressDialog.show();
  			}
  			ActionBar actionBar = getSherlockActivity().getSupportActionBar();
  			// The action bar spinner is shown for every request, whichever page is loaded.
  			actionBar.getCustomView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
  			isLoading = true;
  		} catch (Exception ex) {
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
  			if (currentPage > 0) currentPage--;
  			// Stopping the swipe spinner here covers a refresh that ends in error.
  			if (swipeRefreshLayout.isRefreshing()) {
  				swipeRefreshLayout.setRefreshing(false);
  			}
  			Log.v("TAG", error);
  		} catch (Exception ex) {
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
  			Log.v("TAG", response);
  			if (endPoint == APIEndpoint.API_GET_MY_FEEDS) {
  				JSONObject jResponse = new JSONObject(response);
  				int errorCode = jResponse.getInt("error_code");
  				if (errorCode == 0) {
  					// A page-0 reply replaces the list, so a refresh or reload does not append
  					// duplicates of rows already shown.
  					if (currentPage == 0) {
  						feeds.clear();
  					}
  					JSONArray partialFeeds = jResponse.getJSONArray("feeds");
  					for (int i = 0; i < partialFeeds.length(); i++) {
  						feeds.add(new FeedModel(partialFeeds.getJSONObject(i)));
  					}
  					adapter.notifyDataSetChanged();
  					// Pages hold 10 items: a reply of 10 keeps hasNext true, while 7 sets it false
  					// and further scrolls fetch nothing.
  					if (partialFeeds.length() == 10) {
  						hasNext = true;
  					} else {
  						hasNext = false;
  					}
  				} else if (currentPage > 0) {
  					currentPage--;
  				}
  			}
  		} catch (Exception ex) {
  			ex.printStackTrace();
  		}
  	}
  	
  	@Override
  	public void onApi401Error(APIEndpoint endPoint) {
  		
  		try {
  			if (progressDialog != null) {
  				progressDialog.dismiss();
  				((BaseActivity) getActivity()).logout();
  			}
  		} catch (Exception ex) {
  			ex.printStackTrace();
  		}
  	}
    
    //These methods are for handling loading more data when scroll to the end of listview
  	@Override
  	public void onScrollStateChanged(AbsListView view, int scrollState) {
  		//do nothing
  	}
  	
  	@Override
  	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
  		int lastInScreen = firstVisibleItem + visibleItemCount;
  		// Fires when the last row is visible: with first visible 5, 5 visible and 10 in total, 5 +
  		// 5 = 10 and page currentPage + 1 is requested.
  		if (lastInScreen == totalItemCount) {
  			try {
  				if (!isLoading) {
  					if (hasNext) {
  						APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
  						currentPage = currentPage + 1;
  						api.getMyFeeds(currentPage);
  						// Further bottom-of-list scrolls do nothing until an API callback clears
  						// it.
  						isLoading = true;
  					}
  				}
  			} catch (Exception ex) {
  				ex.printStackTrace();
  			}
  		}
  	}
  	
  //for tabbar click
  	public void scrollToTop() {
  		// Jumps to the first item after any header views.
  		listView.setSelectionAfterHeaderView();
  	}
    
    @Override
	public void onClick(View v) {
		
		// The three other tabs each replace the content of main_frame with a new fragment
		// instance; tapping this screen's own tab only scrolls to the top.
		switch (v.getId()) {
		case R.id.layoutStartVote:
			StartVoteFragment startVoteFragment = new StartVoteFragment();
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.main_frame, startVoteFragment, "StartVoteFragment");
			ft.commit();
			break;
			
		case R.id.layoutPublic:
			PublicFragment publicFragment = new PublicFragment();
			ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.main_frame, publicFragment, "PublicFragment");
			ft.commit();
			break;
			
		case R.id.layoutFriends:
			FriendsFragment friendFragment = new FriendsFragment();
			ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.main_frame, friendFragment, "FriendsFragment");
			ft.commit();
			break;
			
		case R.id.layoutMyQuestions:
			scrollToTop();
			break;
		}
	}

	@Override
	public void updateHeaderMenu() {
		
		// Shows the image header, menu button and alert area and hides the text header, left
		// button and done button.
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.textHeader).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.buttonDone).setVisibility(View.GONE);
	}
	
	//Helper methods
	public void updateCommentCount(int feedId, int count) {
		
		// Adds count to the stored total rather than setting it, so 3 comments and count 1 give 4;
		// every entry with a matching feedId is changed.
		for (int i = 0; i < feeds.size(); i++) {
			if (feeds.get(i).feedId == feedId) {
				feeds.get(i).numComments = feeds.get(i).numComments + count;
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Unlike updateCommentCount, this overwrites the vote total and the chosen option with the
	 * values given.
	 */
	public void updateVoteStatus(int feedId, int votedIndex, int totalVotes) {
		
		for (int i = 0; i < feeds.size(); i++) {
			if (feeds.get(i).feedId == feedId ) {
				feeds.get(i).numVotes = totalVotes;
				feeds.get(i).selectedIndex = votedIndex;
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// On a successful return for request 2000, the feed left in SharedVariables.selectedFeed
		// carries the new vote state, which is copied into the matching list entry.
		if (requestCode == 2000 && resultCode == Activity.RESULT_OK) {
			FeedModel feed = SharedVariables.selectedFeed;
			updateVoteStatus(feed.feedId, feed.selectedIndex, feed.numVotes);
		}
	}
	
	public void reloadQuestionList() {
		//calling API
		APIWrapper api = new APIWrapper(getActivity(),SharedVariables.APIKEY,this);
		progressDialog.setMessage("Loading...");
	    progressDialog.setCancelable(false);
		// Resetting to page 0 makes onApiDone clear the list before adding the new first page.
		currentPage = 0;
		api.getMyFeeds(currentPage);
	}

	@Override
	public void onRefresh() {
		// A refresh during a load is ignored; the in-flight request's callback still stops the
		// swipe spinner, since both callbacks check isRefreshing.
		if (!isLoading) {
			reloadQuestionList();
		}
	}
}
