/*
 * Shows the trending question list in the main frame and a notification list in the right-hand
 * sliding menu. Fragments report comment, vote and follow changes through the delegate interfaces.
 * For each change, the handler looks up the attached fragments that show the same data by tag,
 * passes the change on and skips any that are absent. Comment and vote changes reach the trending
 * list, a hashtag list and a single question view, while follow changes reach the voter,
 * notification and user profile lists. notifyUpdateMenu redraws the header of whatever fragment
 * currently fills the main frame.
 */
package com.belsania.votify.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belsania.votify.R;
import com.belsania.votify.delegate.HeaderMenuDelegate;
import com.belsania.votify.delegate.NotifyCommentAddedDelegate;
import com.belsania.votify.delegate.NotifyCommentDeletedDelegate;
import com.belsania.votify.delegate.NotifyUpdateCommentListDelegate;
import com.belsania.votify.delegate.UpdateFollowingDelegate;
import com.belsania.votify.delegate.UpdateVoteDelegate;
import com.belsania.votify.fragment.CommentFragment;
import com.belsania.votify.fragment.NotificationFragment;
import com.belsania.votify.fragment.QuestionHashtagFragment;
import com.belsania.votify.fragment.SingleQuestionFragment;
import com.belsania.votify.fragment.TrendingFragment;
import com.belsania.votify.fragment.UserProfileFragment;
import com.belsania.votify.fragment.VoterFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrendingActivity extends BaseActivity implements NotifyCommentAddedDelegate, NotifyCommentDeletedDelegate, NotifyUpdateCommentListDelegate, UpdateFollowingDelegate, UpdateVoteDelegate{

    TrendingFragment trendingFragment;
    NotificationFragment notificationFragment;

    public TrendingActivity() {
        super(R.string.app_name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LEFT_RIGHT enables both menus, and TOUCHMODE_NONE keeps a drag on the content from
        // opening them.
        getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        // The layout provides main_frame, so it is set before the transaction that fills that
        // container.
        setContentView(R.layout.activity_main);

        trendingFragment = new TrendingFragment();
        // The comment and vote handlers use this tag to find the trending list again.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, trendingFragment, "TrendingFragment").commit();

        notificationFragment = new NotificationFragment();
        // The right-hand menu layout must be in place before menu_frame_two is filled with the
        // notification list.
        getSlidingMenu().setSecondaryMenu(R.layout.menu_frame_two);
        getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadowright);
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame_two, notificationFragment, "NotificationFragment").commit();
    }

    @Override
    public void notifyUpdateMenu(){
        // Looks the fragment up by container rather than by tag, so the redraw reaches whichever
        // fragment is showing; that fragment must implement HeaderMenuDelegate, since it is cast
        // without a type check.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_frame);
        // A fragment that has lost its view while the activity is destroyed has no header to redraw.
        if(fragment != null && fragment.getView() != null){
            ((HeaderMenuDelegate)fragment).updateHeaderMenu();
        }
    }

    @Override
    public void notifyUpdateCommentList(JSONArray updatedComments) {
        // The same updated comment array goes to both the comment list and the single question
        // view.
        CommentFragment commentFragment = (CommentFragment) getSupportFragmentManager().findFragmentByTag("CommentFragment");
        if(commentFragment != null){
            commentFragment.updateList(updatedComments);
        }

        SingleQuestionFragment singleQuestionFragment = (SingleQuestionFragment) getSupportFragmentManager().findFragmentByTag("SingleQuestionFragment");
        if(singleQuestionFragment != null){
            singleQuestionFragment.updateList(updatedComments);
        }
    }

    @Override
    public void notifyCommentAdded(int feedId){
        // Each attached list that shows feedId raises its comment count by one; for example, 3
        // comments become 4 in every list that is present.
        TrendingFragment trendingFragment = (TrendingFragment) getSupportFragmentManager().findFragmentByTag("TrendingFragment");
        if(trendingFragment != null){
            trendingFragment.updateCommentCount(feedId, 1);
        }

        QuestionHashtagFragment questionHashtagFragment = (QuestionHashtagFragment) getSupportFragmentManager().findFragmentByTag("QuestionHashtagFragment");
        if(questionHashtagFragment != null){
            questionHashtagFragment.updateCommentCount(feedId, 1);
        }

        SingleQuestionFragment singleQuestionFragment = (SingleQuestionFragment) getSupportFragmentManager().findFragmentByTag("SingleQuestionFragment");
        if(singleQuestionFragment != null){
            singleQuestionFragment.updateCommentCount(feedId, 1);
        }
    }

    @Override
    public void notifyCommentDeleted(int feedId, int commentId){
        // Uses the same lookups as notifyCommentAdded with a delta of -1; only feedId selects the
        // question.
        TrendingFragment trendingFragment = (TrendingFragment) getSupportFragmentManager().findFragmentByTag("TrendingFragment");
        if(trendingFragment != null){
            trendingFragment.updateCommentCount(feedId, -1);
        }

        QuestionHashtagFragment questionHashtagFragment = (QuestionHashtagFragment) getSupportFragmentManager().findFragmentByTag("QuestionHashtagFragment");
        if(questionHashtagFragment != null){
            questionHashtagFragment.updateCommentCount(feedId, -1);
        }

        SingleQuestionFragment singleQuestionFragment = (SingleQuestionFragment) getSupportFragmentManager().findFragmentByTag("SingleQuestionFragment");
        if(singleQuestionFragment != null){
            singleQuestionFragment.updateCommentCount(feedId, -1);
        }
    }


    @Override
    public void updateFollowingStatus(JSONObject juser, boolean isFollowing) {
        // The trending list itself is not told about follow changes; only the fragments that show
        // users are.
        VoterFragment voterFragment = (VoterFragment) getSupportFragmentManager().findFragmentByTag("VoterFragment");
        if (voterFragment != null) {
            voterFragment.updateFollowingStatus(juser, isFollowing);
        }

        NotificationFragment notificationFragment = (NotificationFragment) getSupportFragmentManager().findFragmentByTag("NotificationFragment");
        if (notificationFragment != null) {
            notificationFragment.updateFollowingStatus(juser, isFollowing);
        }

        UserProfileFragment userProfileFragment = (UserProfileFragment) getSupportFragmentManager().findFragmentByTag("UserProfileFragment");
        if(userProfileFragment != null){
            userProfileFragment.updateFollowingStatus(juser, isFollowing);
        }
    }

    @Override
    public void updateVoteStatus(int feedId, int votedIndex, int totalVotes){
        // feedId, the chosen option index and the new total go unchanged to each attached question
        // list, so all of them show the same counts.
        TrendingFragment trendingFragment = (TrendingFragment)getSupportFragmentManager().findFragmentByTag("TrendingFragment");
        if(trendingFragment != null) {
            trendingFragment.updateVoteStatus(feedId, votedIndex, totalVotes);
        }

        QuestionHashtagFragment questionHashtagFragment = (QuestionHashtagFragment) getSupportFragmentManager().findFragmentByTag("QuestionHashtagFragment");
        if(questionHashtagFragment != null){
            questionHashtagFragment.updateVoteStatus(feedId, votedIndex, totalVotes);
        }

        SingleQuestionFragment singleQuestionsFragment = (SingleQuestionFragment) getSupportFragmentManager().findFragmentByTag("SingleQuestionFragment");
        if(singleQuestionsFragment != null){
            singleQuestionsFragment.updateVoteStatus(feedId, votedIndex, totalVotes);
        }
    }
}
