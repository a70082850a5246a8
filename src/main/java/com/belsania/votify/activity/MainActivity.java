/*
 * Hosts the main screen. It puts a public question list in the main frame and a notification
 * fragment in the right-hand sliding menu, and acts as the hub through which fragments report
 * comment, vote, following and draft-question changes. Each delegate callback looks up fragments
 * by tag string and forwards the change to whichever are found, so a fragment receives updates
 * only if it was added under the exact tag used here. A Play Services location client connects in
 * onStart and disconnects in onStop. While connected, it requests periodic fixes, stores the
 * latest one in SharedVariables, and reverse-geocodes it on a background task that also stores the
 * address there. Back presses first pop the fragment back stack, then swap the vote composer for
 * the public list, and otherwise need two presses within two seconds to exit.
 */
package com.belsania.votify.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.belsania.votify.R;
import com.belsania.votify.delegate.NotifyCommentAddedDelegate;
import com.belsania.votify.delegate.NotifyCommentDeletedDelegate;
import com.belsania.votify.delegate.NotifyUpdateCommentListDelegate;
import com.belsania.votify.delegate.UpdateFollowingDelegate;
import com.belsania.votify.delegate.UpdateStartVoteDelegate;
import com.belsania.votify.delegate.UpdateVoteDelegate;
import com.belsania.votify.fragment.CommentFragment;
import com.belsania.votify.fragment.FriendsFragment;
import com.belsania.votify.fragment.MyQuestionsFragment;
import com.belsania.votify.fragment.NotificationFragment;
import com.belsania.votify.fragment.PublicFragment;
import com.belsania.votify.fragment.QuestionHashtagFragment;
import com.belsania.votify.fragment.SingleQuestionFragment;
import com.belsania.votify.fragment.StartVoteFragment;
import com.belsania.votify.fragment.UserProfileFragment;
import com.belsania.votify.fragment.VoterFragment;
import com.belsania.votify.models.ImageModel;
import com.belsania.votify.utils.SharedVariables;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the app's delegate interfaces plus the three Play Services location interfaces, so
 * the activity itself can be handed over as listener, as it is to the LocationClient constructor.
 */
public class MainActivity extends BaseActivity implements
        NotifyCommentAddedDelegate, NotifyCommentDeletedDelegate,
        NotifyUpdateCommentListDelegate, UpdateStartVoteDelegate,
        UpdateFollowingDelegate, UpdateVoteDelegate,
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

    /**
     * Built in onCreate and only used once the client reports onConnected, where it is passed to
     * requestLocationUpdates.
     */
    LocationRequest mLocationRequest;

    /**
     * Lifetime follows the activity's visibility: connect in onStart, disconnect in onStop, with
     * onConnected arriving asynchronously in between.
     */
    LocationClient mLocationClient;

    /**
     * Hold the instances created in onCreate; the delegate methods look fragments up by tag
     * instead and declare locals that shadow these names.
     */
    PublicFragment publicFragment;
    NotificationFragment notificationFragment;

    /**
     * Set by the first back press at root level and cleared by a Handler callback 2000 ms later; a
     * second press while it is true takes the exit branch.
     */
    boolean doubleBackToExitPressedOnce = false;

    public MainActivity() {
        super(R.string.app_name);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes this app's posted notification with id 1 whenever the main screen is created.
        manager.cancel(1);

        // The && short-circuits, so LoadUserData is tried only when no user is in memory;
        // LoginActivity is opened and this activity finished only when both checks fail.
        if (SharedVariables.currentUser == null && !SharedVariables.LoadUserData(getApplicationContext())) {
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }

        // Menus exist on both sides, but TOUCHMODE_NONE stops swipes over the content view from
        // opening either one.
        getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        // Must precede the transactions below, which target the main_frame container from this
        // layout.
        setContentView(R.layout.activity_main);

        publicFragment = new PublicFragment();
        // notifyCommentAdded, notifyCommentDeleted and updateVoteStatus search for the tag
        // "PublicFragment", so changing it here cuts this list off from those updates.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_frame, publicFragment, "PublicFragment").commit();

        notificationFragment = new NotificationFragment();
        // Supplies the menu_frame_two container that the next transaction fills.
        getSlidingMenu().setSecondaryMenu(R.layout.menu_frame_two);
        getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadowright);
        // Tagged "NotificationFragment" so that updateFollowingStatus can find it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.menu_frame_two, notificationFragment, "NotificationFragment").commit();


        // The activity is passed as context, as connection callbacks and as failure listener.
        mLocationClient = new LocationClient(this, this, this);

        mLocationRequest = LocationRequest.create();
        // Balanced power accuracy trades precision for battery; both intervals below are in
        // milliseconds.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Set the update interval to 5 minutes
        mLocationRequest.setInterval(300000);
        // Set the fastest update interval to 1 minute
        mLocationRequest.setFastestInterval(60000);

    }

    @Override
    protected void onStart() {
        // Connecting here, and disconnecting in onStop, limits location requests to the time the
        // activity is visible.
        super.onStart();

        // Connect the client.
        mLocationClient.connect();
        Log.v("TAG", "onStart");

    }

    @Override
    protected void onStop() {
        // After disconnect, the client is not used again until onStart reconnects it.
        super.onStop();

        // Disconnecting the client invalidates it.
        mLocationClient.disconnect();
        Log.v("TAG", "onStop");
    }

    /**
     * Pushes a full replacement comment array to the comment screen and the single-question
     * screen; either one may be absent, and an absent screen is skipped.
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
     * Adds 1 to the comment count for feedId in each attached list fragment that may show that
     * question, and on the attached question screen.
     */
    @Override
    public void notifyCommentAdded(int feedId) {

        // Found through the fragment manager by tag on every call, so a PublicFragment created
        // later in onBackPressed under the same tag is still reached.
        PublicFragment publicFragment = (PublicFragment) getSupportFragmentManager().findFragmentByTag("PublicFragment");
        if (publicFragment != null) {
            publicFragment.updateCommentCount(feedId, 1);
        }

        FriendsFragment friendsFragment = (FriendsFragment) getSupportFragmentManager().findFragmentByTag("FriendsFragment");
        if (friendsFragment != null) {
            friendsFragment.updateCommentCount(feedId, 1);
        }

        MyQuestionsFragment postsFragment = (MyQuestionsFragment) getSupportFragmentManager().findFragmentByTag("MyQuestionsFragment");
        if (postsFragment != null) {
            postsFragment.updateCommentCount(feedId, 1);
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
     * Walks the same five tags as notifyCommentAdded, passing -1 where that method passes 1, so
     * one add followed by one delete leaves each count where it started.
     */
    @Override
    public void notifyCommentDeleted(int feedId, int commentId) {

        PublicFragment publicFragment = (PublicFragment) getSupportFragmentManager().findFragmentByTag("PublicFragment");
        if (publicFragment != null) {
            publicFragment.updateCommentCount(feedId, -1);
        }

        FriendsFragment friendsFragment = (FriendsFragment) getSupportFragmentManager().findFragmentByTag("FriendsFragment");
        if (friendsFragment != null) {
            friendsFragment.updateCommentCount(feedId, -1);
        }

        MyQuestionsFragment postsFragment = (MyQuestionsFragment) getSupportFragmentManager().findFragmentByTag("MyQuestionsFragment");
        if (postsFragment != null) {
            postsFragment.updateCommentCount(feedId, -1);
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
     * Three levels apply in order. Pending back-stack entries are popped by the default handler
     * first. At root, an open vote composer is replaced by a fresh public list. Otherwise the
     * double-press exit rule applies.
     */
    @Override
    public void onBackPressed() {

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            // Replacing the composer with a new PublicFragment under the same tag keeps the
            // delegate lookups for "PublicFragment" working after the swap.
            StartVoteFragment startVoteFragment = (StartVoteFragment) getSupportFragmentManager().findFragmentByTag("StartVoteFragment");
            if (startVoteFragment != null) {
                PublicFragment publicFragment = new PublicFragment();
                FragmentTransaction transaction = getSupportFragmentManager()
                        .beginTransaction();

                transaction.replace(R.id.main_frame, publicFragment,
                        "PublicFragment");
                transaction.commit();
            }
            else if (doubleBackToExitPressedOnce) {
                // Stops the shared image loader's pending work before the default handling, which
                // with an empty back stack finishes the activity.
                ImageLoader.getInstance().stop();
                super.onBackPressed();
                return;
            }
            else {
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "Please click BACK again to exit",
                        Toast.LENGTH_SHORT).show();

                // The Handler is created on the UI thread, so the reset also runs there. A second
                // press within the 2000 ms window exits; a press after it shows the toast again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    /**
     * The five draft callbacks below forward to the vote composer only when it is found under the
     * tag "StartVoteFragment"; otherwise the value is dropped. onActivityResult also routes a
     * returned question through here.
     */
    @Override
    public void updateQuestion(String text) {
        StartVoteFragment startVoteFragment = (StartVoteFragment) getSupportFragmentManager().findFragmentByTag("StartVoteFragment");
        if (startVoteFragment != null) {
            startVoteFragment.updateQuestion(text);
        }
    }

    @Override
    public void updateHashtags(ArrayList<String> hashtags) {
        StartVoteFragment startVoteFragment = (StartVoteFragment) getSupportFragmentManager().findFragmentByTag("StartVoteFragment");
        if (startVoteFragment != null) {
            startVoteFragment.updateHashtags(hashtags);
        }
    }

    /**
     * The label text and its index are passed on together and unchanged.
     */
    @Override
    public void updateDuration(String text, int index) {
        StartVoteFragment startVoteFragment = (StartVoteFragment) getSupportFragmentManager().findFragmentByTag("StartVoteFragment");
        if (startVoteFragment != null) {
            startVoteFragment.updateDuration(text, index);
        }
    }

    @Override
    public void updateImages(ArrayList<ImageModel> imageModels) {
        StartVoteFragment startVoteFragment = (StartVoteFragment) getSupportFragmentManager().findFragmentByTag("StartVoteFragment");
        if (startVoteFragment != null) {
            startVoteFragment.updateImages(imageModels);
        }
    }

    @Override
    public void updateSelectedFriends(ArrayList<String> selectedFriends) {
        StartVoteFragment startVoteFragment = (StartVoteFragment) getSupportFragmentManager().findFragmentByTag("StartVoteFragment");
        if (startVoteFragment != null) {
            startVoteFragment.updateSelectedFriends(selectedFriends);
        }
    }

    /**
     * Stores the client's last known fix rather than the passed location, logs it, and starts a
     * reverse-geocode task when a Geocoder backend is present. Any exception, such as a null last
     * fix failing at getLatitude, is caught and printed, so this callback never throws.
     */
    @Override
    public void onLocationChanged(Location location) {
        try {
            SharedVariables.currentLocation = mLocationClient.getLastLocation();
            Log.v("TAG", "Current Location: " + SharedVariables.currentLocation.getLatitude() + " " + SharedVariables.currentLocation.getLongitude());
            /*
            * Reverse geocoding is long-running and synchronous.
            * Run it on a background thread.
            * Pass the current location to the background task.
            * When the task finishes,
            * onPostExecute() logs the address.
            */
            // Geocoder is only available since Gingerbread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Geocoder.isPresent()) {

                (new GetAddressTask(this)).execute(SharedVariables.currentLocation);

            }
        } catch (Exception ex) {

            ex.printStackTrace();

        }
    }

    /**
     * Runs getFromLocation off the UI thread. The found Address is written to
     * SharedVariables.currentAddress from the background thread, and only the formatted string
     * reaches onPostExecute.
     */
    private class GetAddressTask extends AsyncTask<Location, Void, String> {

        /**
         * The outer activity, used to build the Geocoder.
         */
        Context mContext;

        public GetAddressTask(Context context) {

            super();

            mContext = context;

        }

        /**
         * Get a geocoder instance, get the latitude and longitude
         * look up the address, and return it
         *
         * @params params One or more Location objects
         * @return A string containing the address of the current
         * location, "No address found" if no address can be found,
         * or an error message
         */
        @Override
        protected String doInBackground(Location... params) {

            // Results are requested in the device's default locale.
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

            // Get the current location from the input parameter list
            Location loc = params[0];

            // Create a list to contain the result address
            List<Address> addresses = null;

            try {
                // maxResults of 1 caps the list at one address; the list may still be null or
                // empty.
                addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);

            } catch (IOException e1) {

                // Each failure path returns a message in place of an address, which onPostExecute
                // only logs; currentAddress keeps its previous value.
                Log.e("LocationSampleActivity", "IO Exception in getFromLocation()");
                e1.printStackTrace();
                return ("IO Exception trying to get address");
            } catch (IllegalArgumentException e2) {
                // Error message to post in the log
                String errorString = "Illegal arguments " +
                        Double.toString(loc.getLatitude()) +
                        " , " +
                        Double.toString(loc.getLongitude()) +
                        " passed to address service";

                Log.e("LocationSampleActivity", errorString);

                e2.printStackTrace();

                return errorString;

            } catch (Exception ex) {

                ex.printStackTrace();

                return "Unknown Error";
            }

            // If the reverse geocode returned an address
            if (addresses != null && addresses.size() > 0) {

                // Get the first address
                SharedVariables.currentAddress = addresses.get(0);

                // Format the first line of address and return it
                return String.format("%s, %s, %s",

                        // If there's a street address, add it
                        SharedVariables.currentAddress.getMaxAddressLineIndex() >= 0 ?
                                SharedVariables.currentAddress.getAddressLine(0) : "",

                        // Locality is usually a city
                        SharedVariables.currentAddress.getLocality(),

                        // The country of the address
                        SharedVariables.currentAddress.getCountryName());

            } else {

                // Reached when the geocoder returns null or an empty list; currentAddress is left
                // unchanged.
                return "No address found";

            }

        }

        /**
         * A method that's called once doInBackground() completes. Logs
         * the address.
         *
         * @param address The address to be logged.
         */
        @Override
        protected void onPostExecute(String address) {
            // Log the result
            Log.v("TAG", "Address: " + address);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logged: no resolution is started, so currentLocation keeps whatever it held before.
        Log.v("TAG", "Connection Failed");
    }

    /**
     * Requests periodic updates first, then seeds currentLocation at once from the last known fix,
     * so it is set before the first update arrives.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (mLocationClient != null) {
            mLocationClient.requestLocationUpdates(mLocationRequest, this);
        }

        Log.v("TAG", "Connected");
        if (mLocationClient != null) {
            SharedVariables.currentLocation = mLocationClient.getLastLocation();
            try {
                // getLastLocation may return null; the dereference then throws, and the catch logs
                // a failure message while currentLocation stays null.
                Log.v("TAG", "Current Location: " + SharedVariables.currentLocation.getLatitude() + " " + SharedVariables.currentLocation.getLongitude());
            } catch (NullPointerException ne) {

                Log.v("TAG", "Failed to connect location service");

            }
        }
    }

    @Override
    public void onDisconnected() {
        Log.v("TAG", "Disconnected.");
    }


    /**
     * Forwards a follow or unfollow change for juser to the voter list, the notification menu and
     * a profile screen, whichever are found by tag; each receives the same JSONObject instance.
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
     * The same vote change, with totalVotes passed unchanged, is applied to every attached list and
     * to the single-question view.
     */
    @Override
    public void updateVoteStatus(int feedId, int votedIndex, int totalVotes) {
        PublicFragment publicFragment = (PublicFragment) getSupportFragmentManager().findFragmentByTag("PublicFragment");
        if (publicFragment != null) {
            publicFragment.updateVoteStatus(feedId, votedIndex, totalVotes);
        }

        FriendsFragment followingFragment = (FriendsFragment) getSupportFragmentManager().findFragmentByTag("FriendsFragment");
        if (followingFragment != null) {
            followingFragment.updateVoteStatus(feedId, votedIndex, totalVotes);
        }

        MyQuestionsFragment postsFragment = (MyQuestionsFragment) getSupportFragmentManager().findFragmentByTag("MyQuestionsFragment");
        if (postsFragment != null) {
            postsFragment.updateVoteStatus(feedId, votedIndex, totalVotes);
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

    /**
     * Only request code 4001 with RESULT_OK is handled: its DEFAULT_QUESTION extra goes through
     * updateQuestion to the composer. Any other result is handled by the superclass alone.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4001
                && resultCode == RESULT_OK) {
            String newQuestion = data.getStringExtra("DEFAULT_QUESTION");
            updateQuestion(newQuestion);
        }
    }
}
