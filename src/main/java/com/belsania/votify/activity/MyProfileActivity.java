/*
 * Shows the signed-in user's profile in the main frame and a notification list in the right-hand
 * sliding menu. It passes callbacks from its fragments on to the other fragments that show the
 * same data. The delegate callbacks find their targets by the tag each fragment was added with,
 * and they skip any fragment that is not attached. The avatar-view, comment and vote callbacks
 * also set two flags, which onBackPressed returns to the launching activity as result extras.
 * Facebook session results and the Google sign-in result go to the fragment tagged
 * EditProfileFragment, and only while it is attached.
 */
package com.belsania.votify.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.belsania.votify.delegate.UpdateAvatarDelegate;
import com.belsania.votify.delegate.UpdateFollowingDelegate;
import com.belsania.votify.delegate.UpdateVoteDelegate;
import com.belsania.votify.fragment.CommentFragment;
import com.belsania.votify.fragment.EditProfileFragment;
import com.belsania.votify.fragment.MyProfileFragment;
import com.belsania.votify.fragment.NotificationFragment;
import com.belsania.votify.fragment.SingleQuestionFragment;
import com.belsania.votify.fragment.UserProfileFragment;
import com.belsania.votify.fragment.VoterFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyProfileActivity extends BaseActivity implements UpdateAvatarDelegate, UpdateFollowingDelegate,
        NotifyCommentAddedDelegate, NotifyCommentDeletedDelegate, NotifyUpdateCommentListDelegate, UpdateVoteDelegate {

    /**
     * Set by the comment and vote callbacks and by updateQuestionList, and returned as
     * SHOULD_RELOAD_QUESTION_LIST when the profile screen is left.
     */
    public boolean shouldRefreshQuestionList = false;
    /**
     * Set by updateAvatarView and returned as SHOULD_RELOAD_AVATAR when the profile screen is
     * left.
     */
    public boolean shouldUpdateAvatar = false;

    /**
     * Values that onActivityResult writes into EditProfileFragment.signInProgress: 1 when the
     * sign-in result is RESULT_OK, and 0 for any other result code.
     */
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_SIGN_IN = 1;
    /**
     * A result with request code 0 is handled as the Google sign-in result, after the Facebook
     * session has already seen it.
     */
    private static final int RC_SIGN_IN = 0;

    /**
     * Reacts to Facebook session changes by fetching the current user and handing its id to
     * EditProfileFragment; see SessionStatusCallback.
     */
    public Session.StatusCallback statusCallback = new SessionStatusCallback();

    MyProfileFragment myProfileFragment;
    NotificationFragment notificationFragment;

    public MyProfileActivity() {
        super(R.string.app_name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LEFT_RIGHT allows both a left and a right menu, and TOUCHMODE_NONE stops a drag on the
        // content from opening either of them.
        getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        // The layout supplies main_frame, so it must be set before the transaction that fills that
        // container.
        setContentView(R.layout.activity_main);

        myProfileFragment = new MyProfileFragment();
        // updateAvatarView, updateFollowingStatus and onBackPressed all find this fragment by its
        // tag, so the tag must match theirs; replace also discards whatever main_frame held.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, myProfileFragment, "MyProfileFragment").commit();



        notificationFragment = new NotificationFragment();
        // The secondary menu layout provides menu_frame_two, which the transaction below fills
        // with the notification list.
        getSlidingMenu().setSecondaryMenu(R.layout.menu_frame_two);
        getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadowright);
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame_two, notificationFragment, "NotificationFragment").commit();

        // Both flags start false, so the result reports only changes made since this creation.
        shouldRefreshQuestionList = false;
        shouldUpdateAvatar = false;
    }

    @Override
    public void updateAvatar(Bitmap croppedImage, Bitmap circularImage, Bitmap blurredImage){
        // Only the edit screen reacts to new bitmaps; when it is not attached, the images are
        // dropped.
        EditProfileFragment editProfileFragment = (EditProfileFragment)getSupportFragmentManager().findFragmentByTag("EditProfileFragment");
        if(editProfileFragment != null) {
            editProfileFragment.updateAvatar(croppedImage, circularImage, blurredImage);
        }
    }

    @Override
    public void updateAvatarView(){
        MyProfileFragment myProfileFragment = (MyProfileFragment)getSupportFragmentManager().findFragmentByTag("MyProfileFragment");
        if(myProfileFragment != null) {
            myProfileFragment.updateAvatarView();
        }
        // Set even when the profile fragment is absent, so the caller still reloads its avatar on
        // return.
        shouldUpdateAvatar = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        // Stores the active Facebook session in the bundle along with the activity's own state.
        Session.saveSession(session, outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session session = Session.getActiveSession();
        if (session != null) {
            // Every result is first offered to the active Facebook session, whatever its request
            // code.
            session.onActivityResult(this, requestCode, resultCode, data);
        }

        if (requestCode == RC_SIGN_IN) {
            EditProfileFragment editProfileFragment = (EditProfileFragment)getSupportFragmentManager().findFragmentByTag("EditProfileFragment");
            if(editProfileFragment != null){
                // Example: a sign-in screen that returns RESULT_OK sets signInProgress to 1, and a
                // cancelled one sets it to 0.
                if (resultCode == RESULT_OK) {
                    editProfileFragment.signInProgress = STATE_SIGN_IN;
                } else {
                    editProfileFragment.signInProgress = STATE_DEFAULT;
                }

                // Starts a Google connection only when no connection attempt is already under way.
                if (!editProfileFragment.googleApiClient.isConnecting()) {
                    editProfileFragment.googleApiClient.connect();
                }
            }
        }
    }

    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(final Session session, SessionState state, Exception exception) {
            // Only an open session triggers a request; any other state is just logged.
            if (session.isOpened()) {
                // Asks the Graph API for the current user; onCompleted runs once the asynchronous
                // request finishes.
                Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        Log.v("TAG", "user: " + user);
                        // A failed request brings no user, and the connection is left as it was.
                        if (user == null) {
                            return;
                        }
                        String facebookId = user.getId();
                        // The edit screen is looked up at completion time, because it may have
                        // been removed while the request ran.
                        EditProfileFragment editProfileFragment = (EditProfileFragment)getSupportFragmentManager().findFragmentByTag("EditProfileFragment");
                        if(editProfileFragment != null){
                            editProfileFragment.updateFacebookConnection(facebookId);
                        }
                    }
                });
                request.executeAsync();
            } else {
                Log.v("TAG", "Logged Out");
            }
        }
    }

    @Override
    public void updateFollowingStatus(JSONObject juser, boolean isFollowing){
        // The profile fragment is told to refresh without the user or the flag, while the other
        // three fragments receive both.
        MyProfileFragment myProfileFragment = (MyProfileFragment) getSupportFragmentManager().findFragmentByTag("MyProfileFragment");
        if(myProfileFragment != null){
            myProfileFragment.updateFollowingStatus();
        }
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
    public void notifyUpdateCommentList(JSONArray updatedComments) {
        // The comment list and the single question view both receive the same updated array.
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
     * A comment or vote changes the question lists that the feed shows on return.
     */
    @Override
    public void notifyCommentAdded(int feedId) {
        shouldRefreshQuestionList = true;
        SingleQuestionFragment singleQuestionFragment = (SingleQuestionFragment) getSupportFragmentManager().findFragmentByTag("SingleQuestionFragment");
        if (singleQuestionFragment != null) {
            singleQuestionFragment.updateCommentCount(feedId, 1);
        }
    }

    @Override
    public void notifyCommentDeleted(int feedId, int commentId) {
        // Works like notifyCommentAdded but moves the count by -1; only feedId selects the
        // question.
        shouldRefreshQuestionList = true;
        SingleQuestionFragment singleQuestionFragment = (SingleQuestionFragment) getSupportFragmentManager().findFragmentByTag("SingleQuestionFragment");
        if (singleQuestionFragment != null) {
            singleQuestionFragment.updateCommentCount(feedId, -1);
        }
    }

    @Override
    public void updateVoteStatus(int feedId, int votedIndex, int totalVotes) {
        // Example: a vote on feed 7 sets the flag and passes the feed id, votedIndex and
        // totalVotes unchanged to the single question view.
        shouldRefreshQuestionList = true;
        SingleQuestionFragment singleQuestionFragment = (SingleQuestionFragment) getSupportFragmentManager().findFragmentByTag("SingleQuestionFragment");
        if (singleQuestionFragment != null) {
            singleQuestionFragment.updateVoteStatus(feedId, votedIndex, totalVotes);
        }
    }

    /**
     * Lets other code mark the question list as stale without touching any fragment.
     */
    public void updateQuestionList(){
        shouldRefreshQuestionList = true;
    }


    @Override
    public void onBackPressed() {
        // The fragment currently in main_frame decides what back does.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_frame);
        // On the profile screen, back finishes the activity with the two flags as extras instead
        // of leaving it to default handling.
        if(fragment.getTag().equals("MyProfileFragment")) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("SHOULD_RELOAD_AVATAR", shouldUpdateAvatar);
            returnIntent.putExtra("SHOULD_RELOAD_QUESTION_LIST", shouldRefreshQuestionList);
            // RESULT_OK is sent whether or not anything changed; the flags tell the caller what to
            // reload.
            setResult(RESULT_OK, returnIntent);
            finish();
        }else{
            // Any other fragment in main_frame gets the default back handling.
            super.onBackPressed();
        }
    }
}
