/*
 * Shows a paged public feed list and keeps it up to date. onCreateView builds the list and asks
 * for page 0; scrolling to the last row asks for the next page, and a pull-down or a tap on the
 * new-items banner reloads from page 0. Every server reply comes back through onApiOpen,
 * onApiDone, onApiError or onApi401Error, which share isLoading, currentPage and hasNext with
 * onScroll to keep one page request in flight. A timer, onResume and updateHeaderMenu call
 * checkNewFeeds, whose count reply shows or hides the banner. Vote and comment changes made
 * elsewhere are written into the matching rows by updateVoteStatus and updateCommentCount.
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

public class PublicFragment extends SherlockFragment implements APIWrapperDelegate, AbsListView.OnScrollListener, HeaderMenuDelegate, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener{	
    Typeface customFont;
	ProgressDialog progressDialog;
	ListView listView;
	FeedAdapter adapter;
	ArrayList<FeedModel> feeds;
	SwipeRefreshLayout swipeRefreshLayout;
	
	/**
	 * Zero-based page index of the last page requested, not the last one received; onScroll raises
	 * it before the request is sent, and failures lower it again.
	 */
	public int currentPage;
	/**
	 * True from the moment a request is sent until its reply or error arrives; onScroll and
	 * onRefresh send nothing while it is set.
	 */
	boolean isLoading;
	boolean hasNext;
	LinearLayout layoutRefresh;
	TextView textCountNew;
	Timer timer = new Timer();
	/**
	 * Set by the banner tap so that the next successful page reply scrolls the list back to its
	 * top.
	 */
	boolean shouldGoTop;
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_public, container, false);
		
		// Get tracker.
		Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(
		    SVApplication.TrackerName.APP_TRACKER);

		// Set screen name.
		t.setScreenName("PublicPage");
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
		
		customFont = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueLight.otf");
		
		// On first creation feeds is still null here, so the count request inside checkNewFeeds is
		// skipped by its null check.
		updateHeaderMenu();
		
		((TextView)view.findViewById(R.id.textPublic)).setTypeface(customFont);
    	((TextView)view.findViewById(R.id.textFriends)).setTypeface(customFont);
    	((TextView)view.findViewById(R.id.textStartVote)).setTypeface(customFont);
    	((TextView)view.findViewById(R.id.textMyQuestions)).setTypeface(customFont);
    	view.findViewById(R.id.layoutPublic).setOnClickListener(this);
    	view.findViewById(R.id.layoutFriends).setOnClickListener(this);
    	view.findViewById(R.id.layoutStartVote).setOnClickListener(this);
    	view.findViewById(R.id.layoutMyQuestions).setOnClickListener(this);		
		
		// The screen size in pixels is passed to the adapter.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		feeds = new ArrayList<FeedModel>();		
		listView = (ListView) view.findViewById(R.id.listView);
		//CREATE THE ADAPTER
		adapter = new FeedAdapter(this, feeds, size);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.layoutSwipeRefresh);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
		
		
		layoutRefresh = (LinearLayout) view.findViewById(R.id.layoutRefresh);
		layoutRefresh.setOnClickListener(this);
		textCountNew = (TextView) view.findViewById(R.id.textCountNew);
		
		
		
		APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		
		currentPage = 0;
		api.getPublicFeeds(currentPage);
		
		hasNext = true;
		
		// Check for new feeds every ten minutes, on one timer: an earlier one stops here.
		timer.cancel();
		timer=new Timer();
    	timer.schedule(new RefreshTask(), 600000, 600000);
    	
    	shouldGoTop = false;

		return view;
	}
	
	

	@Override
	public void onResume() {
		super.onResume();
		
		Log.v("TAG", "onResume");
		
		checkNewFeeds();
		
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("TAG", "Release Memory");
		feeds.clear();
		currentPage = 0;
		adapter.notifyDataSetChanged();
		ImageLoader.getInstance().clearMemoryCache();
		timer.cancel();
	}



	@Override
	public void onApiOpen(APIEndpoint endPoint) {
		try {
			// The blocking dialog appears only for a first load into an empty list; during a
			// pull-down the swipe spinner already shows progress, and later pages rely on the
			// action bar spinner.
			if (feeds.size() == 0 && !swipeRefreshLayout.isRefreshing())
				progressDialog.show();
			ActionBar actionBar = getSherlockActivity().getSupportActionBar();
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
			if (endPoint == APIEndpoint.API_GET_PUBLIC_FEEDS && currentPage > 0) currentPage--;
			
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

			if (endPoint == APIEndpoint.API_GET_PUBLIC_FEEDS) {
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if (errorCode == 0) {
					// Page 0 means a fresh load or a reload, so the old rows are dropped and
					// replaced rather than appended to.
					if (currentPage == 0) {
						feeds.clear();
					}
					JSONArray partialFeeds = jResponse.getJSONArray("feeds");
					for (int i=0; i<partialFeeds.length(); i++) {
						feeds.add(new FeedModel(partialFeeds.getJSONObject(i)));
					}
					adapter.notifyDataSetChanged();
					
					// Pages hold 10 items: a full page of 10 suggests more may follow, while 7
					// items, or 0, sets hasNext to false and onScroll stops asking.
					if (partialFeeds.length() == 10) {
						hasNext = true;
					} else {
						hasNext = false;
					}
					
					if (shouldGoTop) {
						listView.setSelectionAfterHeaderView();
						shouldGoTop = false;
					}
				} else if (currentPage > 0) {
					currentPage--;
				}
			} else if (endPoint == APIEndpoint.API_COUNT_NEW_PUBLIC_FEEDS) {
				
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if (errorCode == 0) {
					int count = jResponse.getInt("new_open_feeds");
					if (count > 0) {
						layoutRefresh.setVisibility(View.VISIBLE);
						// The badge shows the exact count up to 99; a count of 100 or 150 is shown
						// as "99+".
						if (count < 100) {
							textCountNew.setText(String.valueOf(count));
						} else {
							textCountNew.setText("99+");
						}
					} else {
						layoutRefresh.setVisibility(View.GONE);
					}
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	@Override
	public void onApi401Error(APIEndpoint endPoint) {
		try {
			// The dialog and logout are both skipped when the dialog was never built.
			if (progressDialog != null) {
				progressDialog.dismiss();
				((BaseActivity)getActivity()).logout();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// The last row is on screen when first plus visible equals total, e.g. rows 5 to 9 of 10
		// give 5 + 5 = 10.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		if(lastInScreen==totalItemCount) {
			try {
				if (!isLoading) {
					if (hasNext) {
						APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
						// The page number is raised before the call and isLoading is set straight
						// after, so the many scroll events that follow do not send the same page
						// again.
						currentPage++;
						api.getPublicFeeds(currentPage);
						isLoading = true;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void updateHeaderMenu() {
		// The action bar's custom view is shared with other screens, so each of its parts is set
		// to visible or gone here rather than left as the last screen had it.
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.textHeader).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.buttonDone).setVisibility(View.GONE);
		
		// Also checks for new items each time the header is set up for this screen.
		checkNewFeeds();
	}
	
	public void scrollToTop() {
		listView.setSelectionAfterHeaderView();
	}

	@Override
	public void onClick(View v) {
		FragmentTransaction ft;
		switch (v.getId()) {
		// The three tab cases swap the fragment in main_frame; the Public tab, which is this
		// screen, only scrolls its list to the top.
		case R.id.layoutStartVote:
			StartVoteFragment startVoteFragment = new StartVoteFragment();
			ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.main_frame, startVoteFragment, "StartVoteFragment");
			ft.commit();
			break;
		case R.id.layoutPublic:
			scrollToTop();
			break;
		case R.id.layoutFriends:
			FriendsFragment friendsFragment = new FriendsFragment();
			ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.main_frame, friendsFragment, "FriendsFragment");
			ft.commit();
			break;
		case R.id.layoutMyQuestions:
			MyQuestionsFragment myQuestionsFragment = new MyQuestionsFragment();
    		ft = getActivity().getSupportFragmentManager().beginTransaction();
    		ft.replace(R.id.main_frame, myQuestionsFragment, "MyQuestionsFragment");
    		ft.commit();
			break;
		case R.id.layoutRefresh:
			// The banner is hidden at once; the reload from page 0 then refills the list, and
			// shouldGoTop makes it scroll to the top when the reply arrives.
			shouldGoTop = true;
			layoutRefresh.setVisibility(View.GONE);
			reloadQuestionList();
			break;
		}
	}
	
	/**
	 * count is added to the stored comment total of every row with this feedId, so two rows
	 * sharing an id both change.
	 */
	public void updateCommentCount(int feedId, int count) {
    	for (int i=0; i<feeds.size(); i++) {
    		if (feeds.get(i).feedId == feedId) {
    			feeds.get(i).numComments = feeds.get(i).numComments + count;
    		}
    	}
    	adapter.notifyDataSetChanged();
    }
    
    public void updateVoteStatus(int feedId, int votedIndex, int totalVotes) {
    	for (int i=0; i<feeds.size(); i++) {
    		if (feeds.get(i).feedId == feedId) {
    			// totalVotes replaces the stored total rather than being added to it.
    			feeds.get(i).numVotes = totalVotes;
    			feeds.get(i).selectedIndex = votedIndex;
    		}
    	}
    	adapter.notifyDataSetChanged();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Only request code 2000 with RESULT_OK is handled; the vote is read from
	    // SharedVariables.selectedFeed instead of from the result Intent.
	    if (requestCode == 2000) {
	    	
	    	if (resultCode == Activity.RESULT_OK) {
	    		FeedModel feed = SharedVariables.selectedFeed;
	    		updateVoteStatus(feed.feedId, feed.selectedIndex, feed.numVotes);
	        }
	    }
	}
	
	/**
	 * Going back to page 0 makes onApiDone clear the list before adding rows; hasNext is set again
	 * from the size of that reply.
	 */
	public void reloadQuestionList() {
		APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		
		currentPage = 0;
		api.getPublicFeeds(currentPage);
	}

	@Override
	public void onRefresh() {
		// A pull-down during a load sends nothing new; the spinner is stopped by whichever reply
		// ends the current load.
		if (!isLoading) {
			reloadQuestionList();
		}
	}
	
	
	/**
	 * Sends the feedId of the top row as the reference point for the count; with a null or empty
	 * list there is no reference, so nothing is sent.
	 */
	private void checkNewFeeds() {
		Log.v("TAG", "current page: "+currentPage);
		if (feeds != null && feeds.size() > 0) {
			APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
			api.countNewPublicFeeds(feeds.get(0).feedId);
		}
	}
	
	/**
	 * Timer tasks run on the Timer's own thread, so the check is posted to the UI thread, where
	 * views may be changed. If the fragment has no activity, getActivity() returns null and the
	 * exception is caught and printed.
	 */
	class RefreshTask extends TimerTask{
	        public  void run() { 
	            try {
                    getActivity().runOnUiThread(new Runnable() {

                        public void run() {
                        	checkNewFeeds();
                        }

                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
	        }  
	    }

}
