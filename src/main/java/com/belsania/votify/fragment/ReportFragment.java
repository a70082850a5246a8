/*
 * Shows one comment or one question with its author's avatar, name and date, and lets the user
 * pick a complaint reason and add free text before sending a report to the server. The
 * constructors fix what is shown through mode, and onSaveInstanceState and onCreateView carry mode
 * and both models across recreation. updateHeaderMenu wires the action bar's left and done buttons
 * to onClick. The left button pops the fragment off the back stack. The done button builds the
 * report text and calls the API with this fragment as delegate. The API callbacks show and dismiss
 * the progress dialog made in onClick, and a zero error_code opens a success alert whose button
 * also pops the fragment.
 */
package com.belsania.votify.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.activity.BaseActivity;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.delegate.HeaderMenuDelegate;
import com.belsania.votify.delegate.NotifyUpdateMenuDelegate;
import com.belsania.votify.models.CommentModel;
import com.belsania.votify.models.FeedModel;
import com.belsania.votify.utils.APIEndpoint;
import com.belsania.votify.utils.APIWrapper;
import com.belsania.votify.utils.SharedVariables;
import com.belsania.votify.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONObject;

public class ReportFragment extends SherlockFragment implements View.OnClickListener, APIWrapperDelegate, HeaderMenuDelegate {
    ImageView imageAvatar;
    TextView textFullname, textComment, textCreatedAt;
    TextView labelComplain, textComplain;
    EditText editContent;
    ProgressDialog progressDialog;
    Typeface customFont;
    /**
     * Index into both reasons and shortReasons; it starts at 0, so a report sent without ever
     * opening the reason dialog uses the first reason.
     */
    int reasonIndex = 0;
    AlertDialog.Builder reasonDialogBuilder;
    /**
     * Long labels listed in the reason dialog; shortReasons must keep the same length and order,
     * because one index selects from both.
     */
    final CharSequence[] reasons = {"Is Abusive/Bullying", "Is Racist/Homophobic/Sexist", "Contains Sexual/Offensive Content", "Is Spam", "Others"};
    /**
     * Short labels shown in textComplain after a choice and sent in brackets at the front of the
     * report text.
     */
    final CharSequence[] shortReasons = {"Abusive", "Racist", "Sexual Content", "Spam", "Others"};
    /**
     * Set by the constructors, or from the saved state when the system makes the fragment again.
     * The comment field is filled only in mode 1, and the feed field only in mode 0.
     */
    int mode; // 0: question to report - 1: comment to report
    CommentModel comment;
    FeedModel feed;
    /**
     * Avatar display options, built the same way in both model constructors: rounded corners with
     * radius 500, stub, empty and error drawables, memory and disk caching.
     */
    DisplayImageOptions circularOptions;

    /**
     * Report mode for a comment: only the comment field is set.
     */
    public ReportFragment(CommentModel comment) {
        this.comment = comment;
        this.mode = 1;
        circularOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(500))
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    /**
     * Report mode for a question: only the feed field is set.
     */
    public ReportFragment(FeedModel feed) {
        this.feed = feed;
        this.mode = 0;
        circularOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(500))
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    /**
     * No-argument form for system recreation; it leaves mode 0 with a null feed, so the instance
     * is usable only once onCreateView restores mode and the model from the saved state.
     */
    public ReportFragment() {
        this((FeedModel) null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the keys onCreateView reads back; one of the two models is always null
        // here, and both model types must be Serializable for putSerializable.
        outState.putInt("mode", mode);
        outState.putSerializable("comment", comment);
        outState.putSerializable("feed", feed);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment that the system makes again gets its settings back from the saved state.
        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt("mode");
            comment = (CommentModel) savedInstanceState.getSerializable("comment");
            feed = (FeedModel) savedInstanceState.getSerializable("feed");
        }
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_report_comment, container, false);

        // Sends one screen-view hit named ReportPage each time the view is created.
        Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
        t.setScreenName("ReportPage");
        t.send(new HitBuilders.AppViewBuilder().build());

        // update header menu
        updateHeaderMenu();

        // The font is loaded from assets on every view creation and applied to every text view and
        // to the edit field.
        customFont = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueLight.otf");

        imageAvatar = (ImageView) view.findViewById(R.id.avatar);
        textFullname = (TextView) view.findViewById(R.id.fullname);
        textComment = (TextView) view.findViewById(R.id.comment);
        textCreatedAt = (TextView) view.findViewById(R.id.created_at);

        textFullname.setTypeface(customFont);
        textComment.setTypeface(customFont);
        textCreatedAt.setTypeface(customFont);

        // mode picks the source model; the question's text goes into the same comment view. Any
        // other mode value leaves the layout's default texts.
        if (mode == 1) {
            textFullname.setText("@" + comment.fullname);
            textComment.setText(comment.content);
            textCreatedAt.setText(comment.createdAt);
            ImageLoader.getInstance().displayImage(Utils.getAvatarURL(comment.avatar, 64), imageAvatar, circularOptions, new SimpleImageLoadingListener());
        } else if (mode == 0) {
            textFullname.setText("@" + feed.fullname);
            textComment.setText(feed.question);
            textCreatedAt.setText(feed.createdAt);
            ImageLoader.getInstance().displayImage(Utils.getAvatarURL(feed.avatar, 64), imageAvatar, circularOptions, new SimpleImageLoadingListener());
        }

        labelComplain = (TextView) view.findViewById(R.id.labelComplain);
        textComplain = (TextView) view.findViewById(R.id.textComplain);

        labelComplain.setTypeface(customFont);
        textComplain.setTypeface(customFont);

        LinearLayout layoutReason = (LinearLayout) view.findViewById(R.id.layoutReason);
        // Tapping the reason row reaches onClick, which opens the reason dialog.
        layoutReason.setOnClickListener(this);

        editContent = (EditText) view.findViewById(R.id.editContent);
        editContent.setTypeface(customFont);

        // Built once per view and reused; onClick calls create() for a new dialog on every tap.
        reasonDialogBuilder = new AlertDialog.Builder(getActivity());
        reasonDialogBuilder.setTitle("Select privacy");
        // -1 leaves no item checked; onClick marks the current reasonIndex after showing the
        // dialog.
        reasonDialogBuilder.setSingleChoiceItems(reasons, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Stores the chosen index, shows its short label, then closes the dialog, so one
                // tap both selects and confirms.
                reasonIndex = item;
                textComplain.setText(shortReasons[reasonIndex]);
                dialog.cancel();
            }
        });

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.leftButton) {
            // Pops back-stack entries down to and including the one named ReportFragment.
            getActivity().getSupportFragmentManager().popBackStack("ReportFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (v.getId() == R.id.buttonDone) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus is null when no view has focus, so the keyboard is hidden only when
            // something holds focus.
            if (getActivity().getCurrentFocus() != null) {
                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            // Example: reasonIndex 3 and the text "bad" give "[Spam]bad"; an empty text field
            // gives "[Spam]".
            String reason = "[" + shortReasons[reasonIndex] + "]" + editContent.getText().toString();

            // A new wrapper per tap reports back to this fragment; the progress dialog is made
            // before the report call so onApiOpen has a dialog to show.
            APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Processing...");
            progressDialog.setCancelable(false);
            // mode 1 sends the comment's id; every other mode sends the question's feed id.
            if (mode == 1)
                api.reportComment(comment.commentId, reason);
            else
                api.reportQuestion(feed.feedId, reason);
        } else if (v.getId() == R.id.layoutReason) {
            AlertDialog alert_dialog = reasonDialogBuilder.create();
            alert_dialog.show();
            // Marks the current choice only after show(), when the dialog's list view is in place.
            alert_dialog.getListView().setItemChecked(reasonIndex, true);
        }
    }

    @Override
    public void onApiOpen(APIEndpoint endPoint) {
        // Shows the dialog built in onClick.
        progressDialog.show();
    }

    @Override
    public void onApiError(APIEndpoint endPoint, String error) {
        // On failure the dialog closes and the error is logged; the fragment stays open, so the
        // user can tap done again.
        progressDialog.dismiss();
        Log.v("TAG", error);
    }

    @Override
    public void onApiDone(APIEndpoint endPoint, String response) {
        // The reply is read by endpoint. A nonzero error_code shows nothing, and any parsing
        // exception is caught and printed.
        progressDialog.dismiss();
        Log.v("TAG", response);

        try {
            if (endPoint == APIEndpoint.API_REPORT_COMMENT) {
                JSONObject jResponse = new JSONObject(response);
                int errorCode = jResponse.getInt("error_code");
                if (errorCode == 0) {
                    // Success alert for a comment report; confirming it pops the fragment the same
                    // way as the left button.
                    AlertDialog.Builder successAlert = new AlertDialog.Builder(getActivity());
                    successAlert.setTitle("Report Comment");
                    successAlert.setMessage("This comment is reported to the system successfully.");
                    successAlert.setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().getSupportFragmentManager().popBackStack("ReportFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                }
                            });
                    successAlert.setIcon(android.R.drawable.ic_dialog_alert);
                    AlertDialog alert = successAlert.create();
                    alert.show();
                }
            } else if (endPoint == APIEndpoint.API_REPORT_QUESTION) {
                JSONObject jResponse = new JSONObject(response);
                int errorCode = jResponse.getInt("error_code");
                if (errorCode == 0) {
                    // Same flow as the comment branch, with question wording.
                    AlertDialog.Builder successAlert = new AlertDialog.Builder(getActivity());
                    successAlert.setTitle("Report Question");
                    successAlert.setMessage("This question is reported to the system successfully.");
                    successAlert.setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().getSupportFragmentManager().popBackStack("ReportFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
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
        // progressDialog is set only in onClick, so the logout runs only after done has been
        // tapped at least once.
        if (progressDialog != null) {
            progressDialog.dismiss();
            ((BaseActivity) getActivity()).logout();
        }
    }

    @Override
    public void onDetach() {
        // The host activity must implement NotifyUpdateMenuDelegate; it is told to refresh its
        // header when this fragment leaves.
        super.onDetach();
        ((NotifyUpdateMenuDelegate) getActivity()).notifyUpdateMenu();
    }

    @Override
    public void updateHeaderMenu() {
        // Swaps the header image for a text title chosen by mode, hides the menu button and the
        // alert layout, and shows the left and done buttons, both routed to onClick.
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.GONE);
        TextView textHeader = (TextView) actionBar.getCustomView().findViewById(R.id.textHeader);
        textHeader.setVisibility(View.VISIBLE);
        if (mode == 1)
            textHeader.setText("Report Comment");
        else
            textHeader.setText("Report Question");
        actionBar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.GONE);

        View leftButton = actionBar.getCustomView().findViewById(R.id.leftButton);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(this);

        actionBar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.GONE);

        View doneButton = actionBar.getCustomView().findViewById(R.id.buttonDone);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setOnClickListener(this);
    }
}
