/*
 * Shows the users who voted on one feed item as a list that loads further pages while scrolling.
 * onCreateView asks the backend for page 0 of the voters of feedId; each APIWrapper request
 * reports through onApiOpen, then onApiDone or onApiError, which append rows, clear isLoading and
 * decide hasNext. onScroll requests the next page when the last row comes into view and no request
 * is running. currentPage, isLoading and hasNext are shared between the scroll handler and the
 * callbacks, and a failed page rolls currentPage back so it is asked for again.
 */
package com.belsania.votify.fragment;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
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
import com.belsania.votify.adapters.UserAdapter;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.delegate.HeaderMenuDelegate;
import com.belsania.votify.delegate.NotifyUpdateMenuDelegate;
import com.belsania.votify.models.UserModel;
import com.belsania.votify.utils.APIEndpoint;
import com.belsania.votify.utils.APIWrapper;
import com.belsania.votify.utils.SharedVariables;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoterFragment extends SherlockFragment implements APIWrapperDelegate, AbsListView.OnScrollListener, View.OnClickListener, HeaderMenuDelegate {

    ListView listView;
    UserAdapter adapter;
    ArrayList<UserModel> voters;
    ProgressDialog progressDialog;
    /**
     * True from the moment a request opens until its callback arrives; onScroll starts no request
     * while it is set.
     */
    boolean isLoading;
    /**
     * Whether the last page came back full; set true right after the first request so scrolling
     * may page.
     */
    boolean hasNext;
    int currentPage;
    /**
     * Id of the feed item whose voters are listed; carried across recreation through the saved
     * state.
     */
    int feedId;

    public VoterFragment() {
    }

    /**
     * The system recreates fragments through the empty constructor, so a feedId set here survives
     * only through onSaveInstanceState and the restore in onCreateView.
     */
    public VoterFragment(int feedId) {
        this.feedId = feedId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("feedId", feedId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment that the system makes again gets its settings back from the saved state.
        if (savedInstanceState != null) feedId = savedInstanceState.getInt("feedId");

        View view = inflater.inflate(R.layout.fragment_feeds, container, false);

        SVApplication application = (SVApplication) getActivity().getApplication();
        Tracker t = application.getTracker(SVApplication.TrackerName.APP_TRACKER);
        t.setScreenName("VoterPage");
        t.send(new HitBuilders.AppViewBuilder().build());

        updateHeaderMenu();

        listView = (ListView) view.findViewById(R.id.listView);
        voters = new ArrayList<UserModel>();
        adapter = new UserAdapter(this, voters);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);

        APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        currentPage = 0;
        // Pages count from 0; later pages are requested from onScroll by incrementing currentPage.
        api.getFeedVoters(feedId, currentPage);
        hasNext = true;

        view.setBackgroundColor(Color.WHITE);
        return view;
    }

    @Override
    public void onApiOpen(APIEndpoint endPoint) {
        // Only the first page blocks the screen with a dialog; later pages load quietly under the
        // list.
        if (currentPage == 0) {
            progressDialog.show();
        }
        isLoading = true;
    }

    @Override
    public void onApiError(APIEndpoint endPoint, String error) {
        progressDialog.dismiss();
        isLoading = false;
        // A page that failed is asked for again on the next scroll.
        if (currentPage > 0) currentPage--;
        Log.v("TAG", error);
    }

    @Override
    public void onApiDone(APIEndpoint endPoint, String response) {
        progressDialog.dismiss();
        isLoading = false;
        Log.v("TAG", response);

        try {
            if (endPoint == APIEndpoint.API_GET_FEED_VOTERS) {
                JSONObject jResponse = new JSONObject(response);
                int errorCode = jResponse.getInt("error_code");
                if (errorCode == 0) {
                    JSONArray partialVoters = jResponse.getJSONArray("users");
                    for (int i = 0; i < partialVoters.length(); i++) {
                        voters.add(new UserModel(partialVoters.getJSONObject(i), true));
                    }

                    adapter.notifyDataSetChanged();
                    // A full page of 10 means more may follow; e.g. 10 rows keeps hasNext true, 7
                    // rows sets it false.
                    if (partialVoters.length() == 10) {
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

        if (progressDialog != null) {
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

        // e.g. first visible 5 and 6 visible with 11 total gives last 11, so the bottom row is on
        // screen; an empty list (0 == 0) also matches.
        int last = firstVisibleItem + visibleItemCount;
        if (last == totalItemCount) {
            try {
                if ( !isLoading) {
                    if (hasNext) {
                        APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
                        currentPage++;
                        api.getFeedVoters(feedId, currentPage);
                    }

                    // Set even when hasNext is false; with no request in flight nothing clears it
                    // afterwards, so further scrolling starts no requests.
                    isLoading = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The hosting activity must implement NotifyUpdateMenuDelegate or this cast throws; it
        // restores its header menu as this screen leaves.
        NotifyUpdateMenuDelegate delegate = (NotifyUpdateMenuDelegate) getActivity();
        delegate.notifyUpdateMenu();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.leftButton) {
            // Pops back through the entry named "VoterFragment", so the transaction that added
            // this screen must have used that name.
            getActivity().getSupportFragmentManager().popBackStack("VoterFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void updateHeaderMenu() {
        // Sets the shared action-bar custom view to a "Voters" title with a back button wired to
        // onClick, hiding the menu and done buttons.
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();

        actionBar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.GONE);
        actionBar.getCustomView().findViewById(R.id.textHeader).setVisibility(View.VISIBLE);
        ((TextView) actionBar.getCustomView().findViewById(R.id.textHeader)).setText("Voters");

        actionBar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.GONE);
        actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
        actionBar.getCustomView().findViewById(R.id.leftButton).setOnClickListener(this);
        actionBar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.VISIBLE);
        actionBar.getCustomView().findViewById(R.id.buttonDone).setVisibility(View.GONE);
    }

    /**
     * Takes a user's JSON with its new follow state; every voter row with the matching user_id
     * gets the flag and the list redraws. A missing user_id only prints a stack trace.
     */
    public void updateFollowingStatus(JSONObject juser, boolean isFollowing) {
        try {
            int userId = juser.getInt("user_id");
            for (int i = 0; i < voters.size(); i++) {
                if (voters.get(i).userId == userId) {
                    voters.get(i).isFollowing = isFollowing;
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
