/*
 * Shows hashtag search results for a keyword passed in the launching intent, with a notification
 * list in the right-hand sliding menu. Changes reported by child fragments are passed on to the
 * attached fragments that show the same question, comment or user. Each fragment is found by its
 * tag and skipped when absent. Comment and vote changes update the search list, a hashtag list and
 * a single question view in place. Follow changes go to the voter, notification and user profile
 * lists, and nothing is returned to the caller.
 */
package com.belsania.votify.activity;

import android.content.Intent;
import android.os.Bundle;

import com.belsania.votify.R;
import com.belsania.votify.delegate.NotifyCommentAddedDelegate;
import com.belsania.votify.delegate.NotifyCommentDeletedDelegate;
import com.belsania.votify.delegate.NotifyUpdateCommentListDelegate;
import com.belsania.votify.delegate.UpdateFollowingDelegate;
import com.belsania.votify.delegate.UpdateVoteDelegate;
import com.belsania.votify.fragment.CommentFragment;
import com.belsania.votify.fragment.NotificationFragment;
import com.belsania.votify.fragment.QuestionHashtagFragment;
import com.belsania.votify.fragment.SearchHashtagFragment;
import com.belsania.votify.fragment.SingleQuestionFragment;
import com.belsania.votify.fragment.UserProfileFragment;
import com.belsania.votify.fragment.VoterFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFeedActivity extends BaseActivity implements NotifyCommentAddedDelegate, NotifyCommentDeletedDelegate, NotifyUpdateCommentListDelegate, UpdateFollowingDelegate, UpdateVoteDelegate{

    SearchHashtagFragment searchFragment;
    NotificationFragment notificationFragment;

    public SearchFeedActivity() {
        super(R.string.app_name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LEFT_RIGHT enables both menus, and TOUCHMODE_NONE keeps a drag on the content from
        // opening them.
        getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        // activity_main provides main_frame, so it must be set before the fragment transaction
        // that fills it.
        setContentView(R.layout.activity_main);
        Intent intent = getIntent();
        // getStringExtra yields null when the extra is missing, and that null is passed to the
        // fragment unchanged.
        String keyword = intent.getStringExtra("KEYWORD");

        searchFragment = new SearchHashtagFragment(keyword);
        // The comment and vote callbacks below find this fragment again by this tag.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, searchFragment, "SearchHashtagFragment").commit();

        notificationFragment = new NotificationFragment();
        // The right-hand menu layout is set before its menu_frame_two container is filled with the
        // notification list.
        getSlidingMenu().setSecondaryMenu(R.layout.menu_frame_two);
        getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadowright);
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame_two, notificationFragment, "NotificationFragment").commit();
    }

    @Override
    public void notifyUpdateCommentList(JSONArray updatedComments) {
        // The full updated comment array goes to both the comment list and the single question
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
        // Each attached list that shows feedId raises its comment count by one; for example, a
        // question with 3 comments shows 4 in every list that is present.
        SearchHashtagFragment searchFragment = (SearchHashtagFragment) getSupportFragmentManager().findFragmentByTag("SearchHashtagFragment");
        if(searchFragment != null){
            searchFragment.updateCommentCount(feedId, 1);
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
        // Mirrors notifyCommentAdded with a delta of -1; only feedId selects the question whose
        // count drops.
        SearchHashtagFragment searchFragment = (SearchHashtagFragment) getSupportFragmentManager().findFragmentByTag("SearchHashtagFragment");
        if(searchFragment != null){
            searchFragment.updateCommentCount(feedId, -1);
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
    public void updateFollowingStatus(JSONObject juser, boolean isFollowing){
        // The search list is not told about follow changes; only the fragments that show users
        // are.
        VoterFragment voterFragment = (VoterFragment) getSupportFragmentManager().findFragmentByTag("VoterFragment");
        if(voterFragment != null){
            voterFragment.updateFollowingStatus(juser, isFollowing);
        }

        NotificationFragment notificationFragment = (NotificationFragment) getSupportFragmentManager().findFragmentByTag("NotificationFragment");
        if(notificationFragment != null){
            notificationFragment.updateFollowingStatus(juser, isFollowing);
        }

        UserProfileFragment userProfileFragment = (UserProfileFragment) getSupportFragmentManager().findFragmentByTag("UserProfileFragment");
        if(userProfileFragment != null){
            userProfileFragment.updateFollowingStatus(juser, isFollowing);
        }
    }

    @Override
    public void updateVoteStatus(int feedId, int votedIndex, int totalVotes){
        // The same feedId, chosen option index and new total go unchanged to each attached
        // question list, so all of them show matching counts.
        SearchHashtagFragment searchHashtagFragment = (SearchHashtagFragment) getSupportFragmentManager().findFragmentByTag("SearchHashtagFragment");
        if(searchHashtagFragment != null) {
            searchHashtagFragment.updateVoteStatus(feedId, votedIndex, totalVotes);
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
