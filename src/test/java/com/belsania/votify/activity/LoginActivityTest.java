/*
 * Tests sign-in and sign-out. With no stored user, MainActivity starts LoginActivity and finishes
 * itself. Facebook, Twitter and Google sign-in are driven from there, reading profiles from JSON
 * in System properties, and the tests check the user on the stub server and in SharedVariables.
 * Other tests start with a stored user to cover the direct path to the feed, side-menu sign-out,
 * and the dialog shown when the server rejects the API key.
 */
package com.belsania.votify.activity;

import static com.belsania.votify.StandIns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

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
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @After
    public void tearDown() throws Exception {
        quiet();
    }
    StubServer server;

    @Before
    public void setUp() throws Exception {
        server = fresh();
        // The Facebook profile that sign-in reads; its id becomes the server user's facebookId.
        System.setProperty("facebook.me", "{\"id\":\"fb100\",\"name\":\"Ann Lee\",\"email\":\"ann@example.com\",\"gender\":\"female\"}");
    }

    /**
     * Builds MainActivity with no user in memory, checks that it started LoginActivity and is
     * finishing, then builds LoginActivity from that same intent.
     */
    private LoginActivity openLoginFromStart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent login = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    }

    @Test
    public void facebookSignInCreatesTheUserAndOpensTheFeed() throws Exception {
        final LoginActivity login = openLoginFromStart();
        login.findViewById(R.id.buttonLoginFacebook).performClick();
        waitFor(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(1, server.users.size());
        StubServer.User user = server.users.values().iterator().next();
        assertEquals("Ann Lee", user.fullname);
        assertEquals("fb100", user.facebookId);
        // The API key in memory must be the one the server gave the new user.
        assertEquals(user.apiKey, SharedVariables.APIKEY);
        assertEquals("Ann Lee", SharedVariables.currentUser.fullname);
    }

    @Test
    public void twitterSignInGoesThroughTheAuthorizePage() throws Exception {
        System.setProperty("twitter.account", "{\"id\":77,\"screen_name\":\"annlee\",\"name\":\"Ann on Twitter\"}");
        final LoginActivity login = openLoginFromStart();
        login.findViewById(R.id.buttonLoginTwitter).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.webview) != null);
        WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        // The user approves on the authorize page, which sends the browser back with a verifier.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        // The stub authorize page redirects to the callback, so the Location header carries the
        // verifier. Redirects are turned off above so the header can be read.
        String callback = page.getHeaderField("Location");
        shadowOf(web).getWebViewClient().onPageStarted(web, callback, null);
        waitFor(() -> login.isFinishing());
        StubServer.User user = server.users.values().iterator().next();
        assertEquals("77", user.twitterId);
        // The link is built from screen_name "annlee", not from the numeric id 77.
        assertEquals("https://twitter.com/annlee", user.twitterLink);
        assertEquals(3, SharedVariables.currentUser.accountType);
    }

    @Test
    public void googleSignInFindsTheExistingUserAgain() throws Exception {
        System.setProperty("google.person", "{\"id\":\"g5\",\"displayName\":\"Ann G\",\"gender\":1,\"image\":\"\"}");
        for (int round = 0; round < 2; round++) {
            // Stored user data is cleared before each round, so both rounds go through
            // LoginActivity. The second sign-in with id g5 must find the user made in the first.
            SharedVariables.ClearUserData(RuntimeEnvironment.getApplication());
            final LoginActivity login = openLoginFromStart();
            login.findViewById(R.id.buttonLoginGoogle).performClick();
            waitFor(() -> login.isFinishing());
        }
        assertEquals(1, server.users.size());
        assertEquals("https://plus.google.com/g5", SharedVariables.currentUser.googleLink);
    }

    @Test
    public void aStoredUserGoesStraightToThePublicFeed() throws Exception {
        String key = signedIn(RuntimeEnvironment.getApplication(), "fb1", "Ann");
        // Only the in-memory user is dropped, and the stored data stays, so MainActivity has to
        // reload it to avoid starting LoginActivity.
        SharedVariables.currentUser = null;
        SharedVariables.APIKEY = "";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(nextStarted(main));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("PublicFragment"));
        assertEquals(key, SharedVariables.APIKEY);
    }

    @Test
    public void signOutFromTheSideMenuClearsTheUser() throws Exception {
        signedIn(RuntimeEnvironment.getApplication(), "fb1", "Ann");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.findViewById(R.id.logout).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // Sign-out is expected to clear the user's API key on the server.
        waitFor(() -> server.users.values().iterator().next().apiKey == null);
        assertNull(SharedVariables.currentUser);
        // Nothing is left in storage, so LoadUserData returns false.
        assertFalse(SharedVariables.LoadUserData(main));
    }

    @Test
    public void aRejectedKeyShowsTheInvalidKeyDialogWhoseOkSignsOut() throws Exception {
        signedIn(RuntimeEnvironment.getApplication(), "fb1", "Ann");
        // A key the server does not know, which makes MainActivity's first request get rejected.
        SharedVariables.APIKEY = "expired";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = alert(main.getString(R.string.invalid_api_message));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertNull(SharedVariables.currentUser);
    }
}
