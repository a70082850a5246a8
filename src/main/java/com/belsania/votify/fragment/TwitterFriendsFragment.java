/*
 * Shows the signed-in user's Twitter friends in a list, after matching them against the app's
 * backend. On creation it either reuses an access token saved in the "VOTIFY_PREFERENCES"
 * preferences or runs the OAuth flow. In that flow TokenGet fetches a request token and opens the
 * authorization page in a WebView dialog, and the redirect carrying oauth_verifier starts
 * AccessTokenGet, which stores the new token and starts FriendIdsGet. FriendIdsGet joins the
 * friends' screen names into a comma list and hands it to syncTwitterFriends, whose APIWrapper
 * reports back through the onApi callbacks that fill the users list. The steps pass requestToken,
 * oauth_verifier, accessToken and progressDialog through fields, so each one relies on the step
 * before having set them.
 */
package com.belsania.votify.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterFriendsFragment extends SherlockFragment implements APIWrapperDelegate, View.OnClickListener, HeaderMenuDelegate {

    /**
     * Client built in onCreateView; every background task below reads or updates its OAuth state.
     */
    Twitter twitter;
    /**
     * Set by TokenGet and read by AccessTokenGet; it must live between the two because the
     * access-token exchange needs the same request token that produced the authorization URL.
     */
    RequestToken requestToken = null;
    String profile_url;
    String oauth_url;
    /**
     * Filled from the redirect URL in the WebView client before AccessTokenGet is started.
     */
    String oauth_verifier;
    Dialog auth_dialog;
    WebView web;
    ListView listView;
    ProgressBar progressBar;
    UserAdapter adapter;
    /**
     * Backing list for adapter; onApiDone appends to it and then tells the adapter to redraw.
     */
    ArrayList<UserModel> users;
    /**
     * Reassigned by AccessTokenGet, FriendIdsGet and syncTwitterFriends, so each dismiss acts on
     * whichever dialog was created last.
     */
    ProgressDialog progressDialog;

    AccessToken accessToken;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list, container, false);

        SVApplication application = (SVApplication) getActivity().getApplication();
        Tracker t = application.getTracker(SVApplication.TrackerName.APP_TRACKER);
        t.setScreenName("TwitterFriendPage");
        t.send(new HitBuilders.AppViewBuilder().build());

        updateHeaderMenu();

        listView = (ListView) view.findViewById(R.id.listView);
        users = new ArrayList<UserModel>();
        adapter = new UserAdapter(this, users);
        listView.setAdapter(adapter);

        twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");

        try {

            // The presence of ACCESS_TOKEN decides the path: without it the full OAuth flow
            // starts, with it the saved token and secret go straight to the client and friends are
            // fetched at once.
            SharedPreferences pref = getActivity().getSharedPreferences("VOTIFY_PREFERENCES", Context.MODE_PRIVATE);
            if ( !pref.contains("ACCESS_TOKEN")) {
                new TokenGet().execute();
            } else {
                String token = pref.getString("ACCESS_TOKEN", "");
                String tokenSecret = pref.getString("ACCESS_TOKEN_SECRET", "");
                accessToken = new AccessToken(token, tokenSecret);
                twitter.setOAuthAccessToken(accessToken);
                new FriendIdsGet().execute();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        view.setBackgroundColor(Color.WHITE);
        return view;
    }

    /**
     * Gets a request token off the main thread and then shows the authorization page; a
     * TwitterException leaves oauth_url unset, which onPostExecute turns into an error toast.
     */
    private class TokenGet extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... args) {

            try {
                requestToken = twitter.getOAuthRequestToken();
                oauth_url = requestToken.getAuthorizationURL();
            } catch (TwitterException e) {
                e.printStackTrace();
            }
            // Returns the field, so a failed call yields whatever oauth_url already held, null on
            // a first run.
            return oauth_url;
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        protected void onPostExecute(String oauth_url) {
            if (oauth_url != null) {

                auth_dialog = new Dialog(getActivity());
                auth_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                auth_dialog.setContentView(R.layout.auth_dialog);
                web = (WebView) auth_dialog.findViewById(R.id.webview);
                web.getSettings().setJavaScriptEnabled(true);
                web.loadUrl(oauth_url);
                web.setWebViewClient(new WebViewClient() {
                    // Makes sure the verifier is handled once, since onPageStarted can fire for
                    // more than one URL containing oauth_verifier; only the first starts
                    // AccessTokenGet.
                    boolean authComplete = false;

                    @Override
                    public void onPageStarted(WebView view, String url,
                                              Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);

                        Log.e("TAG", "URL: " + url);
                        // The callback is recognised by its query text, not its host; e.g. a URL
                        // ending "?oauth_token=a&oauth_verifier=b" yields the verifier "b".
                        if (url.contains("oauth_verifier") && authComplete == false) {
                            authComplete = true;
                            Uri uri = Uri.parse(url);
                            oauth_verifier = uri.getQueryParameter("oauth_verifier");
                            auth_dialog.dismiss();
                            new AccessTokenGet().execute();
                        } else if (url.contains("denied")) {
                            auth_dialog.dismiss();
                            Toast.makeText(getActivity(), "Sorry !, Permission Denied", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                    }

                });
                auth_dialog.show();
                auth_dialog.setCancelable(true);
            } else {
                Toast.makeText(getActivity(), "Sorry !, Network Error or Invalid Credentials", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Exchanges the request token and verifier for an access token, saves it, and on success moves
     * on to FriendIdsGet, with a blocking spinner meanwhile.
     */
    private class AccessTokenGet extends AsyncTask<String, String, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading ...");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            try {
                accessToken = twitter.getOAuthAccessToken(requestToken, oauth_verifier);
                SharedPreferences pref = getActivity().getSharedPreferences("VOTIFY_PREFERENCES", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // Any old pair is dropped and the new pair written in the same editor, so the next
                // onCreateView finds only the fresh token and secret.
                if (pref.contains("ACCESS_TOKEN")) {
                    editor.remove("ACCESS_TOKEN");
                    editor.remove("ACCESS_TOKEN_SECRET");
                }
                editor.putString("ACCESS_TOKEN", accessToken.getToken());
                editor.putString("ACCESS_TOKEN_SECRET", accessToken.getTokenSecret());
                // commit writes synchronously, which happens here on the background thread rather
                // than the main one.
                editor.commit();
            } catch (TwitterException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean response) {
            progressDialog.dismiss();
            // On failure the dialog closes and nothing further runs, so the list stays empty.
            if (response) {
                new FriendIdsGet().execute();
            }
        }
    }

    /**
     * Fetches the friends list and builds the comma list of screen names in ids, which goes to
     * syncTwitterFriends only on success.
     */
    private class FriendIdsGet extends AsyncTask<String, String, Boolean> {
        String ids;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading ...");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            try {
                // -1 asks for the first cursor page; only that one page is fetched, so friends
                // beyond it are not included.
                long cursor = -1;
                List<User> users = twitter.getFriendsList(twitter.getId(), cursor);

                ids = "";
                for (int i = 0; i < users.size(); i++) {
                    Log.v("TAG", "ID: " + users.get(i).getId());
                    Log.v("TAG", "Screen Name: " + users.get(i).getScreenName());
                    // Each name gets a leading comma; e.g. names "a" and "b" give ",a,b", which
                    // the next check trims to "a,b". An empty friends list leaves ids as "".
                    ids += "," + users.get(i).getScreenName();
                }

                if ( !ids.isEmpty()) ids = ids.substring(1);
            } catch (TwitterException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean response) {
            progressDialog.dismiss();
            if (response) {
                syncTwitterFriends(ids);
            }
        }
    }

    /**
     * Prepares a non-cancelable dialog without showing it; onApiOpen shows it once APIWrapper
     * opens the request, and onApiDone or onApiError dismisses it.
     */
    private void syncTwitterFriends(String ids) {
        APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        api.syncTwitterFriends(ids);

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
            // Only the sync endpoint's response is handled; a non-zero error_code leaves the list
            // unchanged, and malformed JSON only prints a stack trace.
            if (endPoint == APIEndpoint.API_SYNC_TWITTER) {
                JSONObject jResponse = new JSONObject(response);
                int errorCode = jResponse.getInt("error_code");
                if (errorCode == 0) {
                    JSONArray partialUsers = jResponse.getJSONArray("users");
                    for (int i = 0; i < partialUsers.length(); i++) {
                        // Rows are appended, not replaced, so each sync result adds to what the
                        // list already holds.
                        users.add(new UserModel(partialUsers.getJSONObject(i), true));
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onApi401Error(APIEndpoint endPoint) {

        // The logout runs only when some step has already created a dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            BaseActivity activity = (BaseActivity) getActivity();
            activity.logout();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The hosting activity must implement NotifyUpdateMenuDelegate or this cast throws; it is
        // told to restore its header menu as this screen leaves.
        NotifyUpdateMenuDelegate delegate = (NotifyUpdateMenuDelegate) getActivity();
        delegate.notifyUpdateMenu();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.leftButton) {
            // Pops back through the entry named "TwitterFriendsFragment", so the transaction that
            // added this screen must have used that name.
            getActivity().getSupportFragmentManager().popBackStack("TwitterFriendsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void updateHeaderMenu() {
        // Switches the shared action-bar custom view to this screen's look: a text title, a back
        // button wired to onClick, and the menu and done buttons hidden.
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();

        actionBar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.GONE);
        actionBar.getCustomView().findViewById(R.id.textHeader).setVisibility(View.VISIBLE);
        ((TextView) actionBar.getCustomView().findViewById(R.id.textHeader)).setText("Twitter Friends");

        actionBar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.GONE);
        actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
        actionBar.getCustomView().findViewById(R.id.leftButton).setOnClickListener(this);
        actionBar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.VISIBLE);
        actionBar.getCustomView().findViewById(R.id.buttonDone).setVisibility(View.GONE);
    }
}
