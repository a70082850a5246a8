/*
 * Base for the sliding-menu screens: it builds the custom action bar, puts a
 * SideNavigationFragment in the left "behind" frame, and keeps the header's notification badge
 * current. Each onStart, and each broadcast whose "message" extra is "UPDATE", asks the API for
 * the new-notification count, and onApiDone turns that answer into the badge. The broadcast
 * receiver lives only between onResume and onPause, which register and unregister the same
 * instance. Subclasses must call super.onCreate before adding their own content, and the fragment
 * they put in main_frame must implement HeaderMenuDelegate. The class also handles sign-out and
 * relays results of request code 3000 to the list fragments it finds by tag.
 */
package com.belsania.votify.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.belsania.votify.R;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.delegate.HeaderMenuDelegate;
import com.belsania.votify.delegate.NotifyUpdateMenuDelegate;
import com.belsania.votify.fragment.EndingSoonFragment;
import com.belsania.votify.fragment.MostActiveFragment;
import com.belsania.votify.fragment.MyQuestionsFragment;
import com.belsania.votify.fragment.NotificationFragment;
import com.belsania.votify.fragment.PublicFragment;
import com.belsania.votify.fragment.QuestionHashtagFragment;
import com.belsania.votify.fragment.SearchHashtagFragment;
import com.belsania.votify.fragment.SideNavigationFragment;
import com.belsania.votify.fragment.TrendingFragment;
import com.belsania.votify.utils.APIEndpoint;
import com.belsania.votify.utils.APIWrapper;
import com.belsania.votify.utils.SharedVariables;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import net.hockeyapp.android.CrashManager;

import org.json.JSONObject;

public class BaseActivity extends SlidingFragmentActivity implements APIWrapperDelegate, View.OnClickListener, NotifyUpdateMenuDelegate {
    /**
     * String resource id given by the subclass constructor and applied as the title in onCreate.
     */
    private int mTitleRes;
    /**
     * Left-menu fragment: created on a fresh start, or looked up again after recreation, so it
     * always refers to the instance actually in menu_frame.
     */
    protected SideNavigationFragment mFrag;

    public BaseActivity(int titleRes) {
        mTitleRes = titleRes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before the action bar is touched below, so the bar is built with the
        // custom style.
        setTheme(R.style.CustomTheme);
        setTitle(mTitleRes);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_action_bar);

        Typeface customFont = Typeface.createFromAsset(getAssets(), "HelveticaNeueLight.otf");
        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.textHeader)).setTypeface(customFont);
        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.textNotification)).setTypeface(customFont);
        ((Button) getSupportActionBar().getCustomView().findViewById(R.id.buttonDone)).setTypeface(customFont);

        // Both header views route to onClick below, which tells them apart by view id.
        getSupportActionBar().getCustomView().findViewById(R.id.menuButton).setOnClickListener(this);
        getSupportActionBar().getCustomView().findViewById(R.id.layoutAlert).setOnClickListener(this);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#5bc2ce")));

        // set the Behind View
        setBehindContentView(R.layout.menu_frame);
        // The fragment manager restores menu_frame's fragment by itself after recreation, so a new
        // one is added only on a fresh start to avoid stacking a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
            mFrag = new SideNavigationFragment();
            t.replace(R.id.menu_frame, mFrag);
            t.commit();
        } else {
            mFrag = (SideNavigationFragment)this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        }

        // customize the SlidingMenu
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.1f);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item opens or closes the sliding menu; every other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                toggle();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the badge each time the screen becomes visible, including on return from
        // another activity.
        countNewNotifications();
    }

    @Override
    protected void onResume(){
        super.onResume();
        checkForCrashes();
        checkForUpdates();

        // Listens for ACTION_MAIN broadcasts; a new receiver is made on every resume, and onPause
        // unregisters exactly that instance.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
        receiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Clears the status-bar notification posted with id 1 on any matching broadcast,
                // whether or not it asks for a recount.
                notificationManager.cancel(1);
                String message = intent.getStringExtra("message");
                // Only the "UPDATE" message triggers a new count; a missing extra yields null and
                // is ignored.
                if ("UPDATE".equals(message)) {
                    countNewNotifications();
                }
            }
        };
        registerReceiver(receiver, intentFilter);
    }

    private void checkForCrashes() {
        CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
    }

    private void checkForUpdates() {
    }

    private void countNewNotifications() {
        // A new wrapper is made per request with this activity as delegate, so the answer comes
        // back through onApiDone with API_COUNT_NEW_NOTIFICATIONS.
        APIWrapper api = new APIWrapper(this, SharedVariables.APIKEY, this);
        api.countNewNotifications();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    public void onApiOpen(APIEndpoint endPoint) {

    }

    @Override
    public void onApiError(APIEndpoint endPoint, String error) {
        // Errors are only logged, so the badge keeps its last value.
        Log.e("TAG", error);
    }

    @Override
    public void onApiDone(APIEndpoint endPoint, String response) {
        Log.i("TAG", response);
        try {

            // Any parse failure or missing key throws inside the try, and the badge is left
            // unchanged.
            if (endPoint == APIEndpoint.API_COUNT_NEW_NOTIFICATIONS) {
                JSONObject jResponse = new JSONObject(response);
                int errorCode = jResponse.getInt("error_code");
                if (errorCode == 0) {
                    ActionBar actionBar = getSupportActionBar();
                    int numNotifications = jResponse.getInt("total_notifications");
                    // Example: total_notifications 3 shows the badge with text "3" and refreshes
                    // an attached notification list; 0 or less hides the badge.
                    if (numNotifications > 0) {
                        actionBar.getCustomView().findViewById(R.id.textNotification).setVisibility(View.VISIBLE);
                        ((TextView) actionBar.getCustomView().findViewById(R.id.textNotification)).setText(String.valueOf(numNotifications));
                        // The lookup goes by the tag the subclass used when adding the fragment;
                        // if the fragment is absent, only the badge changes.
                        NotificationFragment fragment = (NotificationFragment) getSupportFragmentManager().findFragmentByTag("NotificationFragment");
                        if (fragment != null) {
                            fragment.updateList();
                        }
                    } else {
                        actionBar.getCustomView().findViewById(R.id.textNotification).setVisibility(View.GONE);
                    }
                }
            } else if (endPoint == APIEndpoint.API_UPDATE_NOTIFICATIONS) {
                // Reply to the mark-as-read request sent from onClick: on success the badge is
                // hidden and its text is reset to "0".
                JSONObject jResponse = new JSONObject(response);
                int errorCode = jResponse.getInt("error_code");
                if (errorCode == 0) {
                    ActionBar actionBar = getSupportActionBar();
                    actionBar.getCustomView().findViewById(R.id.textNotification).setVisibility(View.GONE);
                    ((TextView) actionBar.getCustomView().findViewById(R.id.textNotification)).setText("0");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        SlidingMenu sm = getSlidingMenu();
        // The alert button opens the right-hand secondary menu and marks notifications read in the
        // same tap; the reply clears the badge in onApiDone. EndingSoonActivity sets up that
        // secondary menu.
        if (v.getId() == R.id.layoutAlert) {
            sm.showSecondaryMenu();
            APIWrapper api = new APIWrapper(this, SharedVariables.APIKEY, this);
            api.updateNotifications();
        } else if (v.getId() == R.id.menuButton) {
            sm.showMenu();
        }
    }

    @Override
    public void notifyUpdateMenu() {
        // The fragment in main_frame must implement HeaderMenuDelegate, or this cast throws
        // ClassCastException. While the activity is destroyed, the top fragment may already have
        // lost its view and its activity, and then there is no header to redraw.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_frame);
        if (fragment != null && fragment.getView() != null) {
            ((HeaderMenuDelegate) fragment).updateHeaderMenu();
        }
    }

    /**
     * Receiver registered in onResume and unregistered in onPause; it is replaced on every resume.
     */
    BroadcastReceiver receiver;

    @Override
    public void onApi401Error(APIEndpoint endPoint) {
    }


    /**
     * Asks for confirmation with a single OK button, which runs signout; dismissing the dialog any
     * other way leaves the user signed in.
     */
    public void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.invalid_api_title);
        builder.setMessage(R.string.invalid_api_message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                signout();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void signout() {
        // Closes a live Facebook session and clears its token, so the next login does not reuse
        // it.
        Session session = Session.getActiveSession();
        if (session != null) {
            if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
            }
        }
        // Local state is wiped before navigating: stored user data and the two cached avatar
        // images.
        SharedVariables.ClearUserData(this);
        deleteFile("circular_avatar.jpg");
        deleteFile("blurred_avatar.jpg");
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every existing activity, so Back cannot return
        // to signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();

        // The server logout request goes out after the local state is cleared and the login screen
        // is started, so the local sign-out does not depend on its result.
        APIWrapper api = new APIWrapper(this, SharedVariables.APIKEY, this);
        api.logout();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3000 is the only one handled; both extras default to false when absent.
        if (requestCode == 3000) {
            boolean shouldReloadAvatar = data.getBooleanExtra("SHOULD_RELOAD_AVATAR", false);
            // Refreshes the avatar in the left menu only if that fragment exists.
            if (mFrag != null && shouldReloadAvatar) {
                mFrag.updateAvatarView();
            }
            boolean shouldReloadQuestionList = data.getBooleanExtra("SHOULD_RELOAD_QUESTION_LIST", false);
            // Each list fragment is found by its tag and reloaded only if it is currently
            // attached; a tag that differs from the one used when adding the fragment silently
            // skips that list.
            if (shouldReloadQuestionList) {
                // Find the Public Fragment and reload something.
                PublicFragment publicFragment = (PublicFragment) getSupportFragmentManager().findFragmentByTag("PublicFragment");
                if (publicFragment != null) {
                    publicFragment.reloadQuestionList();
                }
                // Find the My Question Fragment and reload something
                MyQuestionsFragment myQuestionsFragment = (MyQuestionsFragment) getSupportFragmentManager().findFragmentByTag("MyQuestionsFragment");
                if (myQuestionsFragment != null) {
                    myQuestionsFragment.reloadQuestionList();
                }
                // Find the Question Fragment and reload something
                QuestionHashtagFragment questionHashtagFragment = (QuestionHashtagFragment) getSupportFragmentManager().findFragmentByTag("QuestionHashtagFragment");
                if (questionHashtagFragment != null) {
                    questionHashtagFragment.reloadQuestionList();
                }

                // Find the Trending Fragment and reload something
                TrendingFragment trendingFragment = (TrendingFragment) getSupportFragmentManager().findFragmentByTag("TrendingFragment");
                if (trendingFragment != null) {
                    trendingFragment.reloadQuestionList();
                }

                // Find the Most Active Fragment and reload something
                MostActiveFragment mostActiveFragment = (MostActiveFragment) getSupportFragmentManager().findFragmentByTag("MostActiveFragment");
                if (mostActiveFragment != null) {
                    mostActiveFragment.reloadQuestionList();
                }

                // Find the Ending Soon Fragment and reload something
                EndingSoonFragment endingSoonFragment = (EndingSoonFragment) getSupportFragmentManager().findFragmentByTag("EndingSoonFragment");
                if (endingSoonFragment != null) {
                    endingSoonFragment.reloadQuestionList();
                }

                // Find the Search Hashtag Fragment and reload something
                SearchHashtagFragment searchHashtagFragment = (SearchHashtagFragment) getSupportFragmentManager().findFragmentByTag("SearchHashtagFragment");
                if (searchHashtagFragment != null) {
                    searchHashtagFragment.reloadQuestionList();
                }
            }
        }
    }

}
