/*
 * Hosts the invite screen as a sliding-menu activity, with InviteFriendsFragment in main_frame and
 * NotificationFragment in the right-hand secondary menu. Each delegate method looks up the
 * fragments it serves by tag at the moment of the call and forwards the update only to those that
 * are currently added. A screen that is not shown is simply skipped. The tags looked up here must
 * match the tags those fragments are added under, or the updates are silently dropped. The
 * Facebook status callback redraws InviteFacebookFragment once a session is open.
 */
package com.belsania.votify.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.belsania.votify.R;
import com.belsania.votify.delegate.NotifyCommentAddedDelegate;
import com.belsania.votify.delegate.NotifyCommentDeletedDelegate;
import com.belsania.votify.delegate.NotifyUpdateCommentListDelegate;
import com.belsania.votify.delegate.UpdateFollowingDelegate;
import com.belsania.votify.delegate.UpdateVoteDelegate;
import com.belsania.votify.fragment.CommentFragment;
import com.belsania.votify.fragment.InviteFriendsFragment;
import com.belsania.votify.fragment.NotificationFragment;
import com.belsania.votify.fragment.SingleQuestionFragment;
import com.belsania.votify.fragment.UserProfileFragment;
import com.belsania.votify.fragment.VoterFragment;
import com.facebook.Session;
import com.facebook.SessionState;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The invite screen, with InviteFriendsFragment in main_frame and the notification panel. Questions
 * and profiles opened from the panel get their comment, vote and following updates from here.
 */
public class InviteFriendsActivity extends BaseActivity implements UpdateFollowingDelegate,
        NotifyCommentAddedDelegate, NotifyCommentDeletedDelegate, NotifyUpdateCommentListDelegate,
        UpdateVoteDelegate {

    /**
     * Read by InviteFacebookFragment. Once the session opens, that screen is shown again so that
     * it asks for the friends with the open session.
     */
    public Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // If the Facebook fragment is not currently added, an opened session only gets logged.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("InviteFacebookFragment");
            if (session.isOpened() && fragment != null) {
                // Detaching and re-attaching the same instance destroys and rebuilds its view, so
                // onCreateView runs again without a new fragment being made.
                getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
            } else {
                // Reached for every state that is not open, and also for an open session when the
                // fragment is absent.
                Log.v("TAG", "Facebook session: " + state);
            }
        }
    };

    public InviteFriendsActivity() {
        // Passes the app name string resource id up to BaseActivity's constructor.
        super(R.string.app_name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LEFT_RIGHT gives the menu a secondary right-hand side as well as the left one.
        // TOUCHMODE_NONE stops swipes on the content from opening either side.
        getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        // activity_main must provide main_frame, the container that the first transaction below
        // replaces.
        setContentView(R.layout.activity_main);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_frame, new InviteFriendsFragment(), "InviteFriendsFragment").commit();

        // menu_frame_two comes from this secondary menu layout, so the layout is set before the
        // transaction that fills it.
        getSlidingMenu().setSecondaryMenu(R.layout.menu_frame_two);
        getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadowright);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.menu_frame_two, new NotificationFragment(), "NotificationFragment").commit();
    }

    @Override
    public void notifyUpdateCommentList(JSONArray updatedComments) {
        // The list goes to a comment screen and a single question screen, each only if it is
        // added. Finding neither is not an error.
        CommentFragment commentFragment = (CommentFragment) getSupportFragmentManager().findFragmentByTag("CommentFragment");
        if (commentFragment != null) {
            commentFragment.updateList(updatedComments);
        }
        SingleQuestionFragment singleQuestionFragment = (SingleQuestionFragment) getSupportFragmentManager().findFragmentByTag("SingleQuestionFragment");
        if (singleQuestionFragment != null) {
            singleQuestionFragment.updateList(updatedComments);
        }
    }

    @Override
    public void notifyCommentAdded(int feedId) {
        // Adds one to the count of the matching feed; the delete handler below subtracts one.
        SingleQuestionFragment singleQuestionFragment = (SingleQuestionFragment) getSupportFragmentManager().findFragmentByTag("SingleQuestionFragment");
        if (singleQuestionFragment != null) {
            singleQuestionFragment.updateCommentCount(feedId, 1);
        }
    }

    @Override
    public void notifyCommentDeleted(int feedId, int commentId) {
        // The commentId is not used; only the count of the feed changes.
        SingleQuestionFragment singleQuestionFragment = (SingleQuestionFragment) getSupportFragmentManager().findFragmentByTag("SingleQuestionFragment");
        if (singleQuestionFragment != null) {
            singleQuestionFragment.updateCommentCount(feedId, -1);
        }
    }

    @Override
    public void updateFollowingStatus(JSONObject juser, boolean isFollowing) {
        // All three screens that may show this user's follow state are told, each only if present.
        VoterFragment voterFragment = (VoterFragment) getSupportFragmentManager().findFragmentByTag("VoterFragment");
        if (voterFragment != null) {
            voterFragment.updateFollowingStatus(juser, isFollowing);
        }
        NotificationFragment notificationFragment = (NotificationFragment) getSupportFragmentManager().findFragmentByTag("NotificationFragment");
        if (notificationFragment != null) {
            notificationFragment.updateFollowingStatus(juser, isFollowing);
        }
        UserProfileFragment userProfileFragment = (UserProfileFragment) getSupportFragmentManager().findFragmentByTag("UserProfileFragment");
        if (userProfileFragment != null) {
            userProfileFragment.updateFollowingStatus(juser, isFollowing);
        }
    }

    @Override
    public void updateVoteStatus(int feedId, int votedIndex, int totalVotes) {
        // Forwarded unchanged; no other screen is updated with vote counts here.
        SingleQuestionFragment singleQuestionFragment = (SingleQuestionFragment) getSupportFragmentManager().findFragmentByTag("SingleQuestionFragment");
        if (singleQuestionFragment != null) {
            singleQuestionFragment.updateVoteStatus(feedId, votedIndex, totalVotes);
        }
    }
}
