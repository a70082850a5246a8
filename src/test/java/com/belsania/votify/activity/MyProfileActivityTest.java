/*
 * Tests my-profile screens. setUp registers Bob and signs Ann in. open() taps the side menu's
 * account entry and builds MyProfileActivity from the intent started for a result. Tests use the
 * header row at list position 0 to switch between the posted, voted, following and follower lists.
 * editor() opens EditProfileFragment, and save() presses the action-bar Done button. Results of
 * the finished profile activity are passed back to MainActivity by hand, to check reloading of the
 * feed and the menu avatar.
 */
package com.belsania.votify.activity;

import static com.belsania.votify.StandIns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.location.Address;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.belsania.votify.R;
import com.belsania.votify.utils.SharedVariables;

import backend.StubServer;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * My profile, its lists, and the profile editor, opened from the side menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {

    @After
    public void tearDown() throws Exception {
        quiet();
    }
    StubServer server;
    /**
     * API keys, used to post as Bob or as Ann through the stub server.
     */
    String bob, ann;
    int annId, bobId;
    MainActivity main;
    /**
     * The intent that started the profile screen, kept so that receiveResult can match it.
     */
    Intent opened;
    ActivityController<MyProfileActivity> controller;
    MyProfileActivity profile;

    @Before
    public void setUp() throws Exception {
        server = fresh();
        bob = post("user/signin/facebook", "", "facebook_id=bob&fullname=Bob&gender=1").getString("api_key");
        // Bob is the only user at this point, so the first value is his.
        bobId = server.users.values().iterator().next().id;
        ann = signedIn(RuntimeEnvironment.getApplication(), "ann", "Ann");
        annId = SharedVariables.currentUser.userId;
    }

    /**
     * Must run after each test has put its data on the server, because the profile loads its lists
     * when it is built.
     */
    private void open() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.findViewById(R.id.account).performClick();
        opened = shadowOf(main).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(MyProfileActivity.class, opened).setup();
        profile = controller.get();
        settle();
    }

    private ListView list() {
        return (ListView) profile.findViewById(R.id.main_frame).findViewById(R.id.listView);
    }

    /**
     * Builds a fresh header row through getView(0) rather than using the one on screen, clicks its
     * edit button, and returns the EditProfileFragment's view found by tag.
     */
    private View editor() throws Exception {
        list().getAdapter().getView(0, null, list()).findViewById(R.id.buttonEditProfile).performClick();
        settle();
        return profile.getSupportFragmentManager().findFragmentByTag("EditProfileFragment").getView();
    }

    /**
     * Done sits in the action bar's custom view. The avatar test also presses it while picking.
     */
    private void save() throws Exception {
        profile.getSupportActionBar().getCustomView().findViewById(R.id.buttonDone).performClick();
        settle();
    }

    @Test
    public void theProfileShowsCountsAndPagedListsAndOpensAQuestion() throws Exception {
        for (int i = 1; i <= 12; i++) postQuestion(ann, "Mine " + i, 1, "");
        int bobs = postQuestion(bob, "Bob's", 1, "");
        post("feed/" + bobs + "/vote", ann, "image_index=1");
        post("user/" + bobId + "/follow", ann, "");
        open();
        // Eleven entries are the header plus the first ten of Ann's twelve questions. After the
        // next page loads there are 13, the header plus all twelve.
        waitFor(() -> list().getAdapter().getCount() == 11);
        View header = list().getAdapter().getView(0, null, list());
        assertEquals("Questions (12)", text(header, R.id.textPosteds));
        assertEquals("Voted On (1)", text(header, R.id.textVoteds));
        assertEquals("Following (1)", text(header, R.id.textFollowings));
        assertEquals("Follower (0)", text(header, R.id.textFollowers));
        com.belsania.votify.fragment.MyProfileFragment fragment = (com.belsania.votify.fragment.MyProfileFragment)
                profile.getSupportFragmentManager().findFragmentByTag("MyProfileFragment");
        // With first visible 5 and 6 visible out of 11 total, the window reaches the last entry,
        // which is expected to load the next page.
        fragment.onScroll(list(), 5, 6, 11);
        waitFor(() -> list().getAdapter().getCount() == 13);

        // The header built earlier is still used for clicks after the list changes.
        header.findViewById(R.id.layoutVoted).performClick();
        waitFor(() -> list().getAdapter().getCount() == 2);
        assertEquals("Bob's", text(row(list(), 1), R.id.textQuestion));
        header.findViewById(R.id.layoutFollowing).performClick();
        waitFor(() -> list().getAdapter().getCount() == 2);
        assertEquals("@Bob", text(row(list(), 1), R.id.fullname));

        header.findViewById(R.id.layoutPosted).performClick();
        settle();
        row(list(), 1).findViewById(R.id.textQuestion).performClick();
        waitFor(() -> profile.getSupportFragmentManager().findFragmentByTag("SingleQuestionFragment") != null);
    }

    @Test
    public void deletingAQuestionUpdatesTheProfileAndTheFeedOnReturn() throws Exception {
        int first = postQuestion(ann, "Keep", 1, "");
        int second = postQuestion(ann, "Delete me", 1, "");
        open();
        waitFor(() -> list().getAdapter().getCount() == 3);
        row(list(), 1).findViewById(R.id.buttonDelete).performClick();
        // Confirms the delete dialog. The server marks the feed deleted rather than removing it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.feeds.get(second).deleted);
        waitFor(() -> list().getAdapter().getCount() == 2);

        profile.onBackPressed();
        assertTrue(profile.isFinishing());
        // SHOULD_RELOAD_QUESTION_LIST in the result tells MainActivity to reload its feed, which
        // then shows only "Keep".
        assertTrue(shadowOf(profile).getResultIntent().getBooleanExtra("SHOULD_RELOAD_QUESTION_LIST", false));
        shadowOf(main).receiveResult(opened, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        final View frame = main.findViewById(R.id.main_frame);
        waitFor(() -> rows(frame) == 1);
        assertEquals("Keep", text(row((ListView) frame.findViewById(R.id.listView), 0), R.id.question));
        assertEquals(first, server.feeds.values().stream().filter(f -> !f.deleted).findFirst().get().id);
    }

    @Test
    public void followersAreFollowedBackAndFollowingsUnfollowedFromMyLists() throws Exception {
        // Bob follows Ann, so her follower list holds him.
        post("user/" + annId + "/follow", bob, "");
        open();
        waitFor(() -> list().getAdapter().getCount() >= 1);
        View header = list().getAdapter().getView(0, null, list());
        header.findViewById(R.id.layoutFollower).performClick();
        waitFor(() -> list().getAdapter().getCount() == 2);
        // On the follower list the icon follows Bob back, and the header's count then shows
        // "Following (1)".
        row(list(), 1).findViewById(R.id.icon_follow).performClick();
        waitFor(() -> server.users.get(annId).following.contains(bobId));
        waitFor(() -> text(list().getAdapter().getView(0, null, list()), R.id.textFollowings).equals("Following (1)"));

        list().getAdapter().getView(0, null, list()).findViewById(R.id.layoutFollowing).performClick();
        waitFor(() -> list().getAdapter().getCount() == 2);
        // The same icon on the following list unfollows.
        row(list(), 1).findViewById(R.id.icon_follow).performClick();
        waitFor(() -> !server.users.get(annId).following.contains(bobId));
    }

    @Test
    public void theEditorSavesTheProfileAndRefusesAnEmptyName() throws Exception {
        Address address = new Address(Locale.US);
        address.setLocality("Lisbon");
        address.setCountryName("Portugal");
        open();
        // Where the device's location was last found.
        SharedVariables.currentAddress = address;
        View edit = editor();
        ((EditText) edit.findViewById(R.id.editUsername)).setText("  ");
        save();
        alert("Username cannot be empty.");
        assertEquals("Ann", server.users.get(annId).fullname);

        ((EditText) edit.findViewById(R.id.editUsername)).setText("Ann Lee");
        edit.findViewById(R.id.buttonLocation).performClick();
        edit.findViewById(R.id.textFemale).performClick();
        edit.findViewById(R.id.textYear).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 4 is saved as May: "1990-05-17 00:00:00".
        picker.updateDate(1990, 4, 17);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Turns flash notifications off. Follow notifications stay untouched and are expected to
        // remain true.
        edit.findViewById(R.id.layoutNotifyFlash).performClick();
        save();
        waitFor(() -> server.users.get(annId).fullname.equals("Ann Lee"));
        StubServer.User saved = server.users.get(annId);
        assertEquals("Lisbon, Portugal", saved.location);
        assertEquals(1, saved.gender);
        assertEquals("1990-05-17 00:00:00", saved.birthday);
        assertFalse(saved.notifyFlash);
        assertTrue(saved.notifyFollow);
        waitFor(() -> SharedVariables.currentUser.fullname.equals("Ann Lee"));
    }

    @Test
    public void aNewAvatarIsCroppedRoundUploadedAndShownInTheMenu() throws Exception {
        // A 500x400 JPEG is written to the files directory and listed in DevicePhotos.paths.
        // DevicePhotos is registered under the "media" authority, so the picker grid shows this
        // photo at position 0.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "me.jpg");
        ImageIO.write(new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        DevicePhotos.paths.clear();
        DevicePhotos.paths.add(photo.getPath());
        Robolectric.setupContentProvider(DevicePhotos.class, "media");
        open();
        View edit = editor();
        edit.findViewById(R.id.buttonEditAvatar).performClick();
        settle();
        GridView grid = (GridView) profile.findViewById(R.id.gridView);
        pick(grid, 0);
        save();
        // After picking, Done is pressed twice. The wait then needs the editor visible again
        // before the third press, whose save is expected to upload the avatar.
        save();
        waitFor(() -> profile.getSupportFragmentManager().findFragmentByTag("EditProfileFragment").isVisible());
        save();
        // The upload is stored on the server under "avatar_" plus Ann's id.
        waitFor(() -> server.images.containsKey("avatar_" + annId));
        waitFor(() -> new File(profile.getFilesDir(), "circular_avatar.jpg").exists());
        assertTrue(new File(profile.getFilesDir(), "blurred_avatar.jpg").length() > 0);
        profile.onBackPressed();
        settle();
        // The first back press leaves the editor, and the second finishes the profile with
        // SHOULD_RELOAD_AVATAR set in its result.
        profile.onBackPressed();
        assertTrue(shadowOf(profile).getResultIntent().getBooleanExtra("SHOULD_RELOAD_AVATAR", false));
        shadowOf(main).receiveResult(opened, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        ImageView menuAvatar = (ImageView) main.findViewById(R.id.menu_frame).findViewById(R.id.avatar);
        // After the result is delivered, the menu avatar is expected to be a bitmap 512 pixels
        // wide.
        assertEquals(512, ((BitmapDrawable) menuAvatar.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void socialAccountsAreLinkedAndUnlinkedWithTheAutoPostSwitches() throws Exception {
        System.setProperty("facebook.me", "{\"id\":\"fb-ann\",\"name\":\"Ann\"}");
        System.setProperty("google.person", "{\"id\":\"g-ann\",\"displayName\":\"Ann\"}");
        System.setProperty("twitter.account", "{\"id\":77,\"screen_name\":\"annlee\",\"name\":\"Ann\"}");
        profile = null;
        open();
        View edit = editor();
        edit.findViewById(R.id.buttonFacebookLink).performClick();
        settle();
        edit.findViewById(R.id.buttonFacebookLink).performClick();
        waitFor(() -> text(edit, R.id.textFacebookLink).equals("https://www.facebook.com/fb-ann"));

        // Removing ACCESS_TOKEN makes the Twitter link button expected to open the authorize
        // dialog.
        profile.getSharedPreferences("VOTIFY_PREFERENCES", 0).edit().remove("ACCESS_TOKEN").commit();
        edit.findViewById(R.id.buttonTwitterLink).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.webview) != null);
        WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        shadowOf(web).getWebViewClient().onPageStarted(web, page.getHeaderField("Location"), null);
        waitFor(() -> text(edit, R.id.textTwitterLink).equals("https://twitter.com/annlee"));
        // Toggles auto-post to Twitter, which is checked at the end after reloading from storage.
        edit.findViewById(R.id.layoutPostTwitter).performClick();

        edit.findViewById(R.id.buttonGoogleLink).performClick();
        waitFor(() -> text(edit, R.id.textGoogleLink).equals("https://plus.google.com/g-ann"));
        // A second press on the Google button unlinks the account, and the link text is cleared
        // right away.
        edit.findViewById(R.id.buttonGoogleLink).performClick();
        assertEquals("", text(edit, R.id.textGoogleLink));
        save();
        waitFor(() -> server.users.get(annId).twitterLink.equals("https://twitter.com/annlee"));
        // The unlinked Google account reaches the server as an empty link.
        assertEquals("", server.users.get(annId).googleLink);
        assertEquals("https://www.facebook.com/fb-ann", server.users.get(annId).facebookLink);
        waitFor(() -> SharedVariables.currentUser.autoPostTwitter);
        // Dropping the in-memory user and calling LoadUserData checks that autoPostTwitter was
        // saved to storage, not only held in memory.
        SharedVariables.currentUser = null;
        assertTrue(SharedVariables.LoadUserData(profile) && SharedVariables.currentUser.autoPostTwitter);
    }
}
