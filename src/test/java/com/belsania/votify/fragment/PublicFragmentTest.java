/*
 * Covers the home screen's feed tabs in MainActivity (the public feed, My Questions and Following)
 * along with paging, pull-to-refresh, the new-questions banner and the two-back exit. setUp only
 * signs Bob in on the StubServer. start() signs Ann in on the app and builds the activity, so
 * questions posted before it appear on the first load. Questions posted after start() are found by
 * a pull, a tab switch or a resume. The shared helpers aFailedPageComesOnTheNextScroll and
 * aPullAfterTheLastPageReloads get the fragment as scroll listener or pull target, together with
 * row counts.
 */
package com.belsania.votify.fragment;

import static com.belsania.votify.StandIns.*;
import static org.junit.Assert.*;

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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PublicFragmentTest {

    @After
    public void tearDown() throws Exception {
        quiet();
    }
    StubServer server;
    String bob;

    @Before
    public void setUp() throws Exception {
        server = fresh();
        bob = post("user/signin/facebook", "", "facebook_id=bob&fullname=Bob&gender=1").getString("api_key");
    }

    /**
     * Returns the controller rather than the activity so tests can pause and resume it.
     */
    private ActivityController<MainActivity> start() throws Exception {
        signedIn(RuntimeEnvironment.getApplication(), "ann", "Ann");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller;
    }

    /**
     * Reads the question text of the row at a list position.
     */
    private String question(View root, int position) {
        return text(row((ListView) root.findViewById(R.id.listView), position), R.id.question);
    }

    @Test
    public void theFeedPagesByScrollingAndRefreshesOnPull() throws Exception {
        // The 12 questions are listed newest first, so Question 12 is on top. After a failed then
        // retried second page, 12 rows end with Question 1.
        for (int i = 1; i <= 12; i++) postQuestion(bob, "Question " + i, 1, "");
        final MainActivity main = start().get();
        final View frame = main.findViewById(R.id.main_frame);
        waitFor(() -> rows(frame) >= 10);
        assertEquals("Question 12", question(frame, 0));
        PublicFragment fragment = (PublicFragment) main.getSupportFragmentManager().findFragmentByTag("PublicFragment");
        aFailedPageComesOnTheNextScroll(frame, fragment, 10, 12);
        assertEquals("Question 1", question(frame, 11));

        // Posted before the pull, so the reload, cut back to a first page of 10, puts Question 13
        // on top.
        postQuestion(bob, "Question 13", 2, "");
        aPullAfterTheLastPageReloads(frame, fragment, 12, 10);
        assertEquals("Question 13", question(frame, 0));
    }

    @Test
    public void myQuestionsAndTheFollowingTabPageAgainAfterAFailureAndReloadAfterTheEnd() throws Exception {
        final MainActivity main = start().get();
        // Ann's key is read from the app's preferences so the test can post as her.
        String ann = main.getSharedPreferences("VOTIFY_PREFERENCES", 0).getString("USER_APIKEY", "");
        // Bob signed in first, so the first server user is Bob, and Ann follows him.
        post("user/" + server.users.values().iterator().next().id + "/follow", ann, "");
        // Posts alternate between Ann and Bob, so each tab must filter out the other's 12.
        for (int i = 1; i <= 12; i++) {
            postQuestion(ann, "Mine " + i, 1, "");
            postQuestion(bob, "Bob's " + i, 1, "");
        }
        // Each pair holds the fragment tag and the question expected on top after the reload.
        String[][] tabs = {{"MyQuestionsFragment", "Mine 12"}, {"FriendsFragment", "Bob's 12"}};
        for (final String[] tab : tabs) {
            main.findViewById(tab[0].startsWith("My") ? R.id.layoutMyQuestions : R.id.layoutFriends).performClick();
            waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tab[0]) != null);
            Object list = main.getSupportFragmentManager().findFragmentByTag(tab[0]);
            View frame = main.getSupportFragmentManager().findFragmentByTag(tab[0]).getView();
            // The tab fragment is passed as the scroll listener.
            aFailedPageComesOnTheNextScroll(frame, (android.widget.AbsListView.OnScrollListener) list, 10, 12);
            aPullAfterTheLastPageReloads(frame, list, 12, 10);
            assertEquals(tab[1], question(frame, 0));
        }
    }

    @Test
    public void theNewQuestionsBannerShowsAndReloads() throws Exception {
        postQuestion(bob, "First", 1, "");
        ActivityController<MainActivity> controller = start();
        final View frame = controller.get().findViewById(R.id.main_frame);
        waitFor(() -> rows(frame) == 1);
        // These two are posted after the first load, so only the banner can reveal them.
        postQuestion(bob, "Second", 1, "");
        postQuestion(bob, "Third", 1, "");
        // A pause and resume is the only trigger here, with no scroll or pull.
        controller.pause().resume();
        final View banner = frame.findViewById(R.id.layoutRefresh);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        // The banner shows 2 new questions. Tapping it reloads all three rows with Third on top
        // and hides the banner.
        assertEquals("2", text(frame, R.id.textCountNew));
        banner.performClick();
        waitFor(() -> rows(frame) == 3);
        assertEquals("Third", question(frame, 0));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void theFollowingTabShowsFollowedUsersQuestionsWithItsBanner() throws Exception {
        String carol = post("user/signin/facebook", "", "facebook_id=carol&fullname=Carol&gender=2").getString("api_key");
        postQuestion(bob, "From Bob", 1, "");
        postQuestion(carol, "From Carol", 1, "");
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        // Ann follows only Bob, after start. The Following tab therefore shows Bob's question but
        // not Carol's, while the public feed shows both.
        post("user/" + server.users.values().iterator().next().id + "/follow", main.getSharedPreferences("VOTIFY_PREFERENCES", 0).getString("USER_APIKEY", ""), "");
        final View frame = main.findViewById(R.id.main_frame);
        waitFor(() -> rows(frame) == 2);
        frame.findViewById(R.id.layoutFriends).performClick();
        // main_frame is looked up again because the tab swaps the fragment inside it.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("FriendsFragment") != null && rows(main.findViewById(R.id.main_frame)) == 1);
        assertEquals("From Bob", question(main.findViewById(R.id.main_frame), 0));

        postQuestion(bob, "Bob again", 1, "");
        // A new question by Bob then shows as 1 in the Following tab's banner after a resume.
        controller.pause().resume();
        final View banner = main.findViewById(R.id.main_frame).findViewById(R.id.layoutRefresh);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("1", text(main.findViewById(R.id.main_frame), R.id.textCountNew));
    }

    @Test
    public void myQuestionsTabListsOnlyMine() throws Exception {
        postQuestion(bob, "From Bob", 1, "");
        final MainActivity main = start().get();
        // Ann's question is posted after start, and My Questions, opened afterwards, loads it and
        // not Bob's.
        postQuestion(main.getSharedPreferences("VOTIFY_PREFERENCES", 0).getString("USER_APIKEY", ""), "Mine", 1, "");
        main.findViewById(R.id.layoutMyQuestions).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("MyQuestionsFragment") != null && rows(main.findViewById(R.id.main_frame)) == 1);
        assertEquals("Mine", question(main.findViewById(R.id.main_frame), 0));
    }

    @Test
    public void twoBacksOnTheHomeScreenExit() throws Exception {
        MainActivity main = start().get();
        settle();
        // The first back on the home screen leaves the activity running, and only the second
        // finishes it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
