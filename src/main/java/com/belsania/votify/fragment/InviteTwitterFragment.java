/*
 * Shows an empty list at once and fills it after TwitterAuth authorizes and a background task
 * fetches the friends. The twitter field is set in the authorization callback and then read by
 * both FriendsGet and inviteFriend, so neither may run before authorization completes. The users
 * list is shared with TwitterFriendAdapter and refilled in place. Back pops this screen by its
 * back stack name, and onDetach asks the host to refresh its menu.
 */
package com.belsania.votify.fragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.adapters.TwitterFriendAdapter;
import com.belsania.votify.delegate.HeaderMenuDelegate;
import com.belsania.votify.delegate.NotifyUpdateMenuDelegate;
import com.belsania.votify.models.UserModel;
import com.belsania.votify.utils.TwitterAuth;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Twitter;
import twitter4j.User;

/**
 * The signed-in Twitter account's friends, each with an invite button that tweets the invitation
 * at them.
 */
public class InviteTwitterFragment extends SherlockFragment implements View.OnClickListener, HeaderMenuDelegate {

	/**
	 * Null until onAuthorized runs.
	 */
	Twitter twitter;
	ArrayList<UserModel> users;
	TwitterFriendAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list, container, false);
		updateHeaderMenu();

		users = new ArrayList<UserModel>();
		// The adapter holds this same list, so refilling it and notifying is enough to update the
		// rows.
		adapter = new TwitterFriendAdapter(this, users);
		((ListView) view.findViewById(R.id.listView)).setAdapter(adapter);
		view.setBackgroundColor(Color.WHITE);

		TwitterAuth.authorize(getActivity(), new TwitterAuth.Listener() {
			@Override
			public void onAuthorized(Twitter authorized) {
				twitter = authorized;
				new FriendsGet().execute();
			}
		});
		return view;
	}

	/**
	 * The first page of the account's friends; each is named by its screen name.
	 */
	private class FriendsGet extends AsyncTask<Void, Void, List<User>> {
		@Override
		protected List<User> doInBackground(Void... params) {
			try {
				// Any exception, from the network or the account, becomes null.
				return twitter.getFriendsList(twitter.getId(), -1);
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<User> friends) {
			// A failed fetch leaves the list unchanged, and a fragment that is no longer attached
			// is not touched.
			if (friends == null || getActivity() == null) return;
			// The list is cleared before filling, so a second run does not duplicate rows.
			users.clear();
			for (User friend : friends) {
				UserModel user = new UserModel();
				// socialId holds the screen name, which inviteFriend later puts after the @.
				user.socialId = friend.getScreenName();
				user.fullname = friend.getScreenName();
				user.avatar = friend.getProfileImageURL();
				users.add(user);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Tweets the invitation that InviteSMSFragment texts, addressed to the friend.
	 */
	public void inviteFriend(final String socialId) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// The status starts with @ and the screen name; any exception gives false.
					twitter.updateStatus("@" + socialId + " Join me on #Votify - the best free photo based voting app: https://invite-app.example");
					return true;
				} catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean sent) {
				// The task can finish after the fragment is detached; with no activity, no toast
				// is shown.
				if (getActivity() != null) {
					Toast.makeText(getActivity(), sent ? "Invitation sent to @" + socialId : "The invitation could not be sent.", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.leftButton) {
			// The inclusive pop removes this screen's own entry, so it must have been added to the
			// back stack under exactly this name.
			getActivity().getSupportFragmentManager().popBackStack("InviteTwitterFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	@Override
	public void onDetach() {
		// The cast requires the host activity to implement NotifyUpdateMenuDelegate.
		super.onDetach();
		((NotifyUpdateMenuDelegate) getActivity()).notifyUpdateMenu();
	}

	@Override
	public void updateHeaderMenu() {
		// Turns the shared custom action bar into a titled sub-screen: text title and back button,
		// with no logo, menu button or done button.
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.textHeader).setVisibility(View.VISIBLE);
		((TextView) actionBar.getCustomView().findViewById(R.id.textHeader)).setText("Invite Twitter Friends");
		actionBar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setOnClickListener(this);
		actionBar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.buttonDone).setVisibility(View.GONE);
	}
}
