/*
 * Builds the invite screen and routes each tap on it. onCreateView inflates the layout, records a
 * screen view with the app tracker, applies one font asset to six labels and sends clicks on six
 * rows and on the header back button to onClick. onClick either hands off to another app through
 * an intent (email chooser, Google+ share, store listing), stacks the Twitter or SMS invite
 * fragment in main_frame, or finishes the activity. The three intent hand-offs each also send a
 * Friends event to the tracker. The API delegate callbacks show or dismiss progressDialog and keep
 * isLoading in step; a 401 can also log the user out.
 */
package com.belsania.votify.fragment;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.SVApplication.TrackerName;
import com.belsania.votify.activity.BaseActivity;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.delegate.HeaderMenuDelegate;
import com.belsania.votify.utils.APIEndpoint;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.plus.PlusShare;

public class InviteFriendsFragment extends SherlockFragment implements APIWrapperDelegate, View.OnClickListener, HeaderMenuDelegate {

	ProgressBar progressBar;
	/**
	 * Loaded from assets each time the view is created and shared by all six labels.
	 */
	Typeface customFont;
	
	/**
	 * True from onApiOpen until onApiDone or onApiError.
	 */
	boolean isLoading;
	ProgressDialog progressDialog;
	
	@Override
	public void onClick(View v) {
		// The header back button is wired to this listener in updateHeaderMenu; finishing the
		// activity closes the whole invite flow, not just this fragment.
		if (v.getId() == R.id.leftButton) {
			getActivity().finish();
		}else if (v.getId() == R.id.layoutInviteFriendsEmail) {
            inviteViaEmail();
		}
		else if (v.getId() == R.id.layoutInviteFriendsFacebook) {
            // Facebook invite has no action
		}
		else if (v.getId() == R.id.layoutInviteFriendsTwitter) {
            // add rather than replace keeps this screen's view under the new one, so popping the
            // entry shows it again.
            InviteTwitterFragment twitterFragment = new InviteTwitterFragment () ;
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.main_frame, twitterFragment, "InviteTwitterFragment").addToBackStack("InviteTwitterFragment");
			fragmentTransaction.commit();
		}
		else if (v.getId() == R.id.layoutInviteFriendsGoogle) {
            inviteGoogleFriends();
		}
		else if (v.getId() == R.id.layoutInviteFriendsSMS) {
            InviteSMSFragment inviteFragment = new InviteSMSFragment () ;
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// The back-stack name must stay InviteSMSFragment, because the SMS screen pops by
			// exactly that name, inclusive, to return here.
			fragmentTransaction.add(R.id.main_frame, inviteFragment, "InviteSMSFragment").addToBackStack("InviteSMSFragment");
			fragmentTransaction.commit();
		}
		else if (v.getId() == R.id.layoutRating) {            
            // Opens the store listing for the app's own package id.
            Intent ratingIntent = new Intent (Intent.ACTION_VIEW).setData (Uri.parse("market://details?id=com.belsania.votify"));
            // A device without a store app has nothing to open the listing with.
            try {
                startActivity(ratingIntent);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
            
            // The event is sent even when no store app was found, since the catch above only logs.
            Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(
                    TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
            .setCategory("Friends")
            .setAction("Rate")
            .build());
		}
	}
	
	
	@Override
	 public View onCreateView(LayoutInflater inflater,
	 ViewGroup container, Bundle savedInstanceState) {
	    // attachToRoot is false because the fragment manager adds the returned view to the
	    // container itself.
	    View view = inflater.inflate(R.layout.fragment_invite_friends, container, false);
	    
        Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(
                TrackerName.APP_TRACKER);
        t.setScreenName("InviteFriendPage");
        t.send(new HitBuilders.AppViewBuilder().build());
	    
	    customFont = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueLight.otf");

	    // Reconfigures the activity's shared action bar view for this screen; it runs on every
	    // view creation, so the header is restored after a stacked fragment changed it.
	    updateHeaderMenu();
	    
	    TextView textTitle;
	    
	    textTitle = (TextView) view.findViewById(R.id.textFacebook);
	    textTitle.setTypeface(customFont);

	    textTitle = (TextView) view.findViewById(R.id.textTwitter);
	    textTitle.setTypeface(customFont);

	    textTitle = (TextView) view.findViewById(R.id.textGoogle);
	    textTitle.setTypeface(customFont);

	    textTitle = (TextView) view.findViewById(R.id.textEmail);
	    textTitle.setTypeface(customFont);
	    
	    textTitle = (TextView) view.findViewById(R.id.textSMS);
	    textTitle.setTypeface(customFont);

	    textTitle = (TextView) view.findViewById(R.id.textRating);
	    textTitle.setTypeface(customFont);
	    
	    RelativeLayout btn;
	    
	    // The Facebook row gets a listener, but its branch in onClick does nothing.
	    btn = (RelativeLayout)view.findViewById(R.id.layoutInviteFriendsFacebook);
	    btn.setOnClickListener(this);
	    
	    btn = (RelativeLayout)view.findViewById(R.id.layoutInviteFriendsTwitter);
	    btn.setOnClickListener(this);
	    
	    btn = (RelativeLayout)view.findViewById(R.id.layoutInviteFriendsGoogle);
	    btn.setOnClickListener(this);
	    
	    
	    btn = (RelativeLayout)view.findViewById(R.id.layoutInviteFriendsEmail);
	    btn.setOnClickListener(this);

	    btn = (RelativeLayout)view.findViewById(R.id.layoutInviteFriendsSMS);
	    btn.setOnClickListener(this);

	    btn = (RelativeLayout)view.findViewById(R.id.layoutRating);
	    btn.setOnClickListener(this);
	    
	    return view;
	 }
	
	@Override
	public void onApiOpen(APIEndpoint endPoint) {
		// Shows a dialog this class never creates itself, so progressDialog must be set before an
		// API call reports open.
		progressDialog.show();
		
		isLoading = true;
	}

	@Override
	public void onApiError(APIEndpoint endPoint, String error) {
		progressDialog.dismiss();
		
		isLoading = false;
	    
        Log.v ("TAG", error);
	}

	@Override
	public void onApiDone(APIEndpoint endPoint, String response) {
		progressDialog.dismiss();
		
		isLoading = false;

        Log.v ("TAG", response);
	}

	@Override
	public void onApi401Error(APIEndpoint endPoint) {
		// The null check gates the logout as well, so without a dialog a 401 has no effect here.
		if (progressDialog != null) {
			progressDialog.dismiss();
			
	        ((BaseActivity) getActivity()).logout();
		}
	}

    /**
     * Builds a Google+ share intent with fixed text and a content link, launches it, then records
     * the invite event. The request code 0 result is not handled, since this class does not
     * override onActivityResult.
     */
    private void inviteGoogleFriends() {
        Intent shareIntent = new PlusShare.Builder(getActivity())
        .setType("text/plain")
        .setText("Join me on #Votify - the best free photo based voting app.")
        .setContentUrl(Uri.parse("https://invite-app.example"))
        .getIntent();

        startActivityForResult(shareIntent, 0);
        
        Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(
                TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
        .setCategory("Friends")
        .setAction("Invite Google+")
        .build());
    }
	
	/**
	 * Wraps the send intent in a chooser so the user picks the mail app each time, then records
	 * the invite event whether or not anything is sent.
	 */
	private void inviteViaEmail() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Join me on #Votify");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "Join me on #Votify - the best free photo based voting app: https://invite-app.example");
		getActivity().startActivity(Intent.createChooser(emailIntent, "Invite via Email"));
        
        Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(
                TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
        .setCategory("Friends")
        .setAction("Invite Email")
        .build());

	}
    
    @SuppressWarnings("deprecation")
	@Override
    public void updateHeaderMenu() {
        ActionBar topbar = getSherlockActivity().getSupportActionBar();
        topbar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.GONE);
        topbar.getCustomView().findViewById(R.id.textHeader).setVisibility(View.VISIBLE);
        ((TextView) topbar.getCustomView().findViewById(R.id.textHeader)).setText("Invite Friends");
        topbar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.GONE);
        topbar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
        topbar.getCustomView().findViewById(R.id.leftButton).setOnClickListener(this);
        topbar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.VISIBLE);
        topbar.getCustomView().findViewById(R.id.buttonDone).setVisibility(View.GONE);
    }
}
