/*
 * Screen that shows the ending-soon question list in the main frame and the notification list in a
 * right-hand secondary menu. It also acts as the hub for fragment callbacks: comment count
 * changes, new comment lists, follow changes and votes arrive through the delegate interfaces.
 * Each callback forwards to whichever fragments are currently attached, found by tag. Because of
 * that, the tags used in the transactions here and in other code must match the strings looked up
 * in each callback.
 */
package com.belsania.votify.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belsania.votify.R;
import com.belsania.votify.delegate.HeaderMenuDelegate;
import com.belsania.votify.delegate.NotifyCommentAddedDelegate;
import com.belsania.votify.delegate.NotifyCommentDeletedDelegate;
import com.belsania.votify.delegate.NotifyUpdateCommentListDelegate;
import com.belsania.votify.delegate.NotifyUpdateMenuDelegate;
import com.belsania.votify.delegate.UpdateFollowingDelegate;
import com.belsania.votify.delegate.UpdateVoteDelegate;
import com.belsania.votify.fragment.CommentFragment;
import com.belsania.votify.fragment.EndingSoonFragment;
import com.belsania.votify.fragment.NotificationFragment;
import com.belsania.votify.fragment.QuestionHashtagFragment;
import com.belsania.votify.fragment.SingleQuestionFragment;
import com.belsania.votify.fragment.UserProfileFragment;
import com.belsania.votify.fragment.VoterFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.json.JSONArray;
import org.json.JSONObject;

public class EndingSoonActivity extends BaseActivity
        implements NotifyUpdateMenuDelegate,
        NotifyCommentAddedDelegate,
        NotifyCommentDeletedDelegate,
        NotifyUpdateCommentListDelegate,
        UpdateFollowingDelegate,
        UpdateVoteDelegate {

    /**
     * Uses the app name as the title that BaseActivity applies in its onCreate.
     */
    public EndingSoonActivity() {
        super(R.string.app_name);
    }

    /**
     * References to the two fragments committed in onCreate; the callbacks below look fragments up
     * by tag instead of using these fields.
     */
    EndingSoonFragment endingSoonFragment;
    NotificationFragment notificationFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first: it creates the action bar, the left menu and the sliding menu that the
        // lines below reconfigure.
        super.onCreate(savedInstanceState);

        // LEFT_RIGHT enables the secondary (right) menu in addition to the left one.
        getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
        // Swipes over the content open neither menu; only the header buttons handled in
        // BaseActivity.onClick do.
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        setContentView(R.layout.activity_main);
        endingSoonFragment = new EndingSoonFragment();
        // The "EndingSoonFragment" tag is what notifyCommentAdded, notifyCommentDeleted and
        // updateVoteStatus look up.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, endingSoonFragment, "EndingSoonFragment").commit();

        notificationFragment = new NotificationFragment();
        // Supplies the layout that contains menu_frame_two, the container filled by the
        // transaction below and opened by the alert button.
        getSlidingMenu().setSecondaryMenu(R.layout.menu_frame_two);
        getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadowright);
        // Tagged "NotificationFragment" so BaseActivity can refresh it when the badge count is
        // positive.
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame_two, notificationFragment, "NotificationFragment").commit();

    }

    @Override
    public void notifyUpdateMenu() {
        // The fragment in main_frame must implement HeaderMenuDelegate, or this cast throws. A
        // fragment that has lost its view while the activity is destroyed has no header to redraw.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_frame);
        if (fragment != null && fragment.getView() != null) {
            ((HeaderMenuDelegate) fragment).updateHeaderMenu();
        }
    }

    @Override
    public void notifyUpdateCommentList(JSONArray updatedComments) {
        // The same updated comment array goes to the comment screen and to the single-question
        // screen, whichever are attached; if neither is attached, nothing happens.
        CommentFragment commentFragment = (CommentFragment) getSupportFragmentManager().findFragmentByTag("CommentFragment");
        if (commentFragment != null) {
            commentFragment.updateList(updatedComments);
        }
        SingleQuestionFragment questionFragment = (SingleQuestionFragment) getSupportFragmentManager().findFragmentByTag("SingleQuestionFragment");
        if (questionFragment != null) {
            questionFragment.updateList(updatedComments);
        }
    }

    @Override
    public void notifyCommentAdded(int feedId) {
        // Adds one to the comment count shown for feedId in each attached list and on the
        // question screen. The delete path below subtracts one.
        EndingSoonFragment fragment = (EndingSoonFragment) getSupportFragmentManager().findFragmentByTag("EndingSoonFragment");
        if (fragment != null) {
            fragment.updateCommentCount(feedId, 1);
        }
        QuestionHashtagFragment hashtagFragment = (QuestionHashtagFragment) getSupportFragmentManager().findFragmentByTag("QuestionHashtagFragment");
        if (hashtagFragment != null) {
            hashtagFragment.updateCommentCount(feedId, 1);
        }
        SingleQuestionFragment questionFragment = (SingleQuestionFragment) getSupportFragmentManager().findFragmentByTag("SingleQuestionFragment");
        if (questionFragment != null) {
            questionFragment.updateCommentCount(feedId, 1);
        }
    }

    @Override
    public void notifyCommentDeleted(int feedId, int commentId) {
        // Mirror of notifyCommentAdded with a delta of -1 for the same three fragments; only
        // feedId is passed on.
        EndingSoonFragment fragment = (EndingSoonFragment) getSupportFragmentManager().findFragmentByTag("EndingSoonFragment");
        if (fragment != null) {
            fragment.updateCommentCount(feedId, -1);
        }
        QuestionHashtagFragment hashtagFragment = (QuestionHashtagFragment) getSupportFragmentManager().findFragmentByTag("QuestionHashtagFragment");
        if (hashtagFragment != null) {
            hashtagFragment.updateCommentCount(feedId, -1);
        }
        SingleQuestionFragment questionFragment = (SingleQuestionFragment) getSupportFragmentManager().findFragmentByTag("SingleQuestionFragment");
        if (questionFragment != null) {
            questionFragment.updateCommentCount(feedId, -1);
        }
    }

    @Override
    public void updateFollowingStatus(JSONObject juser, boolean isFollowing) {
        // The user JSON and the new follow flag go unchanged to the voter list, the notification
        // list and the profile screen; each one is updated only if attached.
        VoterFragment voterFragment = (VoterFragment) getSupportFragmentManager().findFragmentByTag("VoterFragment");
        if (voterFragment != null) {
            voterFragment.updateFollowingStatus(juser, isFollowing);
        }

        // This local variable shadows the field of the same name, and the fragment is fetched by
        // tag.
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
        // votedIndex and totalVotes are passed unchanged to every attached fragment that may
        // show feedId.
        EndingSoonFragment endingSoonFragment = (EndingSoonFragment) getSupportFragmentManager().findFragmentByTag("EndingSoonFragment");
        if (endingSoonFragment != null) {
            endingSoonFragment.updateVoteStatus(feedId, votedIndex, totalVotes);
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
