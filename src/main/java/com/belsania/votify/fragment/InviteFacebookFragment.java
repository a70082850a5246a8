/*
 * Shows the user's Facebook friends who can be tagged, lets the user toggle which ones are
 * selected, and posts a status update that tags them. onCreateView takes the session status
 * callback from the host InviteFriendsActivity, sets up the header, binds users to the adapter and
 * calls CheckFacebookLogin. That method either opens a session, with the callback handled in the
 * activity, or, when a session is already open, fetches friends asynchronously into users.
 * onItemClick flips isSelected on entries in users, and onClick reads those flags to build the tag
 * list. The adapter and the handlers share users, which is assigned once and afterwards changed
 * only in place.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.activity.InviteFriendsActivity;
import com.belsania.votify.adapters.FacebookFriendAdapter;
import com.belsania.votify.delegate.HeaderMenuDelegate;
import com.belsania.votify.delegate.NotifyUpdateMenuDelegate;
import com.belsania.votify.models.UserModel;
import com.belsania.votify.utils.FullnameComparator;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InviteFacebookFragment extends SherlockFragment implements AbsListView.OnScrollListener, View.OnClickListener, HeaderMenuDelegate, AdapterView.OnItemClickListener {
	
	/**
	 * Backing list for the adapter; it is cleared and refilled rather than reassigned, so the
	 * adapter keeps seeing the same object.
	 */
	ArrayList<UserModel> users;
	ListView listView;
	FacebookFriendAdapter adapter;
	boolean isLoading;
	boolean hasNext;
	int currentPage;
	ProgressBar progressBar;
	ProgressDialog progressDialog;
	Session.StatusCallback statusCallback;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list, container, false);
		
		/* Tracking API */
		Tracker t = ((SVApplication)getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
		t.setScreenName("InviteFacebookPage");
		t.send(new HitBuilders.AppViewBuilder().build());		
		/* End Tracking API */
		
		InviteFriendsActivity activity = (InviteFriendsActivity) getActivity();
		
		// The activity owns this callback, so it handles session state changes after an open
		// request, not this fragment.
		statusCallback = activity.statusCallback;
		
		updateHeaderMenu();
		
		listView = (ListView)view.findViewById(R.id.listView);
		users = new ArrayList<UserModel>();
		adapter = new FacebookFriendAdapter(this, users);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		view.setBackgroundColor(Color.WHITE);
		
		// Runs after the adapter is set, because the friend request callback fills users and
		// notifies the adapter.
		CheckFacebookLogin();
		
		return view;
	}
	
	/**
	 * Branches on session state. With no active session, it creates one and opens it, from a
	 * cached token if one was loaded, or else asking for user_friends and email. A session that is
	 * neither open nor closed is opened with the same permissions. An open session fetches
	 * taggable friends. Any other session goes through openActiveSession with the login UI
	 * allowed.
	 */
	private void CheckFacebookLogin()
	{
		Session session =Session.getActiveSession();
        if (session == null) {
            session = new Session(getActivity());
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(getActivity()).setCallback(statusCallback));
            }
            else {
                Session.OpenRequest openRequest = new Session.OpenRequest(getActivity());
                List<String> permission = new ArrayList<String>();
                permission.add("user_friends");
                permission.add("email");
                openRequest.setPermissions(permission);
                session.openForRead(openRequest.setCallback(statusCallback));
            }
        } else if (!session.isOpened() && !session.isClosed()) {
            Session.OpenRequest openRequest = new Session.OpenRequest(getActivity());
            List<String> permission = new ArrayList<String>();
            permission.add("user_friends");
            permission.add("email");
            openRequest.setPermissions(permission);
            session.openForRead(openRequest.setCallback(statusCallback));
        }
        else if(session.isOpened())
        {        	
        	Request request = Request.newGraphPathRequest(session, "me/taggable_friends", new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                	try{
						// Runs when the async request completes; clearing first means a repeated
						// load replaces the friends instead of appending them again.
						users.clear();
						List<GraphUser> friends = getResults(response);
						for(int i=0; i<friends.size();i++)
						{
							GraphUser user = friends.get(i);
							Log.v("TAG", "User: " + user.toString());
							UserModel model = new UserModel();
							model.socialId = user.getId();
							model.fullname = user.getName();
							// The picture URL is read from the raw JSON under picture, data, url.
							// If a key is missing it throws, the catch abandons the loop, users
							// stays partly filled and the adapter is not notified.
							model.avatar = user.getInnerJSONObject().getJSONObject("picture").getJSONObject("data").getString("url");
							model.isSelected = false;
							users.add(model);
						}
						// Sorting happens before the notify, so the positions that onItemClick
						// receives index the sorted list.
						Collections.sort(users, new FullnameComparator());
						adapter.notifyDataSetChanged();
                	}catch(Exception ex)
                	{
                		ex.printStackTrace();
                	}
                }
            });
        	request.executeAsync();
        }
        else
        {
        	Session.openActiveSession(getActivity(), true, statusCallback);
        }
	}
	
	/**
	 * Reads the response body as a multi-result and returns its data array, with each entry viewed
	 * as a GraphUser.
	 */
	private List<GraphUser> getResults(Response response) {
	    GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class);
	    GraphObjectList<GraphObject> data = multiResult.getData();
	    return data.castToListOf(GraphUser.class);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Counts the rows seen through the bottom of the screen. For example, first 10 plus 8
		// visible gives 18, which equals 18 total, so the list has reached its end.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		if (lastInScreen == totalItemCount) {
			try
			{
				if (!isLoading) {
					isLoading = true;
				}
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		((NotifyUpdateMenuDelegate)getActivity()).notifyUpdateMenu();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.leftButton)
		{
			getActivity().getSupportFragmentManager().popBackStack("InviteFacebookFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		else if(v.getId() == R.id.buttonDone)
		{
			Session session = Session.getActiveSession();
	    	// With an open session and nothing selected, the method returns early and the fragment
	    	// stays. In every other case it is popped after the branch.
	    	if (session.isOpened()) {
	    		String tagString = "";
	    		
	    		for(int i=0; i<users.size();i++)
	    		{
	    			UserModel user = users.get(i);
	    			if(user.isSelected == true)
	    			{
	    				// Each selected id is added with a leading comma, and the first character
	    				// is dropped afterwards. For example, ids 12 and 34 build ",12,34" and
	    				// then "12,34".
	    				tagString += "," + user.socialId;
	    			}
	    		}
	    		
	    		if(tagString.isEmpty())
	    		{
	    			return;
	    		}
	    		else
	    		{	    			
	    			tagString = tagString.substring(1);
	    			String message = "Join me on #Votify - the best free photo based voting app: http://app.example";
	    			// The status update is sent asynchronously and its callback only logs the
	    			// outcome, so the fragment is popped before the result is known.
	    			Request request = Request.newStatusUpdateRequest(session, message, new Request.Callback() {
						
						@Override
						public void onCompleted(Response response) {
							if(response.getError() != null)
								Log.v("TAG", response.getError().getErrorMessage());
							else
								Log.v("TAG", "Succeed");
						}
					});
	    			// Extra Graph parameters go into the request's own bundle, which is set back
	    			// before sending: a place, the comma-separated tags and a link.
	    			Bundle parameters = request.getParameters();
	    			parameters.putString("place", "155021662189");
	    			parameters.putString("tags", tagString);
	    			parameters.putString("link", "https://www.app.example");
	    			request.setParameters(parameters);
	    			request.executeAsync();
	    			
	    			/* Tracking API */
					Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
					// The invite event is logged whenever a post is sent, whether or not it
					// succeeds.
					t.send(new HitBuilders.EventBuilder()
			            .setCategory("Friends")
			            .setAction("Invite Facebook")
			            .build()
			        );
					/* End Tracking API */
	    		}
	    	}
	    	getActivity().getSupportFragmentManager().popBackStack("InviteFacebookFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
	
	@Override
	public void updateHeaderMenu() {
		// Shows a text title and the back and Done buttons, relabels Done as Invite, and hides the
		// image, menu button and alert area; both buttons route to onClick.
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.textHeader).setVisibility(View.VISIBLE);
		((TextView)actionBar.getCustomView().findViewById(R.id.textHeader)).setText("Facebook Friends");
		actionBar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setOnClickListener(this);
		actionBar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.buttonDone).setVisibility(View.VISIBLE);
		((Button)actionBar.getCustomView().findViewById(R.id.buttonDone)).setText("Invite");
		actionBar.getCustomView().findViewById(R.id.buttonDone).setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Toggles the tapped friend. The position indexes users directly, which works because the
		// adapter was built over the same list.
		if(users.get(position).isSelected)
		{
			users.get(position).isSelected = false;
		}
		else
		{
			users.get(position).isSelected = true;
		}
		adapter.notifyDataSetChanged();
	}
	
}
