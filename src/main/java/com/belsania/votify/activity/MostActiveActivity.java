/*
 * Hosts the most-active question list in the main frame, with the notification fragment in the
 * right sliding menu. It relays comment, vote and following changes reported by fragments to the
 * other fragments that show the same data. Each relay looks fragments up by tag and calls only
 * those found, so the tags given in onCreate must match those in the lookups. No location client,
 * draft-question relay or custom back handling is set up here, and the comment and vote relays
 * cover only the most-active, hashtag and single-question screens.
 */
package com.belsania.votify.activity;

import android.os.Bundle;

import com.belsania.votify.R;
import com.belsania.votify.delegate.NotifyCommentAddedDelegate;
import com.belsania.votify.delegate.NotifyCommentDeletedDelegate;
import com.belsania.votify.delegate.NotifyUpdateCommentListDelegate;
import com.belsania.votify.delegate.UpdateFollowingDelegate;
import com.belsania.votify.delegate.UpdateVoteDelegate;
import com.belsania.votify.fragment.CommentFragment;
import com.belsania.votify.fragment.MostActiveFragment;
import com.belsania.votify.fragment.NotificationFragment;
import com.belsania.votify.fragment.QuestionHashtagFragment;
import com.belsania.votify.fragment.SingleQuestionFragment;
import com.belsania.votify.fragment.UserProfileFragment;
import com.belsania.votify.fragment.VoterFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * StartVote updates are not among the implemented delegates, so draft-question changes have no
 * handler in this activity.
 */
public class MostActiveActivity extends BaseActivity implements
        NotifyCommentAddedDelegate, NotifyCommentDeletedDelegate,
        NotifyUpdateCommentListDelegate,
        UpdateFollowingDelegate, UpdateVoteDelegate {

    /**
     * Hold the instances created in onCreate; the relays find fragments by tag instead, through
     * locals that shadow these names.
     */
    MostActiveFragment mostActiveFragment;
    NotificationFragment notificationFragment;

    public MostActiveActivity() {
        super(R.string.app_name);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both side menus are enabled, but swipes over the content view do not open them.
        getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        // Reuses the main layout, which supplies the main_frame container for the next
        // transaction.
        setContentView(R.layout.activity_main);


        mostActiveFragment = new MostActiveFragment();
        // The three comment and vote relays search for the tag "MostActiveFragment".
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_frame, mostActiveFragment, "MostActiveFragment").commit();

        notificationFragment = new NotificationFragment();
        // Sets the right-menu layout whose menu_frame_two receives the notification fragment; its
        // tag lets updateFollowingStatus reach it.
        getSlidingMenu().setSecondaryMenu(R.layout.menu_frame_two);
        getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadowright);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.menu_frame_two, notificationFragment, "NotificationFragment").commit();


    }

    /**
     * Sends the whole replacement comment array to the comment and single-question screens,
     * skipping whichever is not found.
     */
    @Override
    public void notifyUpdateCommentList(JSONArray updatedComments) {


        CommentFragment commentFragment = (CommentFragment) getSupportFragmentManager().findFragmentByTag("CommentFragment");
        if (commentFragment != null) {
            commentFragment.updateList(updatedComments);
        }

        SingleQuestionFragment singleQuestionFragment = (SingleQuestionFragment) getSupportFragmentManager().findFragmentByTag("SingleQuestionFragment");
        if (singleQuestionFragment != null) {
            singleQuestionFragment.updateList(updatedComments);
        }

    }


    /**
     * Only the most-active list, the hashtag list and the question screen get the +1 comment count.
     */
    @Override
    public void notifyCommentAdded(int feedId) {

        MostActiveFragment mostActiveFragment = (MostActiveFragment) getSupportFragmentManager().findFragmentByTag("MostActiveFragment");
        if (mostActiveFragment != null) {
            mostActiveFragment.updateCommentCount(feedId, 1);
        }

        QuestionHashtagFragment hashtagFragment = (QuestionHashtagFragment) getSupportFragmentManager().findFragmentByTag("QuestionHashtagFragment");
        if (hashtagFragment != null) {
            hashtagFragment.updateCommentCount(feedId, 1);
        }

        SingleQuestionFragment singleQuestionFragment = (SingleQuestionFragment) getSupportFragmentManager().findFragmentByTag("SingleQuestionFragment");
        if (singleQuestionFragment != null) {
            singleQuestionFragment.updateCommentCount(feedId, 1);
        }

    }

    /**
     * Walks the same three tags as notifyCommentAdded, passing -1 where that method passes 1.
     */
    @Override
    public void notifyCommentDeleted(int feedId, int commentId) {

        MostActiveFragment mostActiveFragment = (MostActiveFragment) getSupportFragmentManager().findFragmentByTag("MostActiveFragment");
        if (mostActiveFragment != null) {
            mostActiveFragment.updateCommentCount(feedId, -1);
        }

        QuestionHashtagFragment hashtagFragment = (QuestionHashtagFragment) getSupportFragmentManager().findFragmentByTag("QuestionHashtagFragment");
        if (hashtagFragment != null) {
            hashtagFragment.updateCommentCount(feedId, -1);
        }

        SingleQuestionFragment singleQuestionFragment = (SingleQuestionFragment) getSupportFragmentManager().findFragmentByTag("SingleQuestionFragment");
        if (singleQuestionFragment != null) {
            singleQuestionFragment.updateCommentCount(feedId, -1);
        }

    }


    /**
     * Same three targets as on the main screen. The notification fragment added in onCreate is one
     * of them, so a follow change made elsewhere also reaches the side menu.
     */
    @Override
    public void updateFollowingStatus(JSONObject juser, boolean isFollowing) {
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


    /**
     * Passes feedId, votedIndex and totalVotes unchanged to each screen found by tag, so all three
     * show the same vote state.
     */
    @Override
    public void updateVoteStatus(int feedId, int votedIndex, int totalVotes) {
        MostActiveFragment mostActiveFragment = (MostActiveFragment) getSupportFragmentManager().findFragmentByTag("MostActiveFragment");
        if (mostActiveFragment != null) {
            mostActiveFragment.updateVoteStatus(feedId, votedIndex, totalVotes);
        }

        QuestionHashtagFragment hashtagFragment = (QuestionHashtagFragment) getSupportFragmentManager().findFragmentByTag("QuestionHashtagFragment");
        if (hashtagFragment != null) {
            hashtagFragment.updateVoteStatus(feedId, votedIndex, totalVotes);
        }

        SingleQuestionFragment singleQuestionsFragment = (SingleQuestionFragment) getSupportFragmentManager().findFragmentByTag("SingleQuestionFragment");
        if (singleQuestionsFragment != null) {
            singleQuestionsFragment.updateVoteStatus(feedId, votedIndex, totalVotes);
        }
    }

}
