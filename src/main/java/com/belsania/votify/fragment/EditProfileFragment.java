/*
 * Lets the signed-in user edit their profile and link or unlink Facebook, Twitter and Google+
 * accounts. The form is filled from the global SharedVariables.currentUser, while every edit goes
 * into a working copy held in `user`. Saving compares the two: server-side fields and a new avatar
 * are sent through APIWrapper, whose callbacks dismiss a progress dialog and, on success, replace
 * the global user, persist it and write the avatar bitmaps to private files; a change to the
 * auto-post flags alone is saved locally with no request. Each network has its own linking flow (a
 * Facebook session, Twitter OAuth in a WebView dialog driven by AsyncTasks, Google+ sign-in
 * through GoogleApiClient), and each ends in an update...Connection method that writes the link
 * into the working copy. The hosting activity is cast to MyProfileActivity, BaseActivity,
 * UpdateAvatarDelegate and NotifyUpdateMenuDelegate, so it must be all of these.
 */
package com.belsania.votify.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.belsania.votify.activity.MyProfileActivity;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.delegate.HeaderMenuDelegate;
import com.belsania.votify.delegate.NotifyUpdateMenuDelegate;
import com.belsania.votify.delegate.UpdateAvatarDelegate;
import com.belsania.votify.models.UserModel;
import com.belsania.votify.utils.APIEndpoint;
import com.belsania.votify.utils.APIWrapper;
import com.belsania.votify.utils.Blur;
import com.belsania.votify.utils.SharedVariables;
import com.belsania.votify.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * The fragment is its own click listener, API delegate, header-menu delegate and Google client
 * callback, so `this` is passed wherever one of those roles is needed.
 */
public class EditProfileFragment extends SherlockFragment implements View.OnClickListener, APIWrapperDelegate, HeaderMenuDelegate, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    ImageView circularAvatar, blurredAvatar;

    EditText editLocation, editFullname;
    TextView textFemale, textMale;
    TextView textMonth, textDay, textYear;

    ImageView buttonEditAvatar, buttonLocation;

    TextView textFacebookLink, textTwitterLink, textGoogleLink;
    ImageView buttonFacebookLink, buttonTwitterLink, buttonGoogleLink;
    ImageView buttonPostFacebook, buttonPostTwitter;
    LinearLayout layoutPostFacebook, layoutPostTwitter;
    TextView textPostFacebook, textPostTwitter;

    LinearLayout layoutNotifyFollow, layoutNotifyExpire, layoutNotifyFlash;
    ImageView buttonNotifyFollow, buttonNotifyExpire, buttonNotifyFlash;

    ImageView buttonSaveProfile;

    /**
     * The new photo is sent to the server, and the circular and blurred variants are written to
     * private files only after the save succeeds. All three are set together in updateAvatar and
     * stay null until it is called.
     */
    Bitmap newPhoto;
    Bitmap circularPhoto;
    Bitmap blurredPhoto;

    /**
     * Working copy that every edit changes; the global SharedVariables.currentUser is left as it
     * was until a save succeeds, and checkChanges compares the two field by field.
     */
    UserModel user;

    DisplayImageOptions options;
    DisplayImageOptions circularOptions;
    private ImageLoadingListener animateFirstListenerBlur;

    /**
     * Set in onCreateView to false, then turned true by checkChanges or updateAvatar. Nothing here
     * turns them back to false, so once set they stay set for the life of this view.
     */
    boolean isAvatarChanged;
    boolean isProfileChanged;
    boolean isAutoPostChanged;

    Typeface customFont;

    /**
     * Taken from the hosting MyProfileActivity, so Facebook session state changes opened from here
     * are reported to the activity's callback rather than to this fragment.
     */
    Session.StatusCallback statusCallback;

    Twitter twitter;
    /**
     * Twitter OAuth state shared between the AsyncTasks: TokenGet fills requestToken and
     * oauth_url, the WebView client fills oauth_verifier, and AccessTokenGet reads both to obtain
     * accessToken. They must therefore run in that order.
     */
    RequestToken requestToken;
    String oauth_url, profile_url;
    String oauth_verifier;
    Dialog auth_dialog;
    WebView web;
    AccessToken accessToken;

    /**
     * Either reused from SharedVariables or built here; onConnected publishes it back to
     * SharedVariables after a successful connection.
     */
    public GoogleApiClient googleApiClient;

    /**
     * Replaced both by updateProfile and by AccessTokenGet, so each callback dismisses whichever
     * dialog was created most recently.
     */
    ProgressDialog progressDialog;

    /**
     * Request code for the Google sign-in resolution; onActivityResult acts only on results that
     * carry this code.
     */
    private static final int RC_SIGN_IN = 0;

    /**
     * Google sign-in states: DEFAULT means a failed connection only records its resolution,
     * SIGN_IN means a failure is resolved at once, and IN_PROGRESS means a resolution screen is
     * already showing, so further failures are ignored.
     */
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_SIGN_IN = 1;
    private static final int STATE_IN_PROGRESS = 2;

    public int signInProgress;

    /**
     * Resolution taken from the most recent failed connection; resolveSignInError launches it.
     */
    public PendingIntent signInIntent;

    public EditProfileFragment() {
        requestToken = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        // Records a screen view on the app tracker every time the view is created, including when
        // it is recreated.
        Tracker t = ((SVApplication) this.getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
        t.setScreenName("EditProfilePage");
        t.send(new HitBuilders.AppViewBuilder().build());

        // Everything that follows runs inside one try. An exception, such as a failed cast of the
        // activity or an error reading a cached file, is printed, and the view is returned with
        // whatever setup had finished up to that point.
        try {
            updateHeaderMenu();

            // The cast requires MyProfileActivity as the host, because the Facebook status
            // callback comes from it.
            MyProfileActivity activity = (MyProfileActivity) getActivity();
            statusCallback = activity.statusCallback;

            customFont = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueLight.otf");

            ((TextView) view.findViewById(R.id.labelLocation)).setTypeface(customFont);
            ((TextView) view.findViewById(R.id.labelUsername)).setTypeface(customFont);
            ((TextView) view.findViewById(R.id.labelGender)).setTypeface(customFont);
            ((TextView) view.findViewById(R.id.labelDateOfBirth)).setTypeface(customFont);
            ((TextView) view.findViewById(R.id.labelFacebook)).setTypeface(customFont);
            ((TextView) view.findViewById(R.id.labelTwitter)).setTypeface(customFont);
            ((TextView) view.findViewById(R.id.labelGoogle)).setTypeface(customFont);
            ((TextView) view.findViewById(R.id.labelNotifyMe)).setTypeface(customFont);

            ((TextView) view.findViewById(R.id.textPostFacebook)).setTypeface(customFont);
            ((TextView) view.findViewById(R.id.textPostTwitter)).setTypeface(customFont);

            ((TextView) view.findViewById(R.id.textNotifyFollow)).setTypeface(customFont);
            ((TextView) view.findViewById(R.id.textNotifyExpire)).setTypeface(customFont);
            ((TextView) view.findViewById(R.id.textNotifyFlash)).setTypeface(customFont);

            circularAvatar = (ImageView) view.findViewById(R.id.avatar);
            blurredAvatar = (ImageView) view.findViewById(R.id.blurredAvatar);
            buttonEditAvatar = (ImageView) view.findViewById(R.id.buttonEditAvatar);
            buttonEditAvatar.setOnClickListener(this);

            editLocation = (EditText) view.findViewById(R.id.editLocation);
            editLocation.setTypeface(customFont);
            buttonLocation = (ImageView) view.findViewById(R.id.buttonLocation);
            buttonLocation.setOnClickListener(this);

            editFullname = (EditText) view.findViewById(R.id.editUsername);
            editFullname.setTypeface(customFont);

            textFemale = (TextView) view.findViewById(R.id.textFemale);
            textFemale.setTypeface(customFont);
            textFemale.setOnClickListener(this);
            textMale = (TextView) view.findViewById(R.id.textMale);
            textMale.setTypeface(customFont);
            textMale.setOnClickListener(this);

            textDay = (TextView) view.findViewById(R.id.textDay);
            textDay.setOnClickListener(this);
            textMonth = (TextView) view.findViewById(R.id.textMonth);
            textMonth.setOnClickListener(this);
            textYear = (TextView) view.findViewById(R.id.textYear);
            textYear.setOnClickListener(this);

            textDay.setTypeface(customFont);
            textMonth.setTypeface(customFont);
            textYear.setTypeface(customFont);

            textFacebookLink = (TextView) view.findViewById(R.id.textFacebookLink);
            textTwitterLink = (TextView) view.findViewById(R.id.textTwitterLink);
            textGoogleLink = (TextView) view.findViewById(R.id.textGoogleLink);

            textFacebookLink.setTypeface(customFont);
            textTwitterLink.setTypeface(customFont);
            textGoogleLink.setTypeface(customFont);

            buttonFacebookLink = (ImageView) view.findViewById(R.id.buttonFacebookLink);
            buttonFacebookLink.setOnClickListener(this);
            buttonTwitterLink = (ImageView) view.findViewById(R.id.buttonTwitterLink);
            buttonTwitterLink.setOnClickListener(this);
            buttonGoogleLink = (ImageView) view.findViewById(R.id.buttonGoogleLink);
            buttonGoogleLink.setOnClickListener(this);

            buttonPostFacebook = (ImageView) view.findViewById(R.id.buttonPostFacebook);
            buttonPostTwitter = (ImageView) view.findViewById(R.id.buttonPostTwitter);

            layoutPostFacebook = (LinearLayout) view.findViewById(R.id.layoutPostFacebook);
            layoutPostFacebook.setOnClickListener(this);
            layoutPostTwitter = (LinearLayout) view.findViewById(R.id.layoutPostTwitter);
            layoutPostTwitter.setOnClickListener(this);

            textPostFacebook = (TextView) view.findViewById(R.id.textPostFacebook);
            textPostTwitter = (TextView) view.findViewById(R.id.textPostTwitter);

            layoutNotifyFollow = (LinearLayout) view.findViewById(R.id.layoutNotifyFollow);
            layoutNotifyFollow.setOnClickListener(this);
            layoutNotifyExpire = (LinearLayout) view.findViewById(R.id.layoutNotifyExpire);
            layoutNotifyExpire.setOnClickListener(this);
            layoutNotifyFlash = (LinearLayout) view.findViewById(R.id.layoutNotifyFlash);
            layoutNotifyFlash.setOnClickListener(this);

            buttonNotifyFollow = (ImageView) view.findViewById(R.id.buttonNotifyFollow);
            buttonNotifyExpire = (ImageView) view.findViewById(R.id.buttonNotifyExpire);
            buttonNotifyFlash = (ImageView) view.findViewById(R.id.buttonNotifyFlash);

            buttonSaveProfile = (ImageView) view.findViewById(R.id.buttonSaveProfile);
            buttonSaveProfile.setOnClickListener(this);

            // Options for the blurred background. The listener attached to that load swaps the
            // loaded image for a blurred version.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_stub)
                    .showImageForEmptyUri(R.drawable.ic_empty)
                    .showImageOnFail(R.drawable.ic_error)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();

            // Same caching and placeholders as the plain options, but with a rounded displayer
            // whose large radius makes the avatar round.
            circularOptions = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(500))
                    .showImageOnLoading(R.drawable.ic_stub)
                    .showImageForEmptyUri(R.drawable.ic_empty)
                    .showImageOnFail(R.drawable.ic_error)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();

            animateFirstListenerBlur = new AnimateFirstDisplayListener(getActivity());

            // A copy, so edits made here can be compared against the untouched global user and
            // thrown away if the fragment is left without saving.
            user = SharedVariables.currentUser.copy();

            // onApiDone writes both avatar files together, so the circular file being present is
            // taken to mean the blurred one is there as well.
            File file = getActivity().getFileStreamPath("circular_avatar.jpg");

            if (file.exists()) {
                FileInputStream fIn1 = getActivity().openFileInput("circular_avatar.jpg");
                BitmapFactory.Options options = new BitmapFactory.Options();
                // ARGB_8888 keeps an alpha channel, which the rounded avatar needs for its
                // transparent corners.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap circularBitmap = BitmapFactory.decodeStream(fIn1, null, options);
                fIn1.close();
                circularAvatar.setImageBitmap(circularBitmap);

                FileInputStream fIn2 = getActivity().openFileInput("blurred_avatar.jpg");
                Bitmap blurredBitmap = BitmapFactory.decodeStream(fIn2, null, options);
                fIn2.close();
                blurredAvatar.setImageBitmap(blurredBitmap);
            } else {
                // With no cached files, both views load the same server avatar at size 200; one is
                // shown blurred and the other rounded.
                ImageLoader.getInstance().displayImage(Utils.getAvatarURL(SharedVariables.currentUser.avatar, 200), blurredAvatar, options, animateFirstListenerBlur);
                ImageLoader.getInstance().displayImage(Utils.getAvatarURL(SharedVariables.currentUser.avatar, 200), circularAvatar, circularOptions, new SimpleImageLoadingListener());
            }

            if (user.location != null) {
                editLocation.setText(SharedVariables.currentUser.location);
            }
            // The form shows the saved global values. Location and name are read back from the
            // edit fields only at save time, in checkChanges and updateProfile.
            editFullname.setText(SharedVariables.currentUser.fullname);

            // gender: 1 = female, 2 = male
            if (SharedVariables.currentUser.gender == 1) {
                // Highlights the selected gender with the accent background and white text and
                // resets the other option. A gender that is neither 1 nor 2 leaves both options
                // unselected.
                textFemale.setBackgroundColor(0xff75b2e4);
                textFemale.setTextColor(Color.WHITE);
                textMale.setBackgroundColor(Color.WHITE);
                textMale.setTextColor(Color.BLACK);
            } else if (SharedVariables.currentUser.gender == 2) {
                textMale.setBackgroundColor(0xff75b2e4);
                textMale.setTextColor(Color.WHITE);
                textFemale.setBackgroundColor(Color.WHITE);
                textFemale.setTextColor(Color.BLACK);
            } else {
                textMale.setBackgroundColor(Color.WHITE);
                textFemale.setBackgroundColor(Color.WHITE);
            }

            // Splits the stored timestamp into the three fields. For example, "1990-03-07
            // 00:00:00" yields day 7, month 3 (Calendar.MONTH is 2, plus 1) and year 1990. A parse
            // failure is printed and the fields keep their layout text.
            if (SharedVariables.currentUser.birthday != null && !SharedVariables.currentUser.birthday.equals("")) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date date = format.parse(SharedVariables.currentUser.birthday);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);

                    textDay.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
                    textMonth.setText(String.valueOf(cal.get(Calendar.MONTH) + 1));
                    textYear.setText(String.valueOf(cal.get(Calendar.YEAR)));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // account type: 1 = Facebook, 2 = Google, 3 = Twitter
            if (SharedVariables.currentUser.accountType == 1) {
                // The network the account signed in with has its link button hidden and its link
                // shown, so that link cannot be unlinked here. Otherwise an empty link shows the
                // link icon and greys out the auto-post label, and a filled link shows the linked
                // state and the auto-post checkbox.
                buttonFacebookLink.setVisibility(View.GONE);
                textFacebookLink.setText(SharedVariables.currentUser.facebookLink);
                textFacebookLink.setHorizontallyScrolling(true);
            } else if (SharedVariables.currentUser.facebookLink.isEmpty()) {
                buttonFacebookLink.setImageResource(R.drawable.social_link);
                textPostFacebook.setTextColor(0xffa5a5a5);
            } else {
                textFacebookLink.setText(SharedVariables.currentUser.facebookLink);
                textFacebookLink.setHorizontallyScrolling(true);
                buttonFacebookLink.setImageResource(R.drawable.social_linked);
                textPostFacebook.setTextColor(Color.BLACK);

                if (!SharedVariables.currentUser.autoPostFacebook) {
                    buttonPostFacebook.setImageResource(R.drawable.checkbox_normal);
                } else {
                    buttonPostFacebook.setImageResource(R.drawable.checkbox_checked);
                }
            }

            if (SharedVariables.currentUser.accountType == 3) {
                buttonTwitterLink.setVisibility(View.GONE);
                textTwitterLink.setText(SharedVariables.currentUser.twitterLink);
                textTwitterLink.setHorizontallyScrolling(true);
            } else if (SharedVariables.currentUser.twitterLink.isEmpty()) {
                buttonTwitterLink.setImageResource(R.drawable.social_link);
                textPostTwitter.setTextColor(0xffa5a5a5);
            } else {
                textTwitterLink.setText(SharedVariables.currentUser.twitterLink);
                textTwitterLink.setHorizontallyScrolling(true);
                buttonTwitterLink.setImageResource(R.drawable.social_linked);
                textPostTwitter.setTextColor(Color.BLACK);

                if (!SharedVariables.currentUser.autoPostTwitter) {
                    buttonPostTwitter.setImageResource(R.drawable.checkbox_normal);
                } else {
                    buttonPostTwitter.setImageResource(R.drawable.checkbox_checked);
                }
            }

            if (SharedVariables.currentUser.accountType == 2) {
                // Google has no auto-post option, so only the link text and icon change here.
                buttonGoogleLink.setVisibility(View.GONE);
                textGoogleLink.setText(SharedVariables.currentUser.googleLink);
                textGoogleLink.setHorizontallyScrolling(true);
            } else if (SharedVariables.currentUser.googleLink.isEmpty()) {
                buttonGoogleLink.setImageResource(R.drawable.social_link);
            } else {
                textGoogleLink.setText(SharedVariables.currentUser.googleLink);
                textGoogleLink.setHorizontallyScrolling(true);
                buttonGoogleLink.setImageResource(R.drawable.social_linked);
            }

            // Each notification checkbox reflects its saved flag; onClick later toggles the
            // working-copy flag and this icon together.
            if (SharedVariables.currentUser.notifyFollow == false) {
                buttonNotifyFollow.setImageResource(R.drawable.checkbox_normal);
            } else {
                buttonNotifyFollow.setImageResource(R.drawable.checkbox_checked);
            }

            if (SharedVariables.currentUser.notifyExpire == false) {
                buttonNotifyExpire.setImageResource(R.drawable.checkbox_normal);
            } else {
                buttonNotifyExpire.setImageResource(R.drawable.checkbox_checked);
            }

            if (SharedVariables.currentUser.notifyFlash == false) {
                buttonNotifyFlash.setImageResource(R.drawable.checkbox_normal);
            } else {
                buttonNotifyFlash.setImageResource(R.drawable.checkbox_checked);
            }

            // Cleared after the form is filled, so filling the fields is never counted as a
            // change.
            isAvatarChanged = false;
            isProfileChanged = false;
            isAutoPostChanged = false;

            // One Twitter client for each view creation. It is shared by linkTwitter, TokenGet,
            // AccessTokenGet and ScreenNameGet.
            twitter = new TwitterFactory().getInstance();
            twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");

            // Reuses a client that an earlier onConnected published, so an account that is already
            // connected links without a new sign-in.
            if (SharedVariables.googleApiClient != null) {
                googleApiClient = SharedVariables.googleApiClient;
            } else {
                googleApiClient = buildGoogleApiClient();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return view;
    }

    /**
     * Builds a client that reports to this fragment and requests the Plus API with the login
     * scope. It is not connected until linkGoogle calls connect.
     */
    private GoogleApiClient buildGoogleApiClient() {
        return new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API, Plus.PlusOptions.builder().build())
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();
    }

    /**
     * Dispatches on view id. leftButton and buttonDone belong to the action bar view wired up in
     * updateHeaderMenu; every other id is wired in onCreateView.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.leftButton:
                // Pops back to, and including, the back-stack entry named "EditProfileFragment",
                // so this fragment must have been added under that name. Unsaved edits in the
                // working copy are discarded.
                getActivity().getSupportFragmentManager().popBackStack("EditProfileFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            case R.id.buttonDone:
            case R.id.buttonSaveProfile:
                updateProfile();
                break;
            case R.id.buttonEditAvatar: {
                // Adds a gallery fragment over main_frame on the back stack; this fragment stays
                // beneath it and keeps its state.
                GalleryFragment galleryFragment = new GalleryFragment(1, true);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.add(R.id.main_frame, galleryFragment, "GalleryFragment").addToBackStack("GalleryFragment");
                ft.commit();
            }
            break;
            case R.id.buttonLocation:
                // Fills the location from the last known address as "locality, country", for
                // example "Lyon, France". When no address is known, the click does nothing.
                if (SharedVariables.currentAddress != null) {
                    user.location = SharedVariables.currentAddress.getLocality() + ", " + SharedVariables.currentAddress.getCountryName();
                    editLocation.setText(user.location);
                }
                break;
            case R.id.textFemale:
                // Gender changes only the working copy; checkChanges compares it with the global
                // value when the user saves.
                user.gender = 1;

                textFemale.setBackgroundColor(0xff75b2e4);
                textFemale.setTextColor(Color.WHITE);
                textMale.setBackgroundColor(Color.WHITE);
                textMale.setTextColor(Color.BLACK);

                break;
            case R.id.textMale:
                user.gender = 2;

                textMale.setBackgroundColor(0xff75b2e4);
                textMale.setTextColor(Color.WHITE);
                textFemale.setBackgroundColor(Color.WHITE);
                textFemale.setTextColor(Color.BLACK);
                break;
            case R.id.textDay:
            case R.id.textMonth:
            case R.id.textYear:
                // The picker opens on the saved global birthday, or on today when that is empty,
                // rather than on a date picked earlier in this session. A parse error is printed
                // and no picker appears.
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date;
                    if (!SharedVariables.currentUser.birthday.isEmpty()) {
                        date = format.parse(SharedVariables.currentUser.birthday);
                    } else {
                        date = new Date();
                    }

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);

                    int mYear = cal.get(Calendar.YEAR);
                    int mMonth = cal.get(Calendar.MONTH);
                    int mDay = cal.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            textDay.setText(String.valueOf(dayOfMonth));
                            textMonth.setText(String.valueOf(monthOfYear + 1));
                            textYear.setText(String.valueOf(year));

                            // DatePicker months count from zero, hence the +1. For example, year
                            // 1990, monthOfYear 2 and day 7 give "1990-03-07 00:00:00", the same
                            // pattern that onCreateView parses.
                            user.birthday = String.format("%04d-%02d-%02d 00:00:00", year, monthOfYear + 1, dayOfMonth);
                        }
                    }, mYear, mMonth, mDay);
                    dpd.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            case R.id.buttonFacebookLink:
                // An empty link starts the asynchronous link flow. A filled link is cleared at
                // once in the working copy, and the server sees the change only on save.
                if (user.facebookLink.equals("")) {
                    linkFacebook();
                } else {
                    unlinkFacebook();
                }
                break;
            case R.id.layoutPostFacebook:
                // Auto-post can be toggled only while the account is linked; unlinking leaves the
                // flag as it was.
                if (!user.facebookLink.isEmpty()) {
                    if (user.autoPostFacebook) {
                        user.autoPostFacebook = false;
                        buttonPostFacebook.setImageResource(R.drawable.checkbox_normal);
                    } else {
                        user.autoPostFacebook = true;
                        buttonPostFacebook.setImageResource(R.drawable.checkbox_checked);
                    }
                }
                break;
            case R.id.buttonTwitterLink:
                if (user.twitterLink.equals("")) {
                    linkTwitter();
                } else {
                    unlinkTwitter();
                }
                break;
            case R.id.layoutPostTwitter:
                if (!user.twitterLink.isEmpty()) {
                    if (user.autoPostTwitter) {
                        user.autoPostTwitter = false;
                        buttonPostTwitter.setImageResource(R.drawable.checkbox_normal);
                    } else {
                        user.autoPostTwitter = true;
                        buttonPostTwitter.setImageResource(R.drawable.checkbox_checked);
                    }
                }
                break;
            case R.id.buttonGoogleLink:
                if (user.googleLink.equals("")) {
                    linkGoogle();
                } else {
                    unlinkGoogle();
                }
                break;
            // Each notification toggle flips the working-copy flag and its checkbox icon together,
            // so the icon always matches the flag.
            case R.id.layoutNotifyFollow:
                if (user.notifyFollow) {
                    user.notifyFollow = false;
                    buttonNotifyFollow.setImageResource(R.drawable.checkbox_normal);
                } else {
                    user.notifyFollow = true;
                    buttonNotifyFollow.setImageResource(R.drawable.checkbox_checked);
                }
                break;
            case R.id.layoutNotifyExpire:
                if (user.notifyExpire) {
                    user.notifyExpire = false;
                    buttonNotifyExpire.setImageResource(R.drawable.checkbox_normal);
                } else {
                    user.notifyExpire = true;
                    buttonNotifyExpire.setImageResource(R.drawable.checkbox_checked);
                }
                break;
            case R.id.layoutNotifyFlash:
                if (user.notifyFlash) {
                    user.notifyFlash = false;
                    buttonNotifyFlash.setImageResource(R.drawable.checkbox_normal);
                } else {
                    user.notifyFlash = true;
                    buttonNotifyFlash.setImageResource(R.drawable.checkbox_checked);
                }
                break;
        }
    }

    /**
     * Turns flags on and never off. Location and name are compared against the trimmed field text
     * because they are copied into the working copy only in updateProfile. Auto-post changes have
     * their own flag because those settings are not sent to the server.
     */
    private void checkChanges() {
        if (!SharedVariables.currentUser.location.equals(editLocation.getText().toString().trim())) {
            isProfileChanged = true;
        }
        if (!SharedVariables.currentUser.fullname.equals(editFullname.getText().toString().trim())) {
            isProfileChanged = true;
        }
        if (SharedVariables.currentUser.gender != user.gender) {
            isProfileChanged = true;
        }
        if (!SharedVariables.currentUser.birthday.equals(user.birthday)) {
            isProfileChanged = true;
        }
        if (!SharedVariables.currentUser.facebookLink.equals(user.facebookLink)) {
            isProfileChanged = true;
        }
        if (!SharedVariables.currentUser.twitterLink.equals(user.twitterLink)) {
            isProfileChanged = true;
        }
        if (!SharedVariables.currentUser.googleLink.equals(user.googleLink)) {
            isProfileChanged = true;
        }
        if (SharedVariables.currentUser.notifyFollow != user.notifyFollow) {
            isProfileChanged = true;
        }
        if (SharedVariables.currentUser.notifyExpire != user.notifyExpire) {
            isProfileChanged = true;
        }
        if (SharedVariables.currentUser.notifyFlash != user.notifyFlash) {
            isProfileChanged = true;
        }

        if (SharedVariables.currentUser.autoPostFacebook != user.autoPostFacebook) {
            isAutoPostChanged = true;
        }
        if (SharedVariables.currentUser.autoPostTwitter != user.autoPostTwitter) {
            isAutoPostChanged = true;
        }
    }

    /**
     * The only rule is a non-blank full name. Text made only of spaces trims to "" and is rejected
     * with an alert.
     */
    private boolean validateData() {
        if (editFullname.getText().toString().trim().equals("")) {
            AlertDialog.Builder errorAlert = new AlertDialog.Builder(getActivity());
            errorAlert.setTitle("Profile Not Updated");
            errorAlert.setMessage("Username cannot be empty.");
            errorAlert.setPositiveButton(android.R.string.yes, null);
            errorAlert.setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog alert = errorAlert.create();
            alert.show();
            return false;
        }
        return true;
    }

    private void updateProfile() {
        // Changes are recorded before validation runs, so after a rejected save the flags stay set
        // for the next attempt.
        checkChanges();

        if (validateData()) {
            // Server path: an avatar change alone is enough to send the whole profile. newPhoto is
            // still null when only text fields changed.
            if (isProfileChanged || isAvatarChanged) {
                user.location = editLocation.getText().toString().trim();
                user.fullname = editFullname.getText().toString().trim();

                // The dialog is created here but shown only when onApiOpen fires. The auto-post
                // flags are not sent, but they stay in `user` and are saved along with it on
                // success.
                APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Updating...");
                progressDialog.setCancelable(false);
                api.updateProfile(user.fullname, user.location, newPhoto, user.gender, user.birthday, user.facebookLink, user.twitterLink, user.googleLink, user.notifyFollow, user.notifyExpire, user.notifyFlash);
            } else if (isAutoPostChanged) {
                // auto-post settings are stored locally only
                SharedVariables.currentUser = user;
                // After this assignment the global user and `user` are one object, so a later edit
                // in this fragment would change the global user as well.
                SharedVariables.SaveUserData(getActivity());

                // When nothing changed, neither branch runs: no request is sent, no dialog appears
                // and the fragment stays open.
                AlertDialog.Builder successAlert = new AlertDialog.Builder(getActivity());
                successAlert.setTitle("Profile Updated");
                successAlert.setMessage("Your profile is updated successfully.");
                successAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().getSupportFragmentManager().popBackStack("EditProfileFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                });
                successAlert.setIcon(android.R.drawable.ic_dialog_alert);
                AlertDialog alert = successAlert.create();
                alert.show();
            }
        }
    }

    @Override
    public void onApiOpen(APIEndpoint endPoint) {
        // Shows the dialog that updateProfile created just before it started the request.
        progressDialog.show();
    }

    @Override
    public void onApiError(APIEndpoint endPoint, String error) {
        // The error is only logged. The working copy and change flags are kept, so tapping save
        // again resends the same data.
        progressDialog.dismiss();
        Log.v("TAG", error);
    }

    @Override
    public void onApiDone(APIEndpoint endPoint, String response) {
        // Dismissed for every endpoint before the response is parsed, so a malformed body still
        // closes the dialog.
        progressDialog.dismiss();
        Log.v("TAG", response);
        try {
            if (endPoint == APIEndpoint.API_UPDATE_PROFILE) {
                JSONObject json = new JSONObject(response);
                int errorCode = json.getInt("error_code");
                // Only error_code 0 counts as success; any other code closes the dialog and leaves
                // the global user unchanged.
                if (errorCode == 0) {
                    SharedVariables.currentUser = user;
                    SharedVariables.SaveUserData(getActivity());

                    // Both bitmaps are compressed as PNG, which ignores the quality value of 100.
                    // BitmapFactory reads the format from the content, so onCreateView decodes
                    // them despite the file names.
                    if (isAvatarChanged) {
                        FileOutputStream fOut1 = getActivity().getApplicationContext().openFileOutput("circular_avatar.jpg", Context.MODE_PRIVATE);
                        circularPhoto.compress(Bitmap.CompressFormat.PNG, 100, fOut1);
                        fOut1.flush();
                        fOut1.close();

                        FileOutputStream fOut2 = getActivity().getApplicationContext().openFileOutput("blurred_avatar.jpg", Context.MODE_PRIVATE);
                        blurredPhoto.compress(Bitmap.CompressFormat.PNG, 100, fOut2);
                        fOut2.flush();
                        fOut2.close();

                        ((UpdateAvatarDelegate) getActivity()).updateAvatarView();
                    }

                    // After success the alert's OK pops this fragment off the back stack, in the
                    // same way as the local-only save path.
                    AlertDialog.Builder successAlert = new AlertDialog.Builder(getActivity());
                    successAlert.setTitle("Profile Updated");
                    successAlert.setMessage("Your profile is updated successfully.");
                    successAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().getSupportFragmentManager().popBackStack("EditProfileFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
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
        // The logout call is inside the null check, so it runs only when a progress dialog has
        // been created in this fragment.
        if (progressDialog != null) {
            progressDialog.dismiss();
            ((BaseActivity) getActivity()).logout();
        }
    }

    /**
     * Shows the new images at once but does not save them: newPhoto is uploaded by the next save,
     * and the two display variants are cached only if that save succeeds.
     */
    public void updateAvatar(Bitmap croppedImage, Bitmap circularImage, Bitmap blurredImage) {
        blurredAvatar.setImageBitmap(blurredImage);
        circularAvatar.setImageBitmap(circularImage);
        newPhoto = croppedImage;
        circularPhoto = circularImage;
        blurredPhoto = blurredImage;

        isAvatarChanged = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        ((NotifyUpdateMenuDelegate) getActivity()).notifyUpdateMenu();
    }

    @Override
    public void updateHeaderMenu() {
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.GONE);
        actionBar.getCustomView().findViewById(R.id.textHeader).setVisibility(View.VISIBLE);
        ((TextView) actionBar.getCustomView().findViewById(R.id.textHeader)).setText("Edit Profile");
        actionBar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.GONE);
        actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
        actionBar.getCustomView().findViewById(R.id.leftButton).setOnClickListener(this);
        actionBar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.GONE);
        actionBar.getCustomView().findViewById(R.id.buttonDone).setVisibility(View.VISIBLE);
        actionBar.getCustomView().findViewById(R.id.buttonDone).setOnClickListener(this);
    }

    public void updateFacebookConnection(String facebookId) {
        // Builds the profile address by appending the id to a fixed prefix, then shows the linked
        // state. Only the working copy changes until the user saves.
        user.facebookLink = "https://www.facebook.com/" + facebookId;
        textFacebookLink.setText(user.facebookLink);
        textFacebookLink.setHorizontallyScrolling(true);
        buttonFacebookLink.setImageResource(R.drawable.social_linked);
        textPostFacebook.setTextColor(Color.BLACK);
    }

    public void updateTwitterConnection(String username) {
        // Same pattern as Facebook, keyed by screen name. It is called from the UI-thread
        // onPostExecute of both Twitter tasks.
        user.twitterLink = "https://twitter.com/" + username;
        textTwitterLink.setText(user.twitterLink);
        textTwitterLink.setHorizontallyScrolling(true);
        buttonTwitterLink.setImageResource(R.drawable.social_linked);
        textPostTwitter.setTextColor(Color.BLACK);
    }

    public void updateGoogleConnection(String googleId) {
        user.googleLink = "https://plus.google.com/" + googleId;
        textGoogleLink.setText(user.googleLink);
        textGoogleLink.setHorizontallyScrolling(true);
        buttonGoogleLink.setImageResource(R.drawable.social_linked);
    }

    private void unlinkFacebook() {
        // Clears the link in the working copy and shows the unlinked state; the auto-post flag is
        // not touched.
        user.facebookLink = "";
        textFacebookLink.setText(user.facebookLink);
        buttonFacebookLink.setImageResource(R.drawable.social_link);
        textPostFacebook.setTextColor(0xffa5a5a5);
    }

    private void unlinkTwitter() {
        user.twitterLink = "";
        textTwitterLink.setText(user.twitterLink);
        buttonTwitterLink.setImageResource(R.drawable.social_link);
        textPostTwitter.setTextColor(0xffa5a5a5);
    }

    private void unlinkGoogle() {
        user.googleLink = "";
        textGoogleLink.setText(user.googleLink);
        buttonGoogleLink.setImageResource(R.drawable.social_link);
    }

    private void linkFacebook() {
        // With no active session, a new one is made current, and a cached token is opened right
        // away. The callback is the activity's, so a session opened here reports to the activity;
        // this method writes the link itself only when the session is already open.
        Session session = Session.getActiveSession();
        if (session == null) {
            session = new Session(getActivity());
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(getActivity()).setCallback(statusCallback));
            }
        }

        // A session that is neither open nor closed is opened for reading with the friends and
        // email permissions. An open session runs an asynchronous "me" request, and a closed one
        // falls through to openActiveSession with login UI allowed.
        if (!session.isOpened() && !session.isClosed()) {
            Session.OpenRequest openRequest = new Session.OpenRequest(getActivity());
            List<String> permission = new ArrayList<String>();
            permission.add("user_friends");
            permission.add("email");
            openRequest.setPermissions(permission);
            session.openForRead(openRequest.setCallback(statusCallback));
        } else if (session.isOpened()) {
            Request request = Request.newMeRequest(session,
                    new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            // A failed request brings no user, and the link is left as it was.
                            if (user == null) {
                                return;
                            }
                            String facebookId = user.getId();

                            updateFacebookConnection(facebookId);
                        }
                    });
            request.executeAsync();
        } else {
            Session.openActiveSession(getActivity(), true, statusCallback);
        }
    }

    private void linkTwitter() {
        try {
            SharedPreferences pref = getActivity().getSharedPreferences("VOTIFY_PREFERENCES", Context.MODE_PRIVATE);
            // A stored token skips the browser step: it is set on the client and only the screen
            // name is fetched. Without one, the full OAuth flow starts with TokenGet.
            if (!pref.contains("ACCESS_TOKEN")) {
                new TokenGet().execute();
            } else {
                String token = pref.getString("ACCESS_TOKEN", "");
                String tokenSecret = pref.getString("ACCESS_TOKEN_SECRET", "");
                accessToken = new AccessToken(token, tokenSecret);
                twitter.setOAuthAccessToken(accessToken);
                new ScreenNameGet().execute();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void linkGoogle() {
        // When not connected, setting SIGN_IN makes a failed connect resolve at once in
        // onConnectionFailed, while a successful one finishes in onConnected. When already
        // connected, the person is read directly.
        if (!googleApiClient.isConnected()) {
            signInProgress = STATE_SIGN_IN;
            googleApiClient.connect();
        } else {
            Person currentUser = Plus.PeopleApi.getCurrentPerson(googleApiClient);
            Log.i("TAG", "Current User: " + currentUser.getDisplayName());
            signInProgress = STATE_DEFAULT;

            updateGoogleConnection(currentUser.getId());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode,
                                 Intent intent) {
        // The result of the resolution screen. RESULT_OK keeps SIGN_IN so a further failure is
        // resolved again; anything else drops to DEFAULT so the next failure only records its
        // resolution. It reconnects unless a connect is already under way.
        if (requestCode == RC_SIGN_IN) {
            if (responseCode == Activity.RESULT_OK) {
                signInProgress = STATE_SIGN_IN;
            } else {
                signInProgress = STATE_DEFAULT;
            }

            if (!googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }
        }
    }

    private void resolveSignInError() {
        // IN_PROGRESS is set before launching, so failures reported while the screen is up do not
        // start a second resolution. If the intent cannot be sent, the code returns to SIGN_IN and
        // reconnects. A missing resolution is only logged.
        if (signInIntent != null) {
            try {
                signInProgress = STATE_IN_PROGRESS;
                getActivity().startIntentSenderForResult(signInIntent.getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.i("TAG", "Sign in intent could not be sent: " + e.getLocalizedMessage());
                signInProgress = STATE_SIGN_IN;
                googleApiClient.connect();
            }
        } else {
            Log.e("TAG", "DIALOG_PLAY_SERVICES_ERROR");
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i("TAG", "onConnectionFailed: ConnectionResult.getErrorCode() = " + result.getErrorCode());

        // Example trace: linkGoogle sets SIGN_IN, connect fails, and the resolution is stored and
        // launched. In DEFAULT it is only stored. In IN_PROGRESS the failure is ignored, and the
        // stored resolution stays as it was.
        if (signInProgress != STATE_IN_PROGRESS) {
            signInIntent = result.getResolution();

            if (signInProgress == STATE_SIGN_IN) {
                resolveSignInError();
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i("TAG", "onConnected");

        // Runs for every connect, whether from linkGoogle, onActivityResult or
        // onConnectionSuspended, so each successful connection rewrites the Google link. The
        // client is published globally so later instances of this fragment reuse it.
        Person currentUser = Plus.PeopleApi.getCurrentPerson(googleApiClient);
        Log.i("TAG", "Current User: " + currentUser.getDisplayName());
        signInProgress = STATE_DEFAULT;
        SharedVariables.googleApiClient = googleApiClient;

        updateGoogleConnection(currentUser.getId());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects immediately; onConnected then runs again when the connection returns.
        googleApiClient.connect();
    }

    /**
     * Fades an image in only the first time its URI is shown, using a static list that outlives
     * fragment instances. The constructor sets setBlur to true and nothing here changes it, so
     * every image loaded through this listener ends up blurred.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        Context context;
        boolean setBlur;

        public AnimateFirstDisplayListener(Context context) {
            this.context = context;
            this.setBlur = true;
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap leaves the view showing the failure placeholder from the display
            // options.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 200);
                    displayedImages.add(imageUri);
                }

                if (setBlur) {
                    // Replaces the displayed image with a blurred copy after the fade has started.
                    Bitmap blurredImage = Blur.fastblur(context, loadedImage, 10);
                    imageView.setImageBitmap(blurredImage);
                }
            }
        }
    }

    /**
     * Fetches a request token and its authorization address off the UI thread, then opens them in
     * a WebView dialog. On a TwitterException it returns the oauth_url field, which stays null if
     * no earlier attempt filled it, and a toast is shown.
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
            return oauth_url;
        }

        @SuppressLint({"SetJavaScriptEnabled"})
        @Override
        protected void onPostExecute(String oauth_url) {
            if (oauth_url != null) {
                auth_dialog = new Dialog(getActivity());
                auth_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                auth_dialog.setContentView(R.layout.auth_dialog);
                web = (WebView) auth_dialog.findViewById(R.id.webview);
                // JavaScript is enabled because the sign-in page is loaded straight into this
                // WebView.
                web.getSettings().setJavaScriptEnabled(true);
                web.loadUrl(oauth_url);
                // Watches each page start for the callback. The first address that carries
                // oauth_verifier has the verifier extracted before the token exchange starts;
                // authComplete keeps a repeated start from running the exchange twice. An address
                // containing "denied" closes the dialog with a toast.
                web.setWebViewClient(new WebViewClient() {
                    boolean authComplete = false;

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        Log.e("TAG", "URL: " + url);

                        if (url.contains("oauth_verifier") && authComplete == false) {
                            authComplete = true;

                            // Reads the verifier from the query; for a query ending
                            // "oauth_verifier=abc", the value is "abc".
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
     * Exchanges the request token and verifier for an access token. It stores the token and secret
     * under the keys that linkTwitter checks, so later links skip the browser step. The screen
     * name comes from the access token itself.
     */
    private class AccessTokenGet extends AsyncTask<String, String, Boolean> {
        String screenName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Replaces the shared progressDialog field; onPostExecute dismisses it whether or not
            // the exchange worked.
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
                // Needs the requestToken from TokenGet and the verifier from the WebView client;
                // both are set before this task is started.
                accessToken = twitter.getOAuthAccessToken(requestToken, oauth_verifier);

                SharedPreferences pref = getActivity().getSharedPreferences("VOTIFY_PREFERENCES", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                if (pref.contains("ACCESS_TOKEN")) {
                    editor.remove("ACCESS_TOKEN");
                    editor.remove("ACCESS_TOKEN_SECRET");
                }
                editor.putString("ACCESS_TOKEN", accessToken.getToken());
                editor.putString("ACCESS_TOKEN_SECRET", accessToken.getTokenSecret());
                editor.commit();

                screenName = accessToken.getScreenName();
                return true;
            } catch (TwitterException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean response) {
            progressDialog.dismiss();

            // On failure the exception has already been printed and the Twitter link stays as it
            // was.
            if (response) {
                updateTwitterConnection(screenName);
            }
        }
    }

    /**
     * Used when a token was already stored. It asks the authenticated client for the screen name,
     * and a failure leaves the link unchanged without telling the user.
     */
    private class ScreenNameGet extends AsyncTask<String, String, Boolean> {
        String screenName;

        @Override
        protected Boolean doInBackground(String... args) {
            try {
                screenName = twitter.getScreenName();
                return true;
            } catch (TwitterException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean response) {
            if (response) {
                updateTwitterConnection(screenName);
            }
        }
    }
}
