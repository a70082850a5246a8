/*
 * Loads the user's visible Google+ contacts and asks the app's API which of them are users, then
 * lists the matches. The fragment reuses a Google client shared in SharedVariables, or builds and
 * connects one. On failure, it tracks sign-in progress so that at most one resolution intent runs
 * at a time. Once connected, loadVisible calls back into onResult, which sends the contact ids to
 * syncGoogleFriends. APIWrapper replies through onApiOpen, onApiDone or onApiError, and matched
 * users are added to the adapter's list.
 */
package com.belsania.votify.fragment;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.activity.BaseActivity;
import com.belsania.votify.adapters.UserAdapter;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.delegate.HeaderMenuDelegate;
import com.belsania.votify.delegate.NotifyUpdateMenuDelegate;
import com.belsania.votify.models.UserModel;
import com.belsania.votify.utils.APIEndpoint;
import com.belsania.votify.utils.APIWrapper;
import com.belsania.votify.utils.SharedVariables;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleFriendsFragment extends SherlockFragment
implements APIWrapperDelegate, View.OnClickListener, HeaderMenuDelegate, ResultCallback<People.LoadPeopleResult>,
	GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	
	 /* Request code used to invoke sign in user interactions. */
	private static final int RC_SIGN_IN = 0;
	
	/**
	 * Sign-in states: idle, a resolution should be started on the next failure, or a resolution
	 * activity is already running.
	 */
	private static final int STATE_DEFAULT = 0;
	private static final int STATE_SIGN_IN = 1;
	private static final int STATE_IN_PROGRESS = 2;
	/**
	 * Holds one of the STATE_ values and decides what onConnectionFailed does.
	 */
	public int signInProgress;
	/**
	 * Resolution intent from the latest connection failure, used by resolveSignInError.
	 */
	public PendingIntent signInIntent;
	public GoogleApiClient googleApiClient;
	
	UserAdapter adapter;
	ListView listView;
	ProgressDialog progressDialog;
	ProgressBar progressBar;
	ArrayList<UserModel> users;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list, container, false);
		Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
        t.setScreenName("GoogleFriendPage");
        t.send(new HitBuilders.AppViewBuilder().build());
        
        this.updateHeaderMenu();
        listView = (ListView) rootView.findViewById(R.id.listView);
        users = new ArrayList<UserModel>();
        adapter = new UserAdapter(this, users);
        listView.setAdapter(adapter);
        
        // A client that connected before is kept in SharedVariables by onConnected and reused
        // here.
        if(SharedVariables.googleApiClient != null)
        {
        	googleApiClient = SharedVariables.googleApiClient;
        }
        else
        {
        	googleApiClient = buildGoogleApiClient();
        }
        // With a live connection the people load starts at once; otherwise onConnected starts it.
        if(googleApiClient.isConnected())
        {
        	Plus.PeopleApi.loadVisible(googleApiClient, null).setResultCallback(this);
        }
        else
        {
        	// Marks that a connection failure should open the sign-in resolution.
        	signInProgress = STATE_SIGN_IN;
        	googleApiClient.connect();
        }
		rootView.setBackgroundColor(Color.WHITE);
		return rootView;
	}
	
	/**
	 * Registers this fragment for connection callbacks and requests the Plus API with the login
	 * scope.
	 */
	private GoogleApiClient buildGoogleApiClient() {
		return new GoogleApiClient.Builder(this.getActivity())
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this).addApi(Plus.API, Plus.PlusOptions.builder().build())
        .addScope(Plus.SCOPE_PLUS_LOGIN).build();
	}

	/**
	 * Relies on syncGoogleFriends having created progressDialog before the call.
	 */
	@Override
	public void onApiOpen(APIEndpoint endPoint) {
		progressDialog.show();
	}

	@Override
	public void onApiError(APIEndpoint endPoint, String response) {
		progressDialog.dismiss();
		Log.v("TAG", response);
	}

	/**
	 * Only the Google sync reply is handled; with error_code 0 each returned user is appended and
	 * the list is redrawn.
	 */
	@Override
	public void onApiDone(APIEndpoint endPoint, String response) {
		progressDialog.dismiss();
		Log.v("TAG", response);
		try {
			if(endPoint == APIEndpoint.API_SYNC_GOOGLE) {
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if(errorCode == 0) {
					JSONArray partialUsers = jResponse.getJSONArray("users");
					for(int i = 0; i < partialUsers.length(); i++) {
						users.add(new UserModel(partialUsers.getJSONObject(i), true));
					}
					adapter.notifyDataSetChanged();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Only when a request was made, so the dialog exists, it is dismissed and the activity logs
	 * the user out.
	 */
	@Override
	public void onApi401Error(APIEndpoint endPoint) {
		if(progressDialog != null) {
			progressDialog.dismiss();
			((BaseActivity)getActivity()).logout();
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		((NotifyUpdateMenuDelegate)getActivity()).notifyUpdateMenu();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			getActivity().getSupportFragmentManager().popBackStack("GoogleFriendsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			break;
		}
	}
	
	@Override
	public void updateHeaderMenu() {
		ActionBar ab = getSherlockActivity().getSupportActionBar();
		View view = ab.getCustomView();
		
		view.findViewById(R.id.imageHeader).setVisibility(View.GONE);
		view.findViewById(R.id.textHeader).setVisibility(View.VISIBLE);
		((TextView)(view.findViewById(R.id.textHeader))).setText("Search Users");
		
		view.findViewById(R.id.menuButton).setVisibility(View.GONE);
		view.findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
		view.findViewById(R.id.leftButton).setOnClickListener(this);
		
		view.findViewById(R.id.layoutAlert).setVisibility(View.VISIBLE);
		view.findViewById(R.id.buttonDone).setVisibility(View.GONE);
	}
	
	/**
	 * Joins the contact ids with commas: each id is prefixed, so for ids a and b, ",a,b" becomes
	 * "a,b".
	 */
	@Override
	public void onResult(People.LoadPeopleResult peopleData) {
		try {
			if (peopleData.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS) {
				String ids = "";
				PersonBuffer personBuffer = peopleData.getPersonBuffer();
				int count = personBuffer.getCount();
				for (int i = 0; i < count; i++) {
					ids += "," + personBuffer.get(i).getId();
				}
				// The buffer is closed once the ids are read.
				personBuffer.close();
				if(!ids.isEmpty()) {
					ids = ids.substring(1);
				}
				// Runs even with no contacts, sending an empty string.
				syncGoogleFriends(ids);
			} else {
				Log.e("TAG", "Error requesting visible circles: " + peopleData.getStatus());
			}
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * The dialog is created before the request, because onApiOpen shows it and the other callbacks
	 * dismiss it.
	 */
	public void syncGoogleFriends(String ids) {
		APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
		progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        api.syncGoogleFriends(ids);
	}
	
	/**
	 * After the sign-in activity returns, the state is set from its result and the client
	 * reconnects unless it is already connecting.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		if (requestCode == RC_SIGN_IN) {
			if (resultCode == Activity.RESULT_OK) {
				signInProgress = STATE_SIGN_IN;
			} else {
				signInProgress = STATE_DEFAULT;
			}
			if (!googleApiClient.isConnecting()) {
				googleApiClient.connect();
			}
		}
	}
	
	/**
	 * Marks the state in progress so that later failures do not start a second resolution.
	 */
	private void resolveSignInError() {
		if (signInIntent != null) {
			try {
				signInProgress = STATE_IN_PROGRESS;
				this.getActivity().startIntentSenderForResult(signInIntent.getIntentSender(), RC_SIGN_IN,
					 null, 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				Log.i("TAG", "Sign in intent could not be sent: " + e.getLocalizedMessage());
				// If the intent cannot be sent, the state goes back to sign-in and a new connect
				// is tried.
				signInProgress = STATE_SIGN_IN;
				googleApiClient.connect();
			}
		} else {
			// No resolution intent is available for this error.
			Log.e("TAG", "DIALOG_PLAY_SERVICES_ERROR");
		}
	}

	/**
	 * The resolution is not replaced while one is running; it is started only in the sign-in
	 * state.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.i("TAG", "onConnectionFailed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
		if (signInProgress != STATE_IN_PROGRESS) {
		    signInIntent = result.getResolution();
		    if (signInProgress == STATE_SIGN_IN) {
		       resolveSignInError();
		    }
		}
	}

	/**
	 * Shares the connected client for later screens and starts the contacts load.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		Log.i("TAG", "onConnected");
		signInProgress = STATE_DEFAULT;
		SharedVariables.googleApiClient = googleApiClient;
	    Plus.PeopleApi.loadVisible(googleApiClient, null)
	        .setResultCallback(this);
	}

	/**
	 * A suspended connection is reconnected at once.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		googleApiClient.connect();
	}
}
