/*
 * Lists users returned by the backend for the current user's Facebook friend ids. On creation it
 * checks the active Facebook session. If the session is not open it starts opening it with the
 * status callback taken from FindFriendsActivity. If it is open it fetches the friend list, joins
 * the ids with commas and posts them through syncFacebookFriends, whose reply fills the list shown
 * by UserAdapter. When the fragment detaches it asks the host activity to refresh its menu, since
 * this fragment rewrote the shared header.
 */
package com.belsania.votify.fragment;

import android.app.ProgressDialog;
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
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.activity.BaseActivity;
import com.belsania.votify.activity.FindFriendsActivity;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookFriendsFragment extends SherlockFragment implements APIWrapperDelegate, View.OnClickListener, HeaderMenuDelegate {

    ListView listView;
    UserAdapter adapter;
    ArrayList<UserModel> users;
    ProgressDialog progressDialog;
    /**
     * Taken from FindFriendsActivity so session state changes are reported to the activity rather
     * than to this fragment.
     */
    Session.StatusCallback statusCallback;
    ProgressBar progressBar;

    public FacebookFriendsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list, container, false);

        Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(
                SVApplication.TrackerName.APP_TRACKER);

        t.setScreenName("FacebookFriendPage");

        t.send(new HitBuilders.AppViewBuilder().build());

        // The host must be a FindFriendsActivity; any other activity makes this cast throw.
        FindFriendsActivity activity = (FindFriendsActivity)getActivity();
        statusCallback = activity.statusCallback;

        updateHeaderMenu();

        listView = (ListView) view.findViewById(R.id.listView);
        users = new ArrayList<>();
        adapter = new UserAdapter(this, users);
        listView.setAdapter(adapter);

        view.setBackgroundColor(Color.WHITE);

        CheckFacebookLogin();

        return view;
    }

    /**
     * Picks one of four routes by session state; only the already-opened route fetches friends
     * here, the others just start opening the session and leave the next step to statusCallback.
     */
    private void CheckFacebookLogin() {

        Session session = Session.getActiveSession();
        // With no active session a new one is made active; a token cached from an earlier login
        // (CREATED_TOKEN_LOADED) is reopened without asking for permissions, otherwise
        // user_friends and email are requested.
        if (session == null) {
            session = new Session(getActivity());
            Session.setActiveSession(session);

            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(getActivity()).setCallback(statusCallback));
            }
            else {
                Session.OpenRequest openRequest = new Session.OpenRequest(getActivity());
                List<String> permission = new ArrayList<>();
                permission.add("user_friends");
                permission.add("email");
                openRequest.setPermissions(permission);
                session.openForRead(openRequest.setCallback(statusCallback));
            }
        }
        else if (!session.isOpened() && !session.isClosed()) {
            // A session that exists but is neither opened nor closed is opened with the same two
            // permissions.
            Session.OpenRequest openRequest = new Session.OpenRequest(getActivity());
            List<String> permission = new ArrayList<>();
            permission.add("user_friends");
            permission.add("email");
            openRequest.setPermissions(permission);
            session.openForRead(openRequest.setCallback(statusCallback));
        }
        else if (session.isOpened()) {
            // Get friend list from facebook
            Request request = Request.newMyFriendsRequest(session,
                    new Request.GraphUserListCallback() {
                        @Override
                        public void onCompleted(List<GraphUser> users, Response response) {
                            // A failed request brings no list, and nothing is synced.
                            if (users == null) {
                                return;
                            }
                            // Ids are built with a leading comma that is trimmed afterwards; e.g.
                            // ids 5 and 9 give ",5,9" and then "5,9".
                            String ids = "";
                            for (int i = 0; i < users.size(); i++) {
                                ids += "," + users.get(i).getId();
                            }
                            // The trim is skipped for an empty friend list, because substring(1)
                            // on an empty string would throw.
                            if (!ids.isEmpty()) {
                                ids = ids.substring(1);
                            }
                            syncFacebookFriends(ids);
                        }
                    });
            request.executeAsync();
        }
        else {
            // A closed session is reopened through openActiveSession with the login UI allowed.
            Session.openActiveSession(getActivity(), true, statusCallback);
        }
    }

    /**
     * A new dialog is made for each sync and must exist before onApiOpen, onApiError or onApiDone
     * run, since they use it without a null check.
     */
    public void syncFacebookFriends(String ids) {
        APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        api.syncFacebookFriends(ids);
    }

    @Override
    public void onApiOpen(APIEndpoint endPoint) {
        progressDialog.show();
    }

    @Override
    public void onApiError(APIEndpoint endPoint, String error) {
        progressDialog.dismiss();
        Log.v("TAG", error);
    }

    @Override
    public void onApiDone(APIEndpoint endPoint, String response) {
        progressDialog.dismiss();
        Log.v("TAG", response);
        try {
            if (endPoint == APIEndpoint.API_SYNC_FACEBOOK) {
                JSONObject jResponse = new JSONObject(response);
                int errorCode = jResponse.getInt("error_code");
                if (errorCode == 0) {
                    JSONArray partialUsers = jResponse.getJSONArray("users");
                    for (int i = 0; i < partialUsers.length(); i++) {
                        // Rows are appended without clearing, so each successful sync adds its
                        // users after those already shown.
                        users.add(new UserModel(partialUsers.getJSONObject(i), true));
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onApi401Error(APIEndpoint endPoint) {
        // logout is reached only after a sync has created the dialog; the host must be a
        // BaseActivity.
        if (progressDialog != null) {
            progressDialog.dismiss();
            ((BaseActivity) getActivity()).logout();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host activity must implement NotifyUpdateMenuDelegate so it can restore its own
        // header once this fragment is gone.
        NotifyUpdateMenuDelegate delegate = (NotifyUpdateMenuDelegate)getActivity();
        delegate.notifyUpdateMenu();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.leftButton) {
            // Pops this fragment's named back stack entry together with every entry above it.
            getActivity().getSupportFragmentManager().popBackStack("FacebookFriendsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void updateHeaderMenu() {
        // update common header layout (logo, title, buttons, alerts)
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        // Hides the logo and shows a text title in its place.
        actionBar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.GONE);
        actionBar.getCustomView().findViewById(R.id.textHeader).setVisibility(View.VISIBLE);

        ((TextView)actionBar.getCustomView().findViewById(R.id.textHeader)).setText("Facebook Friends");
        actionBar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.GONE);
        actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
        actionBar.getCustomView().findViewById(R.id.leftButton).setOnClickListener(this);

        actionBar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.VISIBLE);
        actionBar.getCustomView().findViewById(R.id.buttonDone).setVisibility(View.GONE);
    }
}
