/*
 * Shows a paged list of users matching a search keyword and loads more pages as the user scrolls
 * to the bottom. onCreateView builds the list over a shared `users` array and requests page 0.
 * `APIWrapper` reports back through the onApi* callbacks, and onApiDone appends each returned page
 * to `users` and refreshes the adapter. onScroll asks for the next page when the last row is
 * visible, guarded by `isLoading` and `hasNext`. The keyword survives fragment recreation through
 * the saved instance state.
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
import android.widget.ProgressBar;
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

public class SearchUserFragment extends SherlockFragment implements APIWrapperDelegate, AbsListView.OnScrollListener, View.OnClickListener, HeaderMenuDelegate
{
	/**
	 * Null after the no-argument constructor until onCreateView reads it back from the saved
	 * state.
	 */
	String keyword;
	
	ProgressDialog progressDialog;
	
	ListView listView;
	ProgressBar progressBar;
	UserAdapter adapter;
	/**
	 * True while a page request is open or has just been started from onScroll, false after done
	 * or error. It stops onScroll from firing duplicate requests.
	 */
	boolean isLoading;
	ArrayList<UserModel> users;
	
	/**
	 * Zero-based page index, incremented before each follow-up request.
	 */
	int currentPage;
	/**
	 * Cleared once a page comes back with a size other than 10, which ends further paging.
	 */
	boolean hasNext;
	
	/**
	 * The system recreates fragments through the no-argument constructor, so the keyword is also
	 * written to the saved state.
	 */
	public SearchUserFragment(String keyword)
	{
		this.keyword = keyword;
	}

	public SearchUserFragment() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read in onCreateView.
		outState.putString("keyword", keyword);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A fragment that the system makes again gets its settings back from the saved state.
		if (savedInstanceState != null) keyword = savedInstanceState.getString("keyword");
		View view = inflater.inflate(R.layout.fragment_list, container, false);
		
        Tracker t = ((SVApplication)getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
        t.setScreenName("SearchUserPage");
        t.send(new HitBuilders.AppViewBuilder().build());
		
		updateHeaderMenu();
		
		listView = (ListView)view.findViewById(R.id.listView);
		
		users = new ArrayList<UserModel>();
		adapter = new UserAdapter(this, users);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		
		// Passing this as the delegate routes the results to onApiOpen, onApiDone, onApiError and
		// onApi401Error.
		APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		
		currentPage = 0;
		api.searchUser(keyword, currentPage);
		hasNext = true;
		
		view.setBackgroundColor(Color.WHITE);
		return view;
	}
	
	@Override
	public void onApiOpen(APIEndpoint endPoint)
	{
		// The blocking dialog appears only for the first page, so the list stays usable while
		// later pages load.
		if (currentPage == 0)
		{
			progressDialog.show();
		}
		isLoading = true;
	}

	@Override
	public void onApiError(APIEndpoint endPoint, String error)
	{
		progressDialog.dismiss();
		isLoading = false;
		Log.v("TAG", error);
	}

	@Override
	public void onApiDone(APIEndpoint endPoint, String response)
	{
		progressDialog.dismiss();
		isLoading = false;
		Log.v("TAG", response);
		
		try
		{
			// Responses from any other endpoint are ignored.
			if (endPoint == APIEndpoint.API_SEARCH_USER)
			{
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				
				if (errorCode == 0)
				{
					JSONArray partialUsers = jResponse.getJSONArray("users");
					for (int i=0;i<partialUsers.length();i++)
					{
						// Appends rather than replaces, so pages pile up in arrival order in the
						// list the adapter shows.
						users.add(new UserModel(partialUsers.getJSONObject(i), true));
					}
					adapter.notifyDataSetChanged();
					
					// A full page of 10 users keeps paging on, while a page of 7 sets hasNext
					// false and stops further requests.
					if (partialUsers.length() == 10)
					{
						hasNext = true;
					}
					else
					{
						hasNext = false;
					}
				}
			}
		}
		catch (Exception ex)
		{
			// A malformed response is only printed, and the list keeps what it already had.
			ex.printStackTrace();
		}
	}

	@Override
	public void onApi401Error(APIEndpoint endPoint)
	{
		// A null dialog means onCreateView has not run yet, and in that case no logout happens
		// either.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			((BaseActivity)getActivity()).logout();
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// For example, first row 5 with 6 rows visible gives 11, which equals a total of 11 items
		// when the end of the list is on screen.
		int lastInScreen = firstVisibleItem + visibleItemCount;

		if (lastInScreen == totalItemCount)
		{
			try
			{
				if (isLoading == false)
				{
					if (hasNext)
					{
						APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
						currentPage++;
						api.searchUser(keyword, currentPage);
					}
					
					// This is set even when hasNext is false and no request goes out, so no
					// callback clears it and onScroll makes no further checks.
					isLoading = true;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	public void onDetach()
	{
		// The host activity must implement NotifyUpdateMenuDelegate, or this cast fails.
		super.onDetach();
		
		((NotifyUpdateMenuDelegate)getActivity()).notifyUpdateMenu();
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.leftButton:
			// Pops the back-stack entry named "SearchUserFragment" and everything above it, so it
			// relies on that name being used when the fragment was added.
			getActivity().getSupportFragmentManager().popBackStack("SearchUserFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			break;
		}
	}
	
	/**
	 * Sets up the activity's custom action bar view with a text title, a back button wired to
	 * onClick, and the alert area shown while Done and the menu button are hidden.
	 */
	public void updateHeaderMenu()
	{
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		
		actionBar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.textHeader).setVisibility(View.VISIBLE);
		((TextView)actionBar.getCustomView().findViewById(R.id.textHeader)).setText("Search Users");
		actionBar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setOnClickListener(this);
		actionBar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.buttonDone).setVisibility(View.GONE);
	}
}
