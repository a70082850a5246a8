/*
 * Lets the user pick friends from a paged friend list and hands the chosen ids to the host
 * activity. onCreateView reads any remembered ids from shared preferences and requests page 0.
 * Each page that arrives in onApiDone is appended to `users`, with rows preselected when they
 * match a remembered id. Tapping a row toggles its `isSelected` flag and updates the header count.
 * Done collects the selected ids, saves or clears them according to the remember checkbox, and
 * passes them through UpdateStartVoteDelegate before popping the fragment.
 */
package com.belsania.votify.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.activity.BaseActivity;
import com.belsania.votify.adapters.SelectFriendAdapter;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.delegate.HeaderMenuDelegate;
import com.belsania.votify.delegate.NotifyUpdateMenuDelegate;
import com.belsania.votify.delegate.UpdateStartVoteDelegate;
import com.belsania.votify.models.UserModel;
import com.belsania.votify.utils.APIEndpoint;
import com.belsania.votify.utils.APIWrapper;
import com.belsania.votify.utils.SharedVariables;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectFriendsFragment extends SherlockFragment implements APIWrapperDelegate, View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, HeaderMenuDelegate
{
	Typeface customFont;
	
	TextView textRemember;
	TextView textReset;
	ImageView buttonRemember;
	
	ListView listView;
	/**
	 * Starts true when a stored selection exists and is flipped by the checkbox. It is only acted
	 * on when Done is pressed, which saves or removes the stored ids.
	 */
	boolean isRememberSelection;
	/**
	 * Parsed from the comma-separated preference value, and stays null when nothing was stored.
	 */
	String[] rememberedUserIds;
	/**
	 * Rebuilt on every Done press. This same list instance is handed to the host activity.
	 */
	ArrayList<String> selectedUserIds = new ArrayList<String>();
	ArrayList<UserModel> users;
	SelectFriendAdapter adapter;
	
	ProgressDialog progressDialog;
	/**
	 * True from request open until done or error, and blocks duplicate page requests from
	 * onScroll.
	 */
	boolean isLoading;
	int currentPage;
	/**
	 * Cleared when a page returns a size other than 10.
	 */
	boolean hasNext;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_select_friends, container, false);
		
		// The font asset is loaded again on each view creation and applied to the two text
		// controls.
		customFont = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueLight.otf");
		
        Tracker t = ((SVApplication)getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
        t.setScreenName("SelectFriendPage");
        t.send(new HitBuilders.AppViewBuilder().build());
		
		updateHeaderMenu();
		
		buttonRemember = (ImageView)view.findViewById(R.id.buttonRemember);
		buttonRemember.setOnClickListener(this);
		
		textRemember = (TextView)view.findViewById(R.id.textRemember);
		textRemember.setTypeface(customFont);
		textRemember.setOnClickListener(this);
		
		textReset = (TextView)view.findViewById(R.id.textReset);
		textReset.setTypeface(customFont);
		textReset.setOnClickListener(this);
		
		listView = (ListView)view.findViewById(R.id.listView);
		
		users = new ArrayList<UserModel>();
		adapter = new SelectFriendAdapter(this, users);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		
		// "REMEMBERED_USERS" holds ids joined by commas, for example "12,40,7".
		SharedPreferences preferences = getActivity().getSharedPreferences("VOTIFY_PREFERENCES", Context.MODE_PRIVATE);
		String rememberedUserData = preferences.getString("REMEMBERED_USERS", "");
		if (rememberedUserData.isEmpty() == false)
		{
			isRememberSelection = true;
			buttonRemember.setImageResource(R.drawable.checkbox_checked);
			
			// "12,40,7" splits into three entries, so the header reads "Select Friends (3)" before
			// any friend has loaded.
			rememberedUserIds = rememberedUserData.split(",");
			
			// This title is set after updateHeaderMenu, so it overrides the plain title set there.
			ActionBar actionBar = getSherlockActivity().getSupportActionBar();
			((TextView)actionBar.getCustomView().findViewById(R.id.textHeader)).setText("Select Friends ("+rememberedUserIds.length+")");
		}
		else
		{
			isRememberSelection = false;
			buttonRemember.setImageResource(R.drawable.checkbox_normal);
			
			ActionBar actionBar = getSherlockActivity().getSupportActionBar();
			((TextView)actionBar.getCustomView().findViewById(R.id.textHeader)).setText("Select Friends");
		}
		
		APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		
		currentPage = 0;
		// Results arrive through the onApi* callbacks, with this fragment as the delegate.
		api.getFriends(currentPage);
		hasNext = true;
		
		return view;
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.leftButton:
			getActivity().getSupportFragmentManager().popBackStack("SelectFriendsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			break;
			
		case R.id.buttonDone:
			InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus can return null when no view has focus, so the keyboard is hidden
			// only if there is one.
			if (getActivity().getCurrentFocus() != null)
			{
				inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			
			// Cleared first so that pressing Done again does not duplicate ids.
			selectedUserIds.clear();
			for (int i=0;i<users.size();i++)
			{
				if (users.get(i).isSelected)
				{
					selectedUserIds.add(String.valueOf(users.get(i).userId));
				}
			}
			
			if (isRememberSelection)
			{
				String userIds = "";
				for (int i=0;i<selectedUserIds.size();i++)
				{
					// Selected ids 12 and 40 build "12,40,", and the trailing comma is stripped
					// below to give "12,40".
					userIds = userIds + selectedUserIds.get(i) + ",";
				}
				// With nothing selected the string stays empty, and any previously stored value is
				// left as it was.
				if (userIds.isEmpty() == false)
				{
					userIds = userIds.substring(0, userIds.length()-1);
					SharedPreferences preferences = getActivity().getSharedPreferences("VOTIFY_PREFERENCES", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("REMEMBERED_USERS", userIds);
					editor.commit();
				}
			}
			else
			{
				// With the checkbox off, the stored selection is deleted.
				SharedPreferences preferences = getActivity().getSharedPreferences("VOTIFY_PREFERENCES", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.remove("REMEMBERED_USERS");
				editor.commit();
			}
			
			((UpdateStartVoteDelegate)getActivity()).updateSelectedFriends(selectedUserIds);
			// The ids are delivered before the pop, while getActivity still returns the host.
			getActivity().getSupportFragmentManager().popBackStack("SelectFriendsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			break;
			
		case R.id.buttonRemember:
		case R.id.textRemember:
			// This only flips the flag and the icon, and preferences are written only on Done.
			if (isRememberSelection)
			{
				isRememberSelection = false;
				buttonRemember.setImageResource(R.drawable.checkbox_normal);
			}
			else
			{
				isRememberSelection = true;
				buttonRemember.setImageResource(R.drawable.checkbox_checked);
			}
			break;
			
		case R.id.textReset:
			// Clears flags on loaded users only. rememberedUserIds is unchanged, so pages loaded
			// later still preselect remembered friends while the checkbox is on.
			for (int i=0;i<users.size();i++)
			{
				users.get(i).isSelected = false;
			}
			adapter.notifyDataSetChanged();
			
			ActionBar actionBar = getSherlockActivity().getSupportActionBar();
			((TextView)actionBar.getCustomView().findViewById(R.id.textHeader)).setText("Select Friends");
			break;
		}
	}
	
	@Override
	public void onDetach()
	{
		// The host activity must implement NotifyUpdateMenuDelegate for this cast.
		super.onDetach();
		
		((NotifyUpdateMenuDelegate)getActivity()).notifyUpdateMenu();
	}
	
	/**
	 * Shows back and Done and wires both to onClick, hides the alert area, and sets the plain
	 * title.
	 */
	public void updateHeaderMenu()
	{
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		
		actionBar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.textHeader).setVisibility(View.VISIBLE);
		((TextView)actionBar.getCustomView().findViewById(R.id.textHeader)).setText("Select Friends");
		actionBar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setOnClickListener(this);
		actionBar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.buttonDone).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.buttonDone).setOnClickListener(this);
	}
	
	@Override
	public void onApiOpen(APIEndpoint endPoint)
	{
		// The dialog covers only the first page, while the header spinner shows for every page.
		if (currentPage == 0)
		{
			progressDialog.show();
		}
		
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.getCustomView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		
		isLoading = true;
	}

	@Override
	public void onApiError(APIEndpoint endPoint, String error)
	{
		// Dismisses only for page 0, matching where onApiOpen showed the dialog.
		if (currentPage == 0)
		{
			progressDialog.dismiss();
		}
		
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.getCustomView().findViewById(R.id.progressBar).setVisibility(View.GONE);
		
		isLoading = false;
		
		Log.v("TAG", error);
	}

	@Override
	public void onApiDone(APIEndpoint endPoint, String response)
	{
		if (currentPage == 0)
		{
			progressDialog.dismiss();
		}
		
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.getCustomView().findViewById(R.id.progressBar).setVisibility(View.GONE);
		
		isLoading = false;
		
		Log.v("TAG", response);
		
		try
		{
			// Responses from any other endpoint are ignored.
			if (endPoint == APIEndpoint.API_GET_FRIENDS)
			{
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if (errorCode == 0)
				{
					JSONArray partialUsers = jResponse.getJSONArray("users");
					for (int i=0;i<partialUsers.length();i++)
					{
						UserModel user = new UserModel();
						user.parseFriend(partialUsers.getJSONObject(i));
						// remembered ids only exist if a selection was stored before
						if (isRememberSelection && rememberedUserIds != null)
						{
							// Counts how many stored ids equal this user's id, and any match
							// selects the user. For example, stored "12,40" and userId 40 give a
							// count of 1, so the user is selected.
							int count = 0;
							for (int j=0;j<rememberedUserIds.length;j++)
							{
								if (rememberedUserIds[j].equals(String.valueOf(user.userId)))
								{
									count++;
								}
							}
							
							if (count > 0)
							{
								user.isSelected = true;
							}
							else
							{
								user.isSelected = false;
							}
						}
						else
						{
							// Outside remember mode every friend arrives unselected.
							user.isSelected = false;
						}
						users.add(user);
					}
					adapter.notifyDataSetChanged();
					
					// A full page of 10 means another page may exist, and anything shorter ends
					// paging.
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
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// The end is reached when the first visible index plus the visible count equals the total,
		// for example 4 + 6 = 10 rows.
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
						api.getFriends(currentPage);
					}
					
					// This is set even when no request is sent because hasNext is false, and no
					// callback clears it afterwards.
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
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position indexes `users` directly. After toggling, the count is recomputed over all
		// loaded users. For example, with 3 selected, tapping a selected row shows "(2)".
		// Remembered ids that are not loaded yet are not counted.
		if (users.get(position).isSelected)
		{
			users.get(position).isSelected = false;
			
			int count = 0;
			for (int i=0;i<users.size();i++)
			{
				if (users.get(i).isSelected) count++;
			}
			
			ActionBar actionBar = getSherlockActivity().getSupportActionBar();
			((TextView)actionBar.getCustomView().findViewById(R.id.textHeader)).setText("Select Friends ("+count+")");
			adapter.notifyDataSetChanged();
		}
		else
		{
			users.get(position).isSelected = true;
			
			int count = 0;
			for (int i=0;i<users.size();i++)
			{
				if (users.get(i).isSelected) count++;
			}
			
			ActionBar actionBar = getSherlockActivity().getSupportActionBar();
			((TextView)actionBar.getCustomView().findViewById(R.id.textHeader)).setText("Select Friends ("+count+")");
			adapter.notifyDataSetChanged();
		}
	}
}
