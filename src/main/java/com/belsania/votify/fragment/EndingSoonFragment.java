/*
 * Shows a paged, pull-to-refresh list of ending-soon feeds and keeps it in step with votes and
 * comments made elsewhere. onCreateView requests page 0, and each APIWrapper callback (onApiOpen,
 * then onApiDone or onApiError) toggles the loading indicators and the isLoading flag. onScroll
 * asks for the next page when the last row comes into view. onRefresh and reloadQuestionList reset
 * to page 0, which makes onApiDone replace the list instead of appending to it. The feeds list is
 * shared with the adapter, so each change to it is followed by notifyDataSetChanged.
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

public class EndingSoonFragment extends SherlockFragment implements APIWrapperDelegate, AbsListView.OnScrollListener, View.OnClickListener, HeaderMenuDelegate, SwipeRefreshLayout.OnRefreshListener {

    ListView listView;
    SwipeRefreshLayout swipeRefreshLayout;
    FeedAdapter adapter;
    /**
     * Backing list read by the adapter; rows are only added, cleared or changed in place here, and
     * the adapter is then told to redraw.
     */
    ArrayList<FeedModel> feeds;
    ProgressDialog progressDialog;
    /**
     * True from onApiOpen, or from onScroll's own request, until onApiDone or onApiError clears
     * it; it keeps onScroll and onRefresh from starting a second request.
     */
    boolean isLoading;
    /**
     * Whether the last page came back full; onScroll asks for more only while it is true.
     */
    boolean hasNext;
    /**
     * Zero-based page index sent to the API; it is bumped before a scroll request and stepped back
     * when that request fails.
     */
    int currentPage;

    public EndingSoonFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_feeds_with_refresh, container, false);

        Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(
                SVApplication.TrackerName.APP_TRACKER);

        t.setScreenName("EndingSoonPage");

        t.send(new HitBuilders.AppViewBuilder().build());

        // Inflate header menu on the previous fragment is needed
        updateHeaderMenu();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The adapter holds this same list, so later adds and clears show after
        // notifyDataSetChanged; the screen size in pixels is handed to it as well.
        feeds = new ArrayList<>();
        listView = (ListView) view.findViewById(R.id.listView);
        adapter = new FeedAdapter(this, feeds, size);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);

        // init swipe layout
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.layoutSwipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        // Page 0 marks a fresh load: onApiOpen may show the blocking dialog for it, and onApiDone
        // clears the old rows before adding new ones.
        currentPage = 0;
        api.getEndingSoonFeeds(currentPage);

        hasNext = true;

        return view;
    }

    @Override
    public void onApiOpen(APIEndpoint endPoint) {
        try {
            // The modal dialog is kept for a first-page load that is not a swipe; later pages and
            // pull-to-refresh rely on the action bar spinner and the swipe indicator.
            if (currentPage == 0 && !swipeRefreshLayout.isRefreshing()) {
                progressDialog.show();
            }
            // show loading animation on top bar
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
            // hide loading animation on top bar
            ActionBar actionBar = getSherlockActivity().getSupportActionBar();
            actionBar.getCustomView().findViewById(R.id.progressBar).setVisibility(View.GONE);
            isLoading = false;
            // A page that failed is asked for again on the next scroll.
            if (currentPage > 0) currentPage--;
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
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
            // hide loading animation on top bar
            ActionBar actionBar = getSherlockActivity().getSupportActionBar();
            actionBar.getCustomView().findViewById(R.id.progressBar).setVisibility(View.GONE);
            isLoading = false;
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            Log.v("TAG", response);
            if (endPoint == APIEndpoint.API_GET_ENDING_SOON_FEEDS) {
                JSONObject jResponse = new JSONObject(response);
                int errorCode = jResponse.getInt("error_code");
                if (errorCode == 0) {
                    // Only a fresh load drops the old rows, so pages fetched by scrolling
                    // accumulate.
                    if (currentPage == 0) {
                        feeds.clear();
                    }
                    JSONArray partialFeeds = jResponse.getJSONArray("feeds");
                    for (int i = 0; i < partialFeeds.length(); i++) {
                        feeds.add(new FeedModel(partialFeeds.getJSONObject(i)));
                    }

                    adapter.notifyDataSetChanged();
                    // A full batch of 10 means more may follow; e.g. 10 rows keep hasNext true,
                    // while 7 rows end paging so onScroll stops asking.
                    if (partialFeeds.length() == 10) {
                        hasNext = true;
                    }
                    else {
                        hasNext = false;
                    }
                } else if (currentPage > 0) {
                    currentPage--;
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onApi401Error(APIEndpoint endPoint) {
        // The dialog is made in onCreateView, so logout runs only once that has happened; the host
        // activity must be a BaseActivity.
        if (progressDialog != null) {
            progressDialog.dismiss();
            ((BaseActivity) getActivity()).logout();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The end is reached when the last visible row is the last row; e.g. rows 15 to 19 shown
        // out of 20 gives 15 + 5 == 20.
        int lastInScreen = firstVisibleItem + visibleItemCount;
        if (lastInScreen == totalItemCount) {
            // load more
            try {
                if (!isLoading) {
                    if (hasNext) {
                        APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
                        // The page is advanced before the call so onApiDone and onApiError see the
                        // page that was requested.
                        currentPage++;
                        api.getEndingSoonFeeds(currentPage);
                        // Set here as well as in onApiOpen so repeated scroll callbacks at the
                        // list end cannot start another request before onApiOpen runs.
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
        // update top of listview
        listView.setSelectionAfterHeaderView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.leftButton) {
            getActivity().finish();
        }
    }

    @Override
    public void updateHeaderMenu() {
        // update common header layout (logo, title, buttons, alerts)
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
     * Adds count to the comment total of every row with this feedId, then redraws the list.
     */
    public void updateCommentCount(int feedId, int count) {
        for(int i = 0; i < feeds.size(); i++) {
            if (feeds.get(i).feedId == feedId) {
                feeds.get(i).numComments += count;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * totalVotes replaces numVotes outright rather than being added to it.
     */
    public void updateVoteStatus(int feedId, int votedIndex, int totalVotes) {
        for(int i = 0; i < feeds.size(); i++) {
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
        // Only a successful result for request code 2000 is handled; the updated feed is read from
        // SharedVariables.selectedFeed rather than from the Intent.
        if (requestCode == 2000 && resultCode == Activity.RESULT_OK) {
            FeedModel feed = SharedVariables.selectedFeed;
            updateVoteStatus(feed.feedId, feed.selectedIndex, feed.numVotes);
        }
    }

    /**
     * Restarts paging at page 0 without showing the dialog itself; onApiOpen decides on that, and
     * onApiDone replaces the rows and sets hasNext again.
     */
    public void reloadQuestionList() {
        APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        currentPage = 0;
        api.getEndingSoonFeeds(currentPage);
    }

    @Override
    public void onRefresh() {
        // While a request is in flight the swipe is ignored; the refresh spinner keeps turning
        // until that request's onApiDone or onApiError switches it off.
        if (!isLoading) {
            reloadQuestionList();
        }
    }
}
