/*
 * Shows the user's notifications in a paged list kept as a JSONArray that the NotificationAdapter
 * reads from. onCreateView requests page 0, onScroll asks for the next page at the bottom of the
 * list, and onApiDone appends each page. The clear button deletes all notifications through the
 * API and, on success, empties the list and closes the secondary sliding menu. updateList starts
 * over from page 0, and updateFollowingStatus edits loaded entries in place.
 */
package com.belsania.votify.fragment;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.activity.BaseActivity;
import com.belsania.votify.adapters.NotificationAdapter;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.utils.APIEndpoint;
import com.belsania.votify.utils.APIWrapper;
import com.belsania.votify.utils.SharedVariables;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationFragment extends SherlockFragment implements APIWrapperDelegate, AbsListView.OnScrollListener {

	boolean isLoading;
	boolean hasNext;
	ProgressDialog progressDialog;
	/**
	 * The adapter holds this array; whenever a new array is assigned, setDataSource must be called
	 * so the adapter shows it.
	 */
	JSONArray notifications = new JSONArray();
	ListView listView;
	NotificationAdapter adapter;
	int currentPage;
	Typeface customFont;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notification, container, false);

		Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
		t.setScreenName("NotificationPage");
		t.send(new HitBuilders.AppViewBuilder().build());

		customFont = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueLight.otf");

		listView = (ListView) view.findViewById(R.id.listViewNotification);
		listView.setOnScrollListener(this);
		adapter = new NotificationAdapter(this, notifications);
		listView.setAdapter(adapter);

		((TextView) view.findViewById(R.id.labelNotification)).setTypeface(customFont);
		((TextView) view.findViewById(R.id.textClear)).setTypeface(customFont);

		// Creates the dialog used later by onApi401Error before asking the API to delete every
		// notification.
		view.findViewById(R.id.textClear).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, NotificationFragment.this);
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage("Loading...");
				progressDialog.setCancelable(false);
				api.deleteNotifications();
			}
		});

		APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
		currentPage = 0;
		api.getNotifications(currentPage);

		return view;
	}

	@Override
	public void onApiOpen(APIEndpoint endPoint) {
		 // Set for any endpoint, so a delete in progress also holds back page loads.
		 isLoading = true;
	}

	@Override
	public void onApiError(APIEndpoint endPoint, String error) {
		Log.v("TAG", error);
		isLoading = false;
		// A page that failed is asked for again on the next scroll.
		if (endPoint == APIEndpoint.API_GET_NOTIFICATIONS && currentPage > 0) currentPage--;
	}

	@Override
	public void onApiDone(APIEndpoint endPoint, String response) {
		Log.v("TAG", response);
		isLoading = false;
		try {
			if (endPoint == APIEndpoint.API_GET_NOTIFICATIONS) {
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if (errorCode == 0) {
					JSONArray jNotifications = jResponse.getJSONArray("notifications");
					for (int i = 0; i < jNotifications.length(); i++) {
						// Each page is appended and never replaces earlier rows; updateList
						// empties the array itself before requesting page 0.
						notifications.put(jNotifications.getJSONObject(i));
					}
					adapter.notifyDataSetChanged();
					// Pages hold 10 items, so a reply of 4 ends paging and a reply of 10 allows
					// another request.
					if (jNotifications.length() < 10) {
						hasNext = false;
					} else {
						hasNext = true;
					}
				}
			} else if (endPoint == APIEndpoint.API_DELETE_NOTIFICATIONS) {
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if (errorCode == 0) {
					// A fresh array is handed to the adapter so the list shows empty at once.
					notifications = new JSONArray();
					adapter.setDataSource(notifications);
					adapter.notifyDataSetChanged();
					//close sliding menu
					SlidingMenu sm = ((BaseActivity) getActivity()).getSlidingMenu();
					// The menu is toggled only when the secondary side is open, so toggle closes
					// it rather than opening it.
					if (sm.isSecondaryMenuShowing()) {
						sm.toggle();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onApi401Error(APIEndpoint endPoint) {

		// The list loads without a dialog, so a rejected key signs out with or without one.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		((BaseActivity) getActivity()).logout();
	}

	//These methods are for handling loading more data when scroll to the end of listview
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		//do nothing
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int lastInScreen = firstVisibleItem + visibleItemCount;
		// Same bottom test as elsewhere: first visible row plus visible count equal to the total
		// means the last row is on screen.
		if (lastInScreen == totalItemCount) {
			try {
				if (!isLoading) {
					if (hasNext) {
						APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
						currentPage = currentPage + 1;
						api.getNotifications(currentPage);
					}
					isLoading = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	//Helper methods
	public void updateFollowingStatus(JSONObject juser, boolean isFollowing) {
		try {
			// Throws if juser has no "user_id"; the exception is caught and the list is left
			// unchanged.
			int userId = juser.getInt("user_id");
			for (int i = 0; i < notifications.length(); i++) {
				JSONObject notification = notifications.getJSONObject(i);
				// Only type-1 notifications from that user are changed, and every matching entry
				// gets the new is_following value.
				if (notification.getInt("notification_type") == 1 && notification.getInt("user_id") == userId) {
					notification.put("is_following", isFollowing);
					// Writes back the same object already changed by put, at the same index.
					notifications.put(i, notification);
				}
			}
			// Redraws once after all matches are changed rather than once per match.
			adapter.notifyDataSetChanged();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void updateList() {
		try {
			APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
			// Page 0 and an empty array are set before the request so that appended results start
			// a new list.
			currentPage = 0;
			notifications = new JSONArray();
			adapter.setDataSource(notifications);
			api.getNotifications(currentPage);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
