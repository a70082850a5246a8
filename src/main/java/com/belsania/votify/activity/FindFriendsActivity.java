/*
 * Hosts a friend-finding screen in the main frame and a notification list in the right-hand
 * sliding menu, and relays events between fragments. Each delegate method looks up its target
 * fragments by tag string and forwards the call only to those currently attached, so these tags
 * must match the ones used when the fragments were added. A Facebook status callback fetches the
 * user's friends and hands their ids to the Facebook friends fragment. Activity results go to the
 * Facebook session first, then the Google sign-in result updates the Google friends fragment's
 * state and reconnects its client.
 */
package com.belsania.votify.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.belsania.votify.R;
import com.belsania.votify.delegate.NotifyCommentAddedDelegate;
import com.belsania.votify.delegate.NotifyCommentDeletedDelegate;
import com.belsania.votify.delegate.NotifyUpdateCommentListDelegate;
import com.belsania.votify.delegate.UpdateFollowingDelegate;
import com.belsania.votify.delegate.UpdateVoteDelegate;
import com.belsania.votify.fragment.CommentFragment;
import com.belsania.votify.fragment.FacebookFriendsFragment;
import com.belsania.votify.fragment.FindFriendsFragment;
import com.belsania.votify.fragment.GoogleFriendsFragment;
import com.belsania.votify.fragment.NotificationFragment;
import com.belsania.votify.fragment.SingleQuestionFragment;
import com.belsania.votify.fragment.UserProfileFragment;
import com.belsania.votify.fragment.VoterFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindFriendsActivity extends BaseActivity implements
		UpdateFollowingDelegate, NotifyCommentAddedDelegate,
		NotifyCommentDeletedDelegate, NotifyUpdateCommentListDelegate,
		UpdateVoteDelegate {

	/**
	 * Request code that onActivityResult treats as the Google sign-in result.
	 */
	private static final int RC_SIGN_IN = 0;
	/**
	 * Value written into GoogleFriendsFragment.signInProgress when sign-in was not completed.
	 */
	private static final int STATE_DEFAULT = 0;
	private static final int STATE_SIGN_IN = 1;

	/**
	 * Also registered under the tag "FindFriendsFragment", which is how updateFollowingStatus
	 * reaches it, rather than through this field.
	 */
	FindFriendsFragment findFriendsFragment;

	NotificationFragment notificationFragment;

	/**
	 * When invoked with an opened session, this callback starts the friend-list request below.
	 */
	public Session.StatusCallback statusCallback = new SessionStatusCallback();

	public FindFriendsActivity() {
		super(R.string.app_name);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
		// With TOUCHMODE_NONE, dragging the content does not open either menu.
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		setContentView(R.layout.activity_main);

		findFriendsFragment = new FindFriendsFragment();

		// The tag given here is the key later lookups use, so renaming it stops
		// updateFollowingStatus from reaching this fragment.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.main_frame, findFriendsFragment,
						"FindFriendsFragment").commit();

		// notifications go into the secondary sliding menu
		notificationFragment = new NotificationFragment();

		// The secondary menu layout must be set before the transaction below, since menu_frame_two
		// is the container it places the fragment into.
		getSlidingMenu().setSecondaryMenu(R.layout.menu_frame_two);
		getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadowright);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.menu_frame_two, notificationFragment,
						"NotificationFragment").commit();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		// Stores the active Facebook session in the bundle so it can be restored when the activity
		// is recreated.
		Session.saveSession(session, outState);
	}

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			// Any state that is not opened, such as closed or failed, only logs.
			if (session.isOpened() == true) {
				Request request = Request.newMyFriendsRequest(session,
						new Request.GraphUserListCallback() {
							@Override
							public void onCompleted(List<GraphUser> users,
									Response response) {

								// A failed request brings no list, and nothing is synced.
								if (users == null) {
									return;
								}
								// comma-separated list of friend ids
								String facebookIds = "";
								// For friends with ids 11 and 22 the loop builds ",11,22", and the
								// leading comma is then cut to give "11,22"; an empty list leaves
								// "" and the cut is skipped.
								for (int i = 0; i < users.size(); i++) {

									facebookIds += "," + users.get(i).getId();
								}
								if (!facebookIds.isEmpty()) {
									facebookIds = facebookIds.substring(1);
								}

								// The ids are used only if a fragment with this tag is attached
								// when the request completes; otherwise the result is dropped.
								FacebookFriendsFragment friendsFragment = (FacebookFriendsFragment) getSupportFragmentManager()
										.findFragmentByTag(
												"FacebookFriendsFragment");
								if (friendsFragment != null) {
									friendsFragment
											.syncFacebookFriends(facebookIds);
								}

							}
						});

				// Runs in the background, so onCompleted fires later, after call has returned.
				request.executeAsync();
			} else {
				Log.v("TAG", "Logged Out");
			}

		}
	}

	/**
	 * Fans the change out to every fragment that can show following state; any that is not
	 * attached is skipped.
	 */
	@Override
	public void updateFollowingStatus(JSONObject juser, boolean isFollowing) {
		VoterFragment voterFragment = (VoterFragment) getSupportFragmentManager()
				.findFragmentByTag("VoterFragment");
		if (voterFragment != null) {
			voterFragment.updateFollowingStatus(juser, isFollowing);
		}
		NotificationFragment notificationFragment = (NotificationFragment) getSupportFragmentManager()
				.findFragmentByTag("NotificationFragment");

		if (notificationFragment != null) {
			notificationFragment.updateFollowingStatus(juser, isFollowing);
		}
		UserProfileFragment userProfileFragment = (UserProfileFragment) getSupportFragmentManager()
				.findFragmentByTag("UserProfileFragment");
		if (userProfileFragment != null) {
			userProfileFragment.updateFollowingStatus(juser, isFollowing);
		}

		FindFriendsFragment findFriendsFragment = (FindFriendsFragment) getSupportFragmentManager()
				.findFragmentByTag("FindFriendsFragment");
		if (findFriendsFragment != null) {
			findFriendsFragment.updateFollowingStatus(juser, isFollowing);
		}
	}

	@Override
	public void notifyCommentAdded(int feedId) {
		SingleQuestionFragment singleQuestionsFragment = (SingleQuestionFragment) getSupportFragmentManager()
				.findFragmentByTag("SingleQuestionFragment");
		if (singleQuestionsFragment != null) {
			singleQuestionsFragment.updateCommentCount(feedId, 1);
		}
	}

	@Override
	public void notifyCommentDeleted(int feedId, int commentId) {
		SingleQuestionFragment singleQuestionsFragment = (SingleQuestionFragment) getSupportFragmentManager()
				.findFragmentByTag("SingleQuestionFragment");
		if (singleQuestionsFragment != null) {
			singleQuestionsFragment.updateCommentCount(feedId, -1);
		}
	}

	@Override
	public void updateVoteStatus(int feedId, int votedIndex, int totalVotes) {
		SingleQuestionFragment singleQuestionsFragment = (SingleQuestionFragment) getSupportFragmentManager()
				.findFragmentByTag("SingleQuestionFragment");
		if (singleQuestionsFragment != null) {
			singleQuestionsFragment.updateVoteStatus(feedId, votedIndex,
					totalVotes);
		}
	}

	@Override
	public void notifyUpdateCommentList(JSONArray updatedComments) {
		CommentFragment commentFragment = (CommentFragment) getSupportFragmentManager()
				.findFragmentByTag("CommentFragment");
		if (commentFragment != null) {
			commentFragment.updateList(updatedComments);
		}
		SingleQuestionFragment singleQuestionsFragment = (SingleQuestionFragment) getSupportFragmentManager()
				.findFragmentByTag("SingleQuestionFragment");
		if (singleQuestionsFragment != null) {
			singleQuestionsFragment.updateList(updatedComments);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		// Every result goes to the Facebook session first, whatever its request code, so its login
		// flow can finish.
		session.onActivityResult(this, requestCode, resultCode, data);

		if (requestCode == RC_SIGN_IN) {

			GoogleFriendsFragment googleFriendsFragment = (GoogleFriendsFragment) getSupportFragmentManager()
					.findFragmentByTag("GoogleFriendsFragment");

			if (googleFriendsFragment != null) {

				// A result of OK sets STATE_SIGN_IN (1); a cancel or any other code sets
				// STATE_DEFAULT (0).
				if (resultCode == RESULT_OK) {
					googleFriendsFragment.signInProgress = STATE_SIGN_IN;
				} else {
					googleFriendsFragment.signInProgress = STATE_DEFAULT;
				}
				// reconnect the Google API client unless already connecting
				if (!googleFriendsFragment.googleApiClient.isConnecting()) {
					googleFriendsFragment.googleApiClient.connect();
				}
			}

		}

	}

}
