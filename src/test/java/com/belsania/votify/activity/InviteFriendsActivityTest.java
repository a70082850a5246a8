/*
 * Tests the invite screen opened from the side menu. setUp signs Ann in and opens
 * InviteFriendsActivity from MainActivity's started intent. Each test then taps one invite
 * channel. SMS reads contacts from DeviceContacts and starts an SMS intent. Twitter goes through
 * the authorize web view and posts a tweet on the stub server. Email, Google sharing and rating
 * each start an intent, and the test reads each one with nextStarted.
 */
package com.belsania.votify.activity;

import static com.belsania.votify.StandIns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.belsania.votify.R;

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

/**
 * The invite screen, opened from the side menu.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendsActivityTest {

    @After
    public void tearDown() throws Exception {
        quiet();
    }

    /**
     * The device's contacts: Zoe and Adam have numbers, Nobody has none.
     */
    public static class DeviceContacts extends DeviceProvider {
        /**
         * Serves two tables, chosen by the URI. A URI containing "phones" gets a one-row phone
         * cursor for the contact id in args[0]. Any other URI gets three contacts, where only
         * Nobody has HAS_PHONE_NUMBER 0.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.toString().contains("phones")) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                // Contact id "1" (Zoe) gets 555-0101, and every other id gets 555-0202.
                phones.addRow(new Object[]{args[0].equals("1") ? "555-0101" : "555-0202"});
                return phones;
            }
            MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            contacts.addRow(new Object[]{1, "Zoe", 1});
            contacts.addRow(new Object[]{2, "Adam", 1});
            contacts.addRow(new Object[]{3, "Nobody", 0});
            return contacts;
        }
    }

    StubServer server;
    InviteFriendsActivity invite;

    @Before
    public void setUp() throws Exception {
        server = fresh();
        signedIn(RuntimeEnvironment.getApplication(), "ann", "Ann");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.findViewById(R.id.layoutInviteFriends).performClick();
        invite = (InviteFriendsActivity) Robolectric.buildActivity(InviteFriendsActivity.class, nextStarted(main)).setup().get();
        settle();
    }

    /**
     * The Done button lives in the action bar's custom view, not in the activity layout.
     */
    private void done() {
        invite.getSupportActionBar().getCustomView().findViewById(R.id.buttonDone).performClick();
    }

    @Test
    public void smsInvitesTheTickedContactsByNumber() throws Exception {
        // Registering under ContactsContract.AUTHORITY routes the screen's contact queries to
        // DeviceContacts. It happens before the SMS click so that the first query already reaches
        // it.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        invite.findViewById(R.id.layoutInviteFriendsSMS).performClick();
        settle();
        final ListView contacts = (ListView) invite.findViewById(R.id.listView);
        // Two entries are expected because Nobody has no number. Adam is shown first even though
        // the provider returns Zoe first.
        waitFor(() -> contacts.getAdapter().getCount() == 2);
        assertEquals("Adam", text(row(contacts, 0), R.id.textFullname));
        // Ticks row 1, which is Zoe, so the SMS goes to contact 1's number, smsto:555-0101.
        contacts.performItemClick(row(contacts, 1), 1, 1);
        done();
        Intent sms = nextStarted(invite);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:555-0101", sms.getData().toString());
        assertTrue(sms.getStringExtra("sms_body").contains("Join me on #Votify"));
    }

    @Test
    public void twitterFriendsAreListedAndOneIsInvited() throws Exception {
        System.setProperty("twitter.account", "{\"id\":77,\"screen_name\":\"annlee\",\"name\":\"Ann\"}");
        System.setProperty("twitter.friends", "[{\"id\":8,\"screen_name\":\"zoe\",\"name\":\"Zoe\"},{\"id\":9,\"screen_name\":\"max\",\"name\":\"Max\"}]");
        // Removing the stored ACCESS_TOKEN makes the Twitter click expected to show the authorize
        // dialog.
        invite.getSharedPreferences("VOTIFY_PREFERENCES", 0).edit().remove("ACCESS_TOKEN").commit();
        invite.findViewById(R.id.layoutInviteFriendsTwitter).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.webview) != null);
        WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        // The stub page's Location header is passed to the web view client as the page that
        // started loading, which stands for the user approving.
        shadowOf(web).getWebViewClient().onPageStarted(web, page.getHeaderField("Location"), null);
        final ListView friends = (ListView) invite.findViewById(R.id.listView);
        // Both friends are listed here, and the row shows the screen name, as in "@max".
        waitFor(() -> friends.getAdapter().getCount() == 2);
        View max = row(friends, 1);
        assertEquals("@max", text(max, R.id.textFullname));
        max.findViewById(R.id.buttonInvite).performClick();
        waitFor(() -> server.tweets.size() == 1);
        // The tweet begins by mentioning the invited friend: "@max Join me on #Votify".
        assertTrue(server.tweets.get(0).startsWith("@max Join me on #Votify"));
    }

    @Test
    public void emailGoogleShareAndRatingOpenTheirIntents() throws Exception {
        invite.findViewById(R.id.layoutInviteFriendsEmail).performClick();
        Intent email = nextStarted(invite);
        // The email intent may be wrapped in a chooser. If so, the real ACTION_SEND intent is read
        // from EXTRA_INTENT.
        Intent mail = email.getAction().equals(Intent.ACTION_CHOOSER) ? (Intent) email.getParcelableExtra(Intent.EXTRA_INTENT) : email;
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Join me on #Votify", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        invite.findViewById(R.id.layoutInviteFriendsGoogle).performClick();
        Intent share = nextStarted(invite);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://invite-app.example"));

        invite.findViewById(R.id.layoutRating).performClick();
        assertEquals("market://details?id=com.belsania.votify", nextStarted(invite).getData().toString());

        // A device without a store app has nothing to open the listing with, and the screen stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        invite.findViewById(R.id.layoutRating).performClick();
        assertFalse(invite.isFinishing());
    }
}
