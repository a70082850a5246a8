/*
 * Runs three sign-in flows, each ending in an APIWrapper login call with this activity as its
 * delegate. Facebook opens a session and fetches the profile asynchronously. Twitter authorizes
 * and then reads the account on a background task. Google builds and connects a GoogleApiClient
 * and reads the current person in onConnected. The API callbacks share one progress dialog, shown
 * when the call opens and dismissed in each of the done, error and 401 callbacks. Only a response
 * with error_code 0 stores the session and replaces this activity with MainActivity.
 */
package com.belsania.votify.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.belsania.votify.R;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.models.UserModel;
import com.belsania.votify.utils.APIEndpoint;
import com.belsania.votify.utils.APIWrapper;
import com.belsania.votify.utils.SharedVariables;
import com.belsania.votify.utils.TwitterAuth;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.User;

/**
 * Sign-in with Facebook, Twitter or Google. The account is handed to the server, whose api key and
 * user are kept in SharedVariables before the feeds open.
 */
public class LoginActivity extends Activity implements View.OnClickListener, APIWrapperDelegate,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Created once in onCreate and not cancelable, so the user waits until an API callback
     * dismisses it.
     */
    ProgressDialog progressDialog;
    /**
     * Kept as a field because onConnected reads the signed-in person from this same client.
     */
    GoogleApiClient googleApiClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.buttonLoginFacebook).setOnClickListener(this);
        findViewById(R.id.buttonLoginTwitter).setOnClickListener(this);
        findViewById(R.id.buttonLoginGoogle).setOnClickListener(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Signing in...");
        progressDialog.setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonLoginFacebook) {
            // Passing true lets the SDK show its login UI. The callback runs as the session state
            // changes, and only an opened session goes on to request the profile.
            Session.openActiveSession(this, true, new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    if (session.isOpened()) {
                        Request.newMeRequest(session, new Request.GraphUserCallback() {
                            @Override
                            public void onCompleted(GraphUser user, Response response) {
                                // A failed request brings no user, and the sign-in screen stays.
                                if (user == null) {
                                    return;
                                }
                                // Email and gender are read as raw graph properties, so each is
                                // null when the graph user lacks it. The last argument is passed
                                // as null.
                                new APIWrapper(LoginActivity.this, LoginActivity.this).loginWithFacebook(user.getId(),
                                        (String) user.getProperty("email"), user.getName(), (String) user.getProperty("gender"), null);
                            }
                        }).executeAsync();
                    }
                }
            });
        } else if (v.getId() == R.id.buttonLoginTwitter) {
            // After authorization the credentials are checked on a background task, because
            // twitter4j calls block on the network.
            TwitterAuth.authorize(this, new TwitterAuth.Listener() {
                @Override
                public void onAuthorized(Twitter twitter) {
                    new TwitterAccountGet().execute(twitter);
                }
            });
        } else if (v.getId() == R.id.buttonLoginGoogle) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Plus.API, Plus.PlusOptions.builder().build())
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .build();
            // Connecting is asynchronous; sign-in continues in onConnected or stops in
            // onConnectionFailed.
            googleApiClient.connect();
        }
    }

    /**
     * Reads the signed-in Twitter account, whose link carries the screen name that friends are
     * found by.
     */
    private class TwitterAccountGet extends AsyncTask<Twitter, Void, User> {
        @Override
        protected User doInBackground(Twitter... twitter) {
            try {
                // Returns the authorized account; any exception becomes null for onPostExecute.
                return twitter[0].verifyCredentials();
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(User user) {
            if (user == null) {
                Toast.makeText(LoginActivity.this, "Sign-in failed.", Toast.LENGTH_SHORT).show();
                return;
            }
            // The numeric id is sent as a string. The profile link is the site address followed by
            // the screen name.
            new APIWrapper(LoginActivity.this, LoginActivity.this).loginWithTwitter(String.valueOf(user.getId()), user.getName(),
                    "https://twitter.com/" + user.getScreenName(), user.getProfileImageURL(), null);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The connected client is stored in SharedVariables as well as in this field. The email
        // goes as an empty string, since none is read from the person.
        Person person = Plus.PeopleApi.getCurrentPerson(googleApiClient);
        SharedVariables.googleApiClient = googleApiClient;
        new APIWrapper(this, this).loginWithGoogle(person.getId(), "", person.getDisplayName(), person.getGender(),
                person.getImage().getUrl(), null);
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // The result is used for nothing beyond this toast.
        Toast.makeText(this, "Sign-in failed.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onApiOpen(APIEndpoint endPoint) {
        // Shown only once the API call opens, so the Facebook, Twitter and Google steps before it
        // run without a dialog.
        progressDialog.show();
    }

    @Override
    public void onApiError(APIEndpoint endPoint, String error) {
        progressDialog.dismiss();
        Log.v("TAG", error);
        Toast.makeText(this, "Sign-in failed.", Toast.LENGTH_SHORT).show();
    }

    /**
     * The answer holds the api key and the full user; anything else keeps this screen open.
     */
    @Override
    public void onApiDone(APIEndpoint endPoint, String response) {
        progressDialog.dismiss();
        try {
            // A malformed response or a missing field throws and falls through to the failure
            // toast below.
            JSONObject json = new JSONObject(response);
            if (json.getInt("error_code") == 0) {
                // The key and user are set in SharedVariables before SaveUserData is called with
                // this context.
                SharedVariables.APIKEY = json.getString("api_key");
                SharedVariables.currentUser = new UserModel(json.getJSONObject("user"));
                SharedVariables.SaveUserData(this);
                startActivity(new Intent(this, MainActivity.class));
                // Finishing removes the sign-in screen, so Back from MainActivity does not return
                // to it.
                finish();
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Toast.makeText(this, "Sign-in failed.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onApi401Error(APIEndpoint endPoint) {
        // A 401 is reported the same way as any other failed sign-in.
        progressDialog.dismiss();
        Toast.makeText(this, "Sign-in failed.", Toast.LENGTH_SHORT).show();
    }
}
