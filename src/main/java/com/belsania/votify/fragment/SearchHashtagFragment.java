/*
 * Lists the questions that match a hashtag keyword, page by page, with pull-to-refresh and loading
 * more rows when the list is scrolled to its end. onCreateView requests page 0. onScroll asks for
 * the next page once the last row is visible, nothing is loading and hasNext is set. onRefresh
 * requests page 0 again. The API callbacks share currentPage, isLoading and hasNext with these. A
 * successful reply appends rows, replacing them on page 0, while a failed one steps currentPage
 * back. updateCommentCount and updateVoteStatus patch matching rows in place, and onActivityResult
 * applies a vote from SharedVariables.selectedFeed.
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

public class SearchHashtagFragment extends SherlockFragment implements APIWrapperDelegate,
        AbsListView.OnScrollListener, View.OnClickListener, HeaderMenuDelegate,
        SwipeRefreshLayout.OnRefreshListener {
    ListView listView;
    SwipeRefreshLayout swipeRefreshLayout;
    ArrayList<FeedModel> feeds;
    FeedAdapter adapter;

    ProgressDialog progressDialog;
    /**
     * hasNext says another page may exist; isLoading blocks new requests from scrolling and
     * refreshing while one is open.
     */
    boolean hasNext, isLoading;
    /**
     * Zero-based number of the last page asked for.
     */
    int currentPage;
    /**
     * Saved and restored across recreation, and sent with every page request.
     */
    String keyword;

    public SearchHashtagFragment(String keyword) {
        this.keyword = keyword;
    }

    /**
     * No-argument form for system recreation; keyword then comes only from the saved state in
     * onCreateView.
     */
    public SearchHashtagFragment() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("keyword", keyword);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment that the system makes again gets its settings back from the saved state.
        if (savedInstanceState != null) keyword = savedInstanceState.getString("keyword");
        View view = inflater.inflate(R.layout.fragment_feeds_with_refresh, container, false);

        Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
        t.setScreenName("SearchHashtagPage");
        t.send(new HitBuilders.AppViewBuilder().build());

        // update header menu
        updateHeaderMenu();

        // get real size of screen
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // The screen size is handed to FeedAdapter.
        Point size = new Point();
        display.getSize(size);

        // The same list object is shared with the adapter; it is changed in place and followed by
        // notifyDataSetChanged.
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

        // initialize apiwrapper
        APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
        // Made before the first request so onApiOpen can show it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        // load feed list data
        currentPage = 0;
        // First page at onCreateView; hasNext starts true so scrolling can ask for page 1 after
        // it.
        api.searchHashtag(keyword, currentPage);
        hasNext = true;

        return view;
    }

    @Override
    public void onApiOpen(APIEndpoint endPoint) {
        try {
            // The blocking dialog appears only for page 0 outside a swipe; later pages and swipe
            // refreshes show only the action bar's progress bar.
            if (currentPage == 0 && !swipeRefreshLayout.isRefreshing()) {
                progressDialog.show();
            }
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
            if (currentPage > 0) currentPage--;
            if (swipeRefreshLayout.isRefreshing())
                swipeRefreshLayout.setRefreshing(false);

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
            // Loading indicators are cleared before parsing, so they close even when the reply
            // cannot be parsed.
            isLoading = false;
            if (swipeRefreshLayout.isRefreshing())
                swipeRefreshLayout.setRefreshing(false);
            Log.v("TAG", response);

            if (endPoint == APIEndpoint.API_SEARCH_HASHTAG) {
                JSONObject jResponse = new JSONObject(response);
                int errorCode = jResponse.getInt("error_code");
                if (errorCode == 0) {
                    // Page 0, from the first load or a refresh, replaces the list; later pages
                    // append.
                    if (currentPage == 0)
                        feeds.clear();

                    JSONArray partialFeeds = jResponse.getJSONArray("feeds");
                    for (int i = 0; i < partialFeeds.length(); i++) {
                        feeds.add(new FeedModel(partialFeeds.getJSONObject(i)));
                    }
                    adapter.notifyDataSetChanged();

                    // A full page of 10 means more may follow. Example: 10 rows set hasNext, 7
                    // rows clear it; a last page of exactly 10 leads to one more request for the
                    // next page.
                    if (partialFeeds.length() == 10)
                        hasNext = true;
                    else
                        hasNext = false;
                } else if (currentPage > 0) {
                    // A nonzero error_code undoes the page step, as in onApiError.
                    currentPage--;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onApi401Error(APIEndpoint endPoint) {
        // The dialog exists from onCreateView on, so here the logout follows any 401 reply.
        if (progressDialog != null) {
            progressDialog.dismiss();
            ((BaseActivity) getActivity()).logout();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Example: first visible 5 plus 6 visible makes 11; with 11 rows in total the end is
        // reached.
        int lastInScreen = firstVisibleItem + visibleItemCount;
        if (lastInScreen == totalItemCount) {
            try {
                if (!isLoading) {
                    if (hasNext) {
                        APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
                        // Advanced before the request, so onApiOpen sees a nonzero page and skips
                        // the blocking dialog; failure callbacks step it back.
                        currentPage++;
                        api.searchHashtag(keyword, currentPage);
                        isLoading = true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void scrollToTop() {
        // Jumps to the first row after any header views.
        listView.setSelectionAfterHeaderView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.leftButton) {
            // The left button closes the whole host activity.
            getActivity().finish();
        }
    }

    @Override
    public void updateHeaderMenu() {
        // Shows the header image instead of text, keeps the alert layout visible and hides the
        // menu and done buttons.
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.VISIBLE);
        actionBar.getCustomView().findViewById(R.id.textHeader).setVisibility(View.GONE);
        actionBar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.GONE);

        View leftButton = actionBar.getCustomView().findViewById(R.id.leftButton);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(this);

        actionBar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.VISIBLE);

        actionBar.getCustomView().findViewById(R.id.buttonDone).setVisibility(View.GONE);
    }

    public void updateCommentCount(int feedId, int count) {
        for (int i = 0; i < feeds.size(); i++) {
            if (feeds.get(i).feedId == feedId) {
                // count is added, not assigned, so a negative count lowers the total; every row
                // with that feedId is updated.
                feeds.get(i).numComments += count;
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void updateVoteStatus(int feedId, int votedIndex, int totalVotes) {
        for (int i = 0; i < feeds.size(); i++) {
            if (feeds.get(i).feedId == feedId) {
                // Unlike the comment count, the vote total and the chosen option are replaced
                // outright.
                feeds.get(i).numVotes = totalVotes;
                feeds.get(i).selectedIndex = votedIndex;
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code 2000 with RESULT_OK is handled; the updated question is read from
        // SharedVariables.selectedFeed, not from the intent.
        if (requestCode == 2000 &&
                resultCode == Activity.RESULT_OK) {
            FeedModel feed = SharedVariables.selectedFeed;
            updateVoteStatus(feed.feedId, feed.selectedIndex, feed.numVotes);
        }
    }

    public void reloadQuestionList() {
        // initialize apiwrapper
        APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
        // Reuses the dialog from onCreateView. The rows are cleared only when page 0 succeeds, and
        // hasNext is set again by onApiDone.
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        // load feed list data
        currentPage = 0;
        api.searchHashtag(keyword, currentPage);
    }

    @Override
    public void onRefresh() {
        // A refresh during an open request is ignored, so page numbering is not disturbed.
        if (!isLoading) {
            reloadQuestionList();
        }
    }
}
