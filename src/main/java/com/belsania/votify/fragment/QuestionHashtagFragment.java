/*
 * Shows a paged list of feed items for one hashtag, fetched through APIWrapper, whose results come
 * back through the APIWrapperDelegate callbacks onApiOpen, onApiError and onApiDone. Page 0 is
 * requested when the view is created and again on pull-to-refresh through reloadQuestionList.
 * onScroll asks for later pages when the last row comes into view. The fields currentPage,
 * isLoading and hasNext are shared by these request paths and the callbacks: onScroll raises
 * currentPage before asking, and the error paths lower it again. The fragment also sets up the
 * shared action bar header and patches vote and comment counts in place when other screens report
 * changes.
 */
package com.belsania.votify.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.activity.BaseActivity;
import com.belsania.votify.adapters.FeedAdapter;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.delegate.HeaderMenuDelegate;
import com.belsania.votify.delegate.NotifyUpdateMenuDelegate;
import com.belsania.votify.models.FeedModel;
import com.belsania.votify.utils.APIEndpoint;
import com.belsania.votify.utils.APIWrapper;
import com.belsania.votify.utils.SharedVariables;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionHashtagFragment extends SherlockFragment implements APIWrapperDelegate, AbsListView.OnScrollListener, View.OnClickListener, HeaderMenuDelegate, SwipeRefreshLayout.OnRefreshListener {
	
	ProgressDialog progressDialog;
	ListView listView; 
	
	/**
	 * The adapter is built over this same list object, so rows are added, removed or edited in
	 * place and followed by notifyDataSetChanged; the list is never swapped for a new one.
	 */
	ArrayList<FeedModel> feeds;
	FeedAdapter adapter;
	
	/**
	 * True from the start of a request until its done or error callback, so onScroll and onRefresh
	 * do not start a second request meanwhile.
	 */
	boolean isLoading;
	/**
	 * Set from the size of the last page received; onScroll stops asking for more pages once this
	 * is false.
	 */
	boolean hasNext;
	/**
	 * Zero-based index of the page most recently requested; 0 means the list is replaced rather
	 * than extended.
	 */
	int currentPage;
	
	SwipeRefreshLayout swipeRefreshLayout;
	String hashtag;
	
	/**
	 * The system recreates fragments through the no-argument constructor below, so on recreation
	 * hashtag is read back from the saved state instead of coming from here.
	 */
	public QuestionHashtagFragment(String hashtag) {
		this.hashtag = hashtag;
	}

	public QuestionHashtagFragment() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onCreateView restore the hashtag after the fragment has been recreated.
		outState.putString("hashtag", hashtag);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A fragment that the system makes again gets its settings back from the saved state.
		if (savedInstanceState != null) hashtag = savedInstanceState.getString("hashtag");
		
		View view = inflater.inflate(R.layout.fragment_feeds_with_refresh, container, false);
		// Sends one analytics screen view each time the view is created.
		Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);

		t.setScreenName("QuestionByHashtagPage");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		updateHeaderMenu();
		
		// The screen size in pixels is passed to FeedAdapter.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		// Each new view starts with an empty list, which the page 0 request then fills.
		feeds = new ArrayList<FeedModel>();
		
		listView = (ListView) view.findViewById(R.id.listView);
		adapter = new FeedAdapter(this, feeds, size);
		listView.setAdapter(adapter);	
		listView.setOnScrollListener(this);
		
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.layoutSwipeRefresh);
		swipeRefreshLayout.setOnRefreshListener(this);
	 
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, 
		        android.R.color.holo_green_light, 
		        android.R.color.holo_orange_light, 
		        android.R.color.holo_red_light);
		
		// Passing this as the delegate routes the result of getFeedsByTag to the callbacks below.
		APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
				
		// The dialog is only prepared here; onApiOpen decides whether to show it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Loading...");
	    progressDialog.setCancelable(false);
	    
		currentPage = 0;
		api.getFeedsByTag(hashtag, currentPage);
		
		hasNext = true;
			
		return view;
	}
	
	@Override
	public void onApiOpen(APIEndpoint endPoint) {
		try {
			// The blocking dialog appears only for the first page of a normal load; a
			// pull-to-refresh has its own spinner, and later pages use only the header progress
			// bar.
			if (currentPage == 0 && !swipeRefreshLayout.isRefreshing())
				progressDialog.show();
			
			// Errors here, such as a null activity after the fragment has been detached, are
			// caught and printed rather than thrown.
			ActionBar actionBar = getSherlockActivity().getSupportActionBar();
			actionBar.getCustomView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			
			isLoading = true;
		}
		catch (Exception ex) {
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
			
			// Stops the pull-to-refresh spinner, whether the request came from a refresh or not.
			if (swipeRefreshLayout.isRefreshing())
				swipeRefreshLayout.setRefreshing(false);
			
			Log.v("TAG", error);
		}
		catch (Exception ex) {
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
			
			if (swipeRefreshLayout.isRefreshing())
				swipeRefreshLayout.setRefreshing(false);
			
			Log.v("TAG", response);
			// Only the tag feed endpoint changes the list; for any other endpoint only the loading
			// state above is reset.
			if (endPoint == APIEndpoint.API_GET_FEED_BY_TAG){
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
			
				if (errorCode == 0) {
					// A page 0 result replaces everything, so a refresh over 30 loaded items
					// clears them and shows only the new first page; a later page is added to the
					// end.
					if (currentPage == 0)
						feeds.clear();
					
					JSONArray partialFeeds = jResponse.getJSONArray("feeds");
					
					for (int i=0;i<partialFeeds.length();i++) {
						feeds.add(new FeedModel(partialFeeds.getJSONObject(i)));
					}
				
					adapter.notifyDataSetChanged();
				
					// A full page of 10 means more may follow; a page of 7 sets hasNext to false
					// and scrolling stops asking. When the last page holds exactly 10, one more
					// request is made, and its shorter reply ends paging.
					if (partialFeeds.length() == 10) 
						hasNext = true;
					else
						hasNext = false;
				} else if (currentPage > 0) {
					// A nonzero error_code on a later page lowers the index so the same page is
					// asked for again on the next scroll.
					currentPage--;
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onApi401Error(APIEndpoint endpoint) {
		// If the dialog was never created, nothing happens here, not even the logout.
		if (progressDialog != null) {
			progressDialog.dismiss();
			
			((BaseActivity)getActivity()).logout();
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	// Loads the next page once the end of the list is visible
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The two counts are equal when the last row is at least partly on screen, for example
		// first visible 5, 6 visible, 11 in total gives 11 == 11.
		int lastInScreen = firstVisibleItem + visibleItemCount;
	    if (lastInScreen == totalItemCount) {
	        try {

	        	if (!isLoading) {
	        		
	        		if (hasNext) {
	        			APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
					
	        			// The index is raised before the request, and onApiError or a nonzero
	        			// error_code lowers it again.
	        			currentPage++;
	        			api.getFeedsByTag(hashtag, currentPage);
	        			// Set at once rather than waiting for onApiOpen, so the scroll events that
	        			// come before the callback cannot start another request.
	        			isLoading = true;
	        		}
	        	}
	        }
	        catch (Exception ex) {
	        	ex.printStackTrace();
	        }
	    }
	}
	
	public void scrollToTop() {
		// Moves the list to its first row after any header views.
		listView.setSelectionAfterHeaderView();	
	}
	
	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.leftButton) {
			// Pops the back stack down to and including the entry named "QuestionHashtagFragment",
			// so the name must match the one used when this fragment was added.
			getActivity().getSupportFragmentManager().popBackStack("QuestionHashtagFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		((NotifyUpdateMenuDelegate)getActivity()).notifyUpdateMenu();
	}
	
	@Override
	public void updateHeaderMenu() {
		// Shows the image header, the back button wired to onClick and the alert area, and hides
		// the title text, menu and Done buttons.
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
	 * The count is added rather than stored, so callers pass a change such as +1; every row with a
	 * matching feedId is updated.
	 */
	public void updateCommentCount(int feedId, int count) {
		
		for (int i=0;i<feeds.size();i++) { 
			if (feeds.get(i).feedId == feedId) {
				feeds.get(i).numComments += count;
			}
		}
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Unlike the comment count, the vote total and the chosen option are replaced outright.
	 */
	public void updateVoteStatus(int feedId, int votedIndex, int totalVotes) {
	
		for (int i=0;i<feeds.size();i++) { 
			if (feeds.get(i).feedId == feedId) {
				feeds.get(i).numVotes = totalVotes;
				feeds.get(i).selectedIndex = votedIndex;
			}
		}
	
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// For request code 2000 with RESULT_OK, the changed feed is read from
		// SharedVariables.selectedFeed rather than from the returned intent.
		if (requestCode == 2000) {
			if (resultCode == Activity.RESULT_OK) {
					
				FeedModel feed =SharedVariables.selectedFeed;
			
				updateVoteStatus(feed.feedId, feed.selectedIndex, feed.numVotes);
			}	
		}
	}
	
	public void reloadQuestionList() {
		APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		// Resetting to page 0 makes onApiDone clear the list and refill it from the first page.
		currentPage = 0;
		api.getFeedsByTag(hashtag, currentPage);
	}

	@Override
	public void onRefresh() {
		// A refresh during a request is ignored; that request's callback then stops the spinner.
		if (!isLoading) {
			reloadQuestionList();
		}
	}
}
