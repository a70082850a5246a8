/*
 * Shows a screen for finding people to follow. On view creation it records a screen view, styles
 * the layout, wires a keyword box and three service rows, and asks the API for recommended users.
 * APIWrapper reports back through onApiOpen, onApiError, onApiDone and onApi401Error, and
 * onApiDone appends parsed users to the list that UserAdapter displays. Pressing Enter in the
 * keyword box or tapping a service row stacks another fragment over this one in main_frame, while
 * the header's left button finishes the activity. Other code can call updateFollowingStatus to
 * flip a user's follow flag and redraw the list.
 */
package com.belsania.votify.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
import com.belsania.votify.models.UserModel;
import com.belsania.votify.utils.APIEndpoint;
import com.belsania.votify.utils.APIWrapper;
import com.belsania.votify.utils.SharedVariables;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindFriendsFragment extends SherlockFragment implements APIWrapperDelegate, View.OnClickListener, HeaderMenuDelegate{
	/**
	 * Backing list for UserAdapter; onApiDone appends to it and updateFollowingStatus edits
	 * entries in place, and each then calls notifyDataSetChanged so the list redraws.
	 */
	ArrayList<UserModel> users;
	Typeface customFont;
	ListView listView;
	/**
	 * True from onApiOpen until onApiError or onApiDone reports the request's end.
	 */
	boolean isLoading;
	UserAdapter adapter;
	EditText editKeyword;
	ProgressBar progressBar;
	ProgressDialog progressDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_find_friends, container, false);
		
		// Get tracker.
		Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
		t.setScreenName("FindFriendPage");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		// Loaded on each view creation and applied to the keyword box, the three service labels
		// and the list header.
		customFont = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueLight.otf");

		// Reconfigures the activity's shared action bar view and makes this fragment the left
		// button's click listener, so onClick handles that button too.
		updateHeaderMenu();
		
		listView = (ListView) view.findViewById(R.id.listView);
		users = new ArrayList<UserModel>();
		// The adapter wraps this same list instance, so users added later appear once the adapter
		// is notified.
		adapter = new UserAdapter(this, users);
		
		editKeyword = (EditText) view.findViewById(R.id.editKeyword);
		editKeyword.setTypeface(customFont);
		
		// Only a key-down of Enter is consumed by returning true; any other key returns false so
		// the EditText still handles it.
		editKeyword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_ENTER))
                {
    				String keyword = editKeyword.getText().toString();
    				// With an empty keyword, Enter is still consumed but nothing opens.
    				if (!keyword.isEmpty()) {
    					InputMethodManager inputManager = (InputMethodManager) getActivity().
                		getSystemService(Context.INPUT_METHOD_SERVICE); 
    					// The keyboard can only be hidden through the window token of the focused
    					// view, and getCurrentFocus returns null when nothing has focus.
    					if (getActivity().getCurrentFocus() != null) {
    						inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 
                			InputMethodManager.HIDE_NOT_ALWAYS); 
    					}
    					
    					SearchUserFragment searchUserFragment = new SearchUserFragment(keyword);
    					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
    					// add rather than replace keeps this fragment under the search screen, and
    					// the back-stack entry lets Back remove the search screen again.
    					ft.add(R.id.main_frame, searchUserFragment, "SearchUserFragment").addToBackStack("SearchUserFragment");
    					ft.commit();
    				}
                    return true;
                }
                return false;
            }
		});
		
		((TextView) view.findViewById(R.id.textFacebook)).setTypeface(customFont);
		((TextView) view.findViewById(R.id.textTwitter)).setTypeface(customFont);
		((TextView) view.findViewById(R.id.textGoogle)).setTypeface(customFont);
		
		View headerView = LayoutInflater.from(getActivity()).
				inflate(R.layout.item_recommended_friends_header, listView, false);
		((TextView) headerView.findViewById(R.id.header)).setTypeface(customFont);
		// The header is added before setAdapter, which older Android versions require; it occupies
		// list position 0, so adapter rows start at position 1.
		listView.addHeaderView(headerView);
		listView.setAdapter(adapter);
		
		
		view.findViewById(R.id.layoutFindFriendsFacebook).setOnClickListener(this);
		view.findViewById(R.id.layoutFindFriendsTwitter).setOnClickListener(this);
		view.findViewById(R.id.layoutFindFriendsGoogle).setOnClickListener(this);
		
		APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
		// Created before the request starts because onApiOpen shows it; it cannot be cancelled, so
		// it stays up until a result callback dismisses it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		api.getRecommendedUsers();
		
		return view;
	}

	@Override
	public void onApiOpen(APIEndpoint endPoint) {
		progressDialog.show();
		isLoading = true;
	}

	@Override
	public void onApiError(APIEndpoint endPoint, String error) {
		progressDialog.dismiss();
		isLoading = false;
		Log.v("TAG",error);
	}

	@Override
	public void onApiDone(APIEndpoint endPoint, String response) {
		progressDialog.dismiss();
		isLoading = false;
		Log.v("TAG",response);
		
		try {
			// Only the recommended-users response is parsed, and only when error_code is 0; each
			// batch is appended without clearing, so users keeps every batch received.
			if (endPoint == APIEndpoint.API_GET_RECOMMENDED_USERS) {
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if (errorCode == 0) {
					JSONArray partialUsers = jResponse.getJSONArray("users");
					
					for (int i = 0; i < partialUsers.length(); i++) {
						users.add(new UserModel(partialUsers.getJSONObject(i),true));
					}
					
					adapter.notifyDataSetChanged();
					return;
				}
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onApi401Error(APIEndpoint endPoint) {
		// Dismisses the dialog and logs out only when the dialog exists.
		if (progressDialog != null) {
			progressDialog.dismiss();
			((BaseActivity)getActivity()).logout();
		}
	}

	@Override
	public void onClick(View v) {
		// leftButton lives in the action bar view and gets this listener in updateHeaderMenu.
		if ( v.getId() == R.id.leftButton ) {
			getActivity().finish();
		}
		else if ( v.getId() == R.id.layoutFindFriendsFacebook ) {
			FacebookFriendsFragment facebookFragment = new FacebookFriendsFragment();
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.add(R.id.main_frame, facebookFragment,"FacebookFriendsFragment").addToBackStack("FacebookFriendsFragment");
			ft.commit();
			
		}
		else if ( v.getId() == R.id.layoutFindFriendsTwitter ) {
			TwitterFriendsFragment twitterFragment = new TwitterFriendsFragment();
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.add(R.id.main_frame, twitterFragment,"TwitterFriendsFragment").addToBackStack("TwitterFriendsFragment");
			ft.commit();
		}
		else if ( v.getId() == R.id.layoutFindFriendsGoogle ) {
			GoogleFriendsFragment googleFragment = new GoogleFriendsFragment();
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.add(R.id.main_frame, googleFragment, "GoogleFriendsFragment").addToBackStack("GoogleFriendsFragment");
			ft.commit();
		}
	}

	@Override
	public void updateHeaderMenu() {
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		
		actionBar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.textHeader).setVisibility(View.VISIBLE);
		((TextView) actionBar.getCustomView().findViewById(R.id.textHeader)).setText("Find Friends");
		
		actionBar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setOnClickListener(this);
		
		actionBar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.VISIBLE);
		
		actionBar.getCustomView().findViewById(R.id.buttonDone).setVisibility(View.GONE);
	}

	/**
	 * Looks up user_id and sets the flag on every entry with that id; if the key is missing,
	 * getInt throws, the exception is printed and nothing changes.
	 */
	public void updateFollowingStatus(JSONObject juser, boolean isFollowing) {
		try {
			int userId = juser.getInt("user_id");
			
			for (int i = 0; i < users.size(); i++) {
				if (users.get(i).userId == userId) {
					users.get(i).isFollowing = isFollowing;
				}
			}
			
			adapter.notifyDataSetChanged();
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
}
