/*
 * Covers the find-friends screen opened from the side menu. setUp registers four other users
 * through the social sign-in routes, lets Zoe post a question, signs Ann in, and opens
 * FindFriendsActivity from the intent that MainActivity started. Each test then reaches one of the
 * screen's fragments by its tag: recommendations, name search, or Facebook, Google and Twitter
 * friends. It checks the rows shown and any follow that reaches the stub server. JSON in System
 * properties supplies what each social network returns.
 */
package com.belsania.votify.activity;

import static com.belsania.votify.StandIns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.belsania.votify.R;
import com.belsania.votify.fragment.SearchUserFragment;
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
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finding friends, opened from the side menu.
 */
@RunWith(RobolectricTestRunner.class)
public class FindFriendsActivityTest {

    @After
    public void tearDown() throws Exception {
        quiet();
    }
    StubServer server;
    /**
     * The controller is kept so the search test can restart the activity and read the rebuilt
     * fragment.
     */
    ActivityController<FindFriendsActivity> controller;
    FindFriendsActivity find;
    /**
     * Ann's server id, used to read her following set on the stub server.
     */
    int annId;

    @Before
    public void setUp() throws Exception {
        server = fresh();
        // Zoe's API key is kept only so that a question can be posted as her.
        String zoe = post("user/signin/facebook", "", "facebook_id=fb-zoe&fullname=Zoe&gender=2").getString("api_key");
        post("user/signin/google", "", "google_id=g-max&fullname=Max&gender=1");
        // twitter_id 99 is what the Twitter test's friend list has to match.
        post("user/signin/twitter", "", "twitter_id=99&fullname=Tia&twitter_link=https://twitter.com/tia");
        post("user/signin/facebook", "", "facebook_id=fb-ray&fullname=Ray Lin&gender=1");
        postQuestion(zoe, "Zoe asks", 1, "");
        signedIn(RuntimeEnvironment.getApplication(), "ann", "Ann");
        // Read after signedIn, which leaves Ann as SharedVariables.currentUser.
        annId = SharedVariables.currentUser.userId;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.findViewById(R.id.layoutFindFriends).performClick();
        controller = Robolectric.buildActivity(FindFriendsActivity.class, nextStarted(main)).setup();
        find = controller.get();
        settle();
    }

    /**
     * Finds a fragment by its tag and returns the list inside it. It waits for the fragment to
     * exist and settles before the lookup, because the fragment's view may not be built yet, and
     * getView would then fail.
     */
    private ListView list(String tag) throws Exception {
        waitFor(() -> find.getSupportFragmentManager().findFragmentByTag(tag) != null);
        settle();
        return (ListView) find.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.listView);
    }

    private String name(ListView list, int position) {
        return text(row(list, position), R.id.fullname);
    }

    @Test
    public void recommendedUsersAreListedAndFollowed() throws Exception {
        final ListView list = list("FindFriendsFragment");
        // The test expects five adapter entries, with Zoe at position 1.
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals("@Zoe", name(list, 1));
        row(list, 1).findViewById(R.id.icon_follow).performClick();
        // The following set holds user ids, so the single entry is mapped back through
        // server.users to check that it is Zoe.
        waitFor(() -> server.users.get(annId).following.size() == 1);
        assertEquals("Zoe", server.users.get(server.users.get(annId).following.iterator().next()).fullname);
    }

    @Test
    public void usersAreSearchedByName() throws Exception {
        EditText keyword = (EditText) find.findViewById(R.id.editKeyword);
        keyword.setText("ray lin");
        // Pressing Enter in the keyword field starts the search, and the results appear in
        // SearchUserFragment.
        keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        final ListView list = list("SearchUserFragment");
        // The mixed-case name "Ray Lin" matches the lower-case keyword "ray lin".
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("@Ray Lin", name(list, 0));

        // Made again after a rotation, the results screen keeps what was searched.
        restarted(controller);
        // keyword is a private field of SearchUserFragment, so reflection reads it from the
        // fragment that the restarted controller's activity holds.
        java.lang.reflect.Field searched = SearchUserFragment.class.getDeclaredField("keyword");
        searched.setAccessible(true);
        assertEquals("ray lin", searched.get(controller.get().getSupportFragmentManager().findFragmentByTag("SearchUserFragment")));
    }

    @Test
    public void facebookAndGoogleFriendsWhoUseTheAppAreFound() throws Exception {
        // fb-stranger matches no account on the server, so only Zoe is expected in the Facebook
        // list.
        System.setProperty("facebook.friends", "[{\"id\":\"fb-zoe\",\"name\":\"Zoe\"},{\"id\":\"fb-stranger\",\"name\":\"Sam\"}]");
        System.setProperty("google.visible", "[{\"id\":\"g-max\",\"displayName\":\"Max\"}]");
        find.findViewById(R.id.layoutFindFriendsFacebook).performClick();
        final ListView facebook = list("FacebookFriendsFragment");
        waitFor(() -> facebook.getAdapter().getCount() == 1);
        assertEquals("@Zoe", name(facebook, 0));
        row(facebook, 0).findViewById(R.id.icon_follow).performClick();
        waitFor(() -> server.users.get(annId).following.size() == 1);

        // Back leaves the Facebook list so that the Google entry can be clicked.
        find.onBackPressed();
        settle();
        find.findViewById(R.id.layoutFindFriendsGoogle).performClick();
        final ListView google = list("GoogleFriendsFragment");
        waitFor(() -> google.getAdapter().getCount() == 1);
        assertEquals("@Max", name(google, 0));
    }

    @Test
    public void twitterFriendsWhoUseTheAppAreFound() throws Exception {
        System.setProperty("twitter.account", "{\"id\":77,\"screen_name\":\"annlee\",\"name\":\"Ann\"}");
        // Only id 99 matches a registered user (Tia), so id 5 is expected to be left out.
        System.setProperty("twitter.friends", "[{\"id\":99,\"screen_name\":\"tia\",\"name\":\"Tia\"},{\"id\":5,\"screen_name\":\"nobody\",\"name\":\"No\"}]");
        // Removing ACCESS_TOKEN from VOTIFY_PREFERENCES makes the Twitter click expected to open
        // the authorize dialog with its web view.
        find.getSharedPreferences("VOTIFY_PREFERENCES", 0).edit().remove("ACCESS_TOKEN").commit();
        find.findViewById(R.id.layoutFindFriendsTwitter).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.webview) != null);
        WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        // Redirects are not followed, so the stub page's Location header, the callback address,
        // can be passed to the web view client as if the browser had gone there.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        shadowOf(web).getWebViewClient().onPageStarted(web, page.getHeaderField("Location"), null);
        final ListView twitter = list("TwitterFriendsFragment");
        waitFor(() -> twitter.getAdapter().getCount() == 1);
        assertEquals("@Tia", name(twitter, 0));
    }
}
