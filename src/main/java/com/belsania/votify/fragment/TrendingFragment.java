/*
 * Shows a paged, endlessly scrolling list of trending feeds with pull-to-refresh. onCreateView
 * builds the list and its adapter over the feeds list and requests page 0. The APIWrapperDelegate
 * callbacks update the progress indicators and the isLoading flag, and on success they append
 * feeds or replace the list. Reaching the bottom requests the next page while hasNext holds and no
 * request is pending. A pull refresh resets to page 0, which makes onApiDone clear the list first,
 * and failures step currentPage back so the same page is requested again.
 */
package com.belsania.votify.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.belsania.votify.models.FeedModel;
import com.belsania.votify.utils.APIEndpoint;
import com.belsania.votify.utils.APIWrapper;
import com.belsania.votify.utils.SharedVariables;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrendingFragment extends SherlockFragment implements APIWrapperDelegate, AbsListView.OnScrollListener, View.OnClickListener, HeaderMenuDelegate, SwipeRefreshLayout.OnRefreshListener {
	
	ListView listView;
	/**
	 * Owned here and shared with the adapter; every change to it is followed by
	 * notifyDataSetChanged.
	 */
	ArrayList<FeedModel> feeds;
	FeedAdapter adapter;
	
	/**
	 * Paging state. currentPage is the last page requested, isLoading covers the time from a
	 * request to its callback, and hasNext turns false once a page returns fewer than 10 feeds.
	 */
	boolean hasNext;
	int currentPage;
	boolean isLoading;
	ProgressDialog progressDialog;
	SwipeRefreshLayout swipeRefreshLayout;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feeds_with_refresh, container, false);
        
        // Analytics: send hit with screen name
		Tracker tracker = ((SVApplication)getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER); 
		tracker.setScreenName("TrendingPage");
		
		tracker.send(new HitBuilders.AppViewBuilder().build());
		
		// set header
		updateHeaderMenu();
        
        // The screen size in pixels is passed to the adapter together with this fragment.
        WindowManager wm = getActivity().getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        
		feeds = new ArrayList<FeedModel>();
		
		listView = (ListView) view.findViewById(R.id.listView);
		adapter = new FeedAdapter(this, feeds, size);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.layoutSwipeRefresh);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright, 
                android.R.color.holo_green_light, 
                android.R.color.holo_orange_light, 
                android.R.color.holo_red_light);
		
		APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
		progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
		currentPage = 0;
		requestPage(api, currentPage);
		// hasNext is set after the first request is sent; it only gates later pages triggered by
		// scrolling.
		hasNext = true;
		
        return view;
	}

	@Override
	public void onApiOpen(APIEndpoint endPoint) {
		try {
			 
			// The blocking dialog appears only for the first page and not during a pull refresh,
			// which has its own spinner. Later pages show only the action bar progress bar.
			if(currentPage==0 && !swipeRefreshLayout.isRefreshing())
				progressDialog.show();
			
			ActionBar actionBar = getSherlockActivity().getSupportActionBar();
			actionBar.getCustomView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			
			isLoading = true;
		}
		catch(Exception ex) {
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
			
			if(swipeRefreshLayout.isRefreshing())
				swipeRefreshLayout.setRefreshing(false);
			
			Log.v("TAG", error);
		}
		catch(Exception ex) {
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

			if (endPoint == APIEndpoint.API_GET_TRENDING_FEEDS) {
				JSONObject jResponse = new JSONObject(response);

				// An error_code of 0 means success. A missing key or malformed JSON throws, so the
				// list is left untouched and the exception is printed.
				int errorCode = jResponse.getInt("error_code");

				if (errorCode == 0) {
					// Page 0 replaces the list, which covers both the first load and a refresh;
					// higher pages append to it.
					if (currentPage == 0)
						feeds.clear();

					JSONArray feedsData = jResponse.getJSONArray("feeds");

					for (int i = 0; i < feedsData.length(); i++) {
						feeds.add(new FeedModel(feedsData.getJSONObject(i)));
					}

					adapter.notifyDataSetChanged();

					// A full page of 10 means more may follow. For example, 10 feeds on page 1
					// keep hasNext true, so reaching the bottom requests page 2, while 7 feeds
					// stop further requests until a page 0 load sets the flag again.
					if (feedsData.length() == 10)
						hasNext = true;
					else
						hasNext = false;
				} else if (currentPage > 0) {
					// A nonzero error_code steps back, so the next bottom-reach requests the same
					// page again.
					currentPage--;
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onApi401Error(APIEndpoint endPoint) {
		// Logout runs only once the dialog exists, which is from onCreateView onward.
		if(progressDialog!=null) {
			progressDialog.dismiss();
			
			BaseActivity activity = (BaseActivity) getActivity();
			activity.logout();
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: with first 20, visible 5 and total 25, lastInScreen is 25 and equals total, so
		// the bottom is reached. An empty list also matches, since 0 + 0 == 0.
		int lastInScreen = firstVisibleItem + visibleItemCount;

		if(lastInScreen == totalItemCount) {
			try {
				if(!isLoading) {
					if(hasNext) {
						APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
						currentPage++;

						requestPage(api, currentPage);
						// Set only with a request in flight, which an API callback clears;
						// onRefresh checks this flag.
						isLoading = true;
					}
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public void scrollToTop() {
		// Jumps to the first list item after any header view.
		listView.setSelectionAfterHeaderView();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.leftButton:
				// The left header button closes the whole host activity.
				getActivity().finish();
				break;
			default:
				break;		
		}
	}

	@Override
	public void updateHeaderMenu() {
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.textHeader).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.GONE);
		
		actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setOnClickListener(this);
		
		actionBar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.buttonDone).setVisibility(View.GONE);
	}
	
	public void updateCommentCount(int feedId, int count) {
		// count is added to the stored value, so it acts as a delta. For example, numComments of 4
		// with count 1 becomes 5, and with count -1 becomes 3. Every entry with a matching id is
		// updated.
		for(int i=0; i<feeds.size(); i++) {
			if(feeds.get(i).feedId==feedId) {
				feeds.get(i).numComments += count;
			}
		}
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * totalVotes replaces numVotes as the new total, unlike updateCommentCount, which adds to
	 * the existing value.
	 */
	public void updateVoteStatus(int feedId, int votedIndex, int totalVotes) {
		for(int i=0; i<feeds.size(); i++) {
			if(feeds.get(i).feedId==feedId) {
				feeds.get(i).numVotes = totalVotes;
				feeds.get(i).selectedIndex = votedIndex;
			}
		}
		
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The updated feed is read from SharedVariables.selectedFeed, not from the result intent,
		// so it must be set before a result with request code 2000 arrives.
		if(requestCode == 2000 && resultCode == Activity.RESULT_OK) {
			FeedModel feed = SharedVariables.selectedFeed;
			updateVoteStatus(feed.feedId, feed.selectedIndex, feed.numVotes);
			return;
		}
	}
	
	/**
	 * Restarts paging from page 0 without showing the dialog itself; onApiOpen decides whether the
	 * dialog appears.
	 */
	public void reloadQuestionList() {
		APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);

		currentPage = 0;
		requestPage(api, currentPage);
	}

	/**
	 * Asks for one page of this screen's list; a list screen over another endpoint overrides it.
	 */
	void requestPage(APIWrapper api, int page) {
		api.getTrendingFeeds(page);
	}

	@Override
	public void onRefresh() {
		// A refresh while a request is pending is ignored. The swipe spinner then stays on until
		// that request's callback turns it off.
		if(!isLoading) {
			reloadQuestionList();
        }
	}
}
