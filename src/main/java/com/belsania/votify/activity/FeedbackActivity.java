/*
 * Screen where the user types feedback and sends it to the API. Tapping Done hides the keyboard,
 * prepares a non-cancelable progress dialog, sends the text and logs an analytics event. The API
 * callbacks show the dialog when the request opens and dismiss it on error or on reply. A reply
 * with error code 0 shows a thank-you alert whose button closes the screen, and a 401 signs the
 * user out and returns to login.
 */
package com.belsania.votify.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.Session;
import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.utils.APIEndpoint;
import com.belsania.votify.utils.APIWrapper;
import com.belsania.votify.utils.SharedVariables;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONObject;

public class FeedbackActivity extends SherlockActivity implements View.OnClickListener, APIWrapperDelegate {

    EditText editFeedBack;
    /**
     * Made fresh on each Done tap, before the request is sent, so onApiOpen has a dialog to show.
     */
    ProgressDialog progressDialog;
    boolean isLoading;
    Typeface customFont;
    Button doneButton;
    ImageView backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customFont = Typeface.createFromAsset(getAssets(), "HelveticaNeueLight.otf");
        setContentView(R.layout.activity_feedback);

        doneButton = (Button) findViewById(R.id.doneButton);
        doneButton.setOnClickListener(this);

        backButton = (ImageView) findViewById(R.id.backButton);
        backButton.setOnClickListener(this);

        editFeedBack = (EditText) findViewById(R.id.editFeedback);
        editFeedBack.setTypeface(customFont);

        ((TextView) findViewById(R.id.textHeader)).setTypeface(customFont);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backButton) {
            // The keyboard is hidden only when a view has focus, because its window token is
            // needed; then the screen closes without sending anything.
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null) {
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            finish();
        } else if (v.getId() == R.id.doneButton) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null) {
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            APIWrapper api = new APIWrapper(this, SharedVariables.APIKEY, this);
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Processing...");
            // Non-cancelable, so the user cannot tap Done again or leave while the request is
            // running.
            progressDialog.setCancelable(false);
	        // Sends the text exactly as typed; the reply arrives in onApiDone with
	        // API_POST_FEEDBACK.
	        api.sendFeedback(editFeedBack.getText().toString());

            // Google Analytics
            Tracker t = ((SVApplication) getApplication()).getTracker(
                    SVApplication.TrackerName.APP_TRACKER);
            // The analytics event is sent on every tap, whatever the outcome of the request.
            t.send(new HitBuilders.EventBuilder().setCategory("Feedback").setAction("Send").build());
        }
    }

    @Override
    public void onApiOpen(APIEndpoint endPoint) {
        try {
            // Failures while showing the dialog, such as a window that is already gone, are caught
            // and printed.
            progressDialog.show();
            isLoading = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onApiError(APIEndpoint endPoint, String error) {
        try {
            // The dialog is dismissed on error, so the user can edit the text and tap Done again.
            progressDialog.dismiss();
            isLoading = false;
            Log.v("TAG", error);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onApiDone(APIEndpoint endPoint, String response) {
        try {
            // The dialog is dismissed before parsing, so it closes on any reply, including one
            // that fails to parse.
            progressDialog.dismiss();
            isLoading = false;
            Log.v("TAG", response);
            if (endPoint == APIEndpoint.API_POST_FEEDBACK) {
                JSONObject jObj = new JSONObject(response);
                int errorCode = jObj.getInt("error_code");
                // A non-zero error code shows nothing, and the user stays on the screen with the
                // typed text intact; a missing key throws and is caught below.
                if (errorCode == 0) {
                    AlertDialog.Builder successAlert = new AlertDialog.Builder(this);
                    successAlert.setTitle("Feedback");
                    successAlert.setMessage("Thank you for your feedback.");
                    // Confirming the thank-you alert closes the feedback screen.
                    successAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    successAlert.setIcon(android.R.drawable.ic_dialog_alert);
                    AlertDialog alert = successAlert.create();
                    alert.show();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onApi401Error(APIEndpoint endPoint) {
        // An expired or invalid key signs the user out at once, without the confirmation dialog
        // that BaseActivity.logout shows.
        progressDialog.dismiss();
        logout();
    }

    private void logout() {
        // Same steps as BaseActivity.signout: close the Facebook session, clear user data and
        // cached avatars, start login in a cleared task, then send the server logout.
        Session session = Session.getActiveSession();
        if (session != null) {
            if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
            }
        }
        SharedVariables.ClearUserData(this);
        deleteFile("circular_avatar.jpg");
        deleteFile("blurred_avatar.jpg");
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();

        APIWrapper api = new APIWrapper(this, SharedVariables.APIKEY, this);
        api.logout();
    }
}
