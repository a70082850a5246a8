/*
 * Checks the notification badge in the action bar and the notification list in the secondary
 * sliding menu, against a StubServer. setUp signs Bob in on the server and Ann in the app, then
 * reads Ann's id from SharedVariables.currentUser. start() is kept out of setUp so that each test
 * can create server events before MainActivity first loads. Notifications for Ann come from a
 * follow, votes or a comment, and the tests check the badge text, the list rows and the server's
 * stored notifications.
 */
package com.belsania.votify.fragment;

import static com.belsania.votify.StandIns.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.belsania.votify.R;
import com.belsania.votify.activity.MainActivity;

import backend.StubServer;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The notification badge and panel.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {

    @After
    public void tearDown() throws Exception {
        quiet();
    }
    StubServer server;
    String bob, ann;
    int annId, bobId;
    MainActivity main;
    View panel, badge;

    @Before
    public void setUp() throws Exception {
        server = fresh();
        bob = post("user/signin/facebook", "", "facebook_id=bob&fullname=Bob&gender=1").getString("api_key");
        // Bob is the only user on the server at this point, so the first user found is Bob.
        bobId = server.users.values().iterator().next().id;
        ann = signedIn(RuntimeEnvironment.getApplication(), "ann", "Ann");
        // Read after signedIn, which the tests rely on to set the current user.
        annId = com.belsania.votify.utils.SharedVariables.currentUser.userId;
    }

    /**
     * Builds the activity and finds the panel and the badge; the badge lives in the action bar's
     * custom view, not in the panel.
     */
    private void start() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        panel = main.findViewById(R.id.menu_frame_two);
        badge = main.getSupportActionBar().getCustomView().findViewById(R.id.textNotification);
        settle();
    }

    private ListView list() {
        return (ListView) panel.findViewById(R.id.listViewNotification);
    }

    /**
     * Bob's follow gives 1 unseen on start, and a vote on Ann's question adds a second. A plain
     * ACTION_MAIN broadcast is sent and settled first. The count of 2 is only awaited after the
     * broadcast carrying message UPDATE.
     */
    @Test
    public void theBadgeCountsUnseenOnStartAndOnAnUpdateBroadcast() throws Exception {
        post("user/" + annId + "/follow", bob, "");
        start();
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", text(badge.getRootView(), R.id.textNotification));
        int question = postQuestion(ann, "Mine", 1, "");
        post("feed/" + question + "/vote", bob, "image_index=1");
        main.sendBroadcast(new Intent(Intent.ACTION_MAIN));
        settle();
        main.sendBroadcast(new Intent(Intent.ACTION_MAIN).putExtra("message", "UPDATE"));
        waitFor(() -> text(badge.getRootView(), R.id.textNotification).equals("2"));
    }

    /**
     * Clicking layoutAlert opens the secondary menu, and the badge goes to GONE. The server marks
     * the notification seen, and the list still keeps its one row.
     */
    @Test
    public void openingThePanelMarksAllSeenAndHidesTheBadge() throws Exception {
        post("user/" + annId + "/follow", bob, "");
        start();
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        main.getSupportActionBar().getCustomView().findViewById(R.id.layoutAlert).performClick();
        assertTrue(main.getSlidingMenu().isSecondaryMenuShowing());
        waitFor(() -> badge.getVisibility() == View.GONE);
        assertTrue(server.notifications.get(annId).get(0).seen);
        waitFor(() -> list().getAdapter().getCount() == 1);
    }

    @Test
    public void theListPagesAndClears() throws Exception {
        int question = postQuestion(ann, "Mine", 1, "");
        // 22 voters produce 22 notifications, so more than one page.
        for (int i = 0; i < 22; i++) {
            String voter = post("user/signin/facebook", "", "facebook_id=v" + i + "&fullname=Voter" + i + "&gender=1").getString("api_key");
            post("feed/" + question + "/vote", voter, "image_index=1");
        }
        start();
        waitFor(() -> list().getAdapter().getCount() >= 20);
        NotificationFragment fragment = (NotificationFragment) main.getSupportFragmentManager().findFragmentByTag("NotificationFragment");
        // firstVisible 15 plus visibleCount 5 equals totalCount 20, so the last row is in view and
        // the remaining 2 are fetched.
        fragment.onScroll(list(), 15, 5, 20);
        waitFor(() -> list().getAdapter().getCount() == 22);
        // The panel is opened first so the test can check that Clear closes it.
        main.getSlidingMenu().showSecondaryMenu();
        panel.findViewById(R.id.textClear).performClick();
        waitFor(() -> list().getAdapter().getCount() == 0);
        assertTrue(server.notifications.get(annId).isEmpty());
        assertFalse(main.getSlidingMenu().isSecondaryMenuShowing());
    }

    /**
     * The test's only check is finding the alert with the invalid API message.
     */
    @Test
    public void aKeyRejectedWhenTheListReloadsSignsOut() throws Exception {
        start();
        // The shared key is overwritten after start, so only the reload uses it.
        com.belsania.votify.utils.SharedVariables.APIKEY = "expired";
        ((NotificationFragment) main.getSupportFragmentManager().findFragmentByTag("NotificationFragment")).updateList();
        alert(main.getString(R.string.invalid_api_message));
    }

    @Test
    public void aFollowNotificationFollowsBackAndOpensTheUser() throws Exception {
        post("user/" + annId + "/follow", bob, "");
        start();
        waitFor(() -> list().getAdapter().getCount() == 1);
        View row = row(list(), 0);
        // A follow notification from someone Ann doesn't follow offers Follow.
        assertEquals("Follow", text(row, R.id.textFollow));
        row.findViewById(R.id.layoutFollow).performClick();
        waitFor(() -> server.users.get(annId).following.contains(bobId));
        // The row is fetched again because the list redraws after the follow back, and the label
        // turns to Friend.
        waitFor(() -> text(row(list(), 0), R.id.textFollow).equals("Friend"));

        main.getSlidingMenu().showSecondaryMenu();
        // Tapping the content closes the panel and opens the follower's profile.
        row(list(), 0).findViewById(R.id.content).performClick();
        assertFalse(main.getSlidingMenu().isSecondaryMenuShowing());
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("UserProfileFragment") != null);
    }

    @Test
    public void aQuestionNotificationOpensTheQuestion() throws Exception {
        int question = postQuestion(ann, "Mine", 1, "");
        post("feed/" + question + "/comment", bob, "content=Nice");
        start();
        waitFor(() -> list().getAdapter().getCount() == 1);
        View row = row(list(), 0);
        assertTrue(text(row, R.id.content).contains("has commented on \"Mine\""));
        ((View) row.findViewById(R.id.content).getParent()).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("SingleQuestionFragment") != null);
    }
}
