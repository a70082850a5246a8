/*
 * Robolectric tests for MainActivity's side menu and the question lists its rows open. Each test
 * seeds a fresh StubServer through post and postQuestion under Bob's api_key, signs Ann into the
 * app with start, and then clicks a menu row. open takes the intent MainActivity started from that
 * click and builds the named activity from it, so the test can read rows from that activity's
 * main_frame list. The shared fields server, bob and main are set by setUp and start, and every
 * test seeds its questions before calling start.
 */
package com.belsania.votify.fragment;

import static com.belsania.votify.StandIns.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.belsania.votify.R;
import com.belsania.votify.activity.MainActivity;
import com.belsania.votify.activity.MostActiveActivity;
import com.belsania.votify.activity.SearchFeedActivity;

import backend.StubServer;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The side menu and the question lists it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SideNavigationFragmentTest {

    /**
     * JUnit runs this after every test, including failed ones, so quiet is always called before
     * the next test's setUp.
     */
    @After
    public void tearDown() throws Exception {
        quiet();
    }
    /**
     * The StubServer from fresh(); tests reach into its feeds map directly, for example to move a
     * question's end time.
     */
    StubServer server;
    /**
     * Bob's api_key, read from the signin response; it is the second argument to post and
     * postQuestion, so the questions in these tests are his.
     */
    String bob;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = fresh();
        // The key argument is empty because Bob has no key before signing in; the body is
        // form-encoded.
        bob = post("user/signin/facebook", "", "facebook_id=bob&fullname=Bob&gender=1").getString("api_key");
    }

    /**
     * Ann must be signed in before MainActivity is built, because the menu header shows her name;
     * setup() runs the activity through create, start and resume.
     */
    private void start() throws Exception {
        signedIn(RuntimeEnvironment.getApplication(), "ann", "Ann");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    /**
     * The started activity is built with the same intent so its extras reach it. asSubclass throws
     * ClassCastException if the intent names a class that is not an Activity.
     */
    private View open(int menuRow) throws Exception {
        main.findViewById(menuRow).performClick();
        Intent intent = nextStarted(main);
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get().findViewById(R.id.main_frame);
    }

    /**
     * Reads the question text from the row at the given position of the frame's listView.
     */
    private String question(View frame, int position) {
        return text(row((ListView) frame.findViewById(R.id.listView), position), R.id.question);
    }

    /**
     * The primary and secondary menus are exclusive: opening the alert side hides the name menu,
     * and toggle() then closes the secondary menu.
     */
    @Test
    public void theMenuButtonOpensTheMenuWithMyName() throws Exception {
        start();
        assertFalse(main.getSlidingMenu().isMenuShowing());
        main.getSupportActionBar().getCustomView().findViewById(R.id.menuButton).performClick();
        assertTrue(main.getSlidingMenu().isMenuShowing());
        assertTrue(main.findViewById(R.id.fullname).isShown());
        assertEquals("Ann", text(main.findViewById(R.id.menu_frame), R.id.fullname));
        main.getSupportActionBar().getCustomView().findViewById(R.id.layoutAlert).performClick();
        assertTrue(main.getSlidingMenu().isSecondaryMenuShowing());
        assertFalse(main.getSlidingMenu().isMenuShowing());
        main.toggle();
        assertFalse(main.getSlidingMenu().isSecondaryMenuShowing());
    }

    @Test
    public void trendingListsTheMostVotedFirst() throws Exception {
        // The two questions differ only in that Popular gets a vote, so Popular in row 0 shows the
        // list is ordered by votes.
        postQuestion(bob, "Quiet", 1, "");
        int popular = postQuestion(bob, "Popular", 1, "");
        post("feed/" + popular + "/vote", bob, "image_index=1");
        start();
        final View frame = open(R.id.layoutViewTrending);
        waitFor(() -> rows(frame) == 2);
        assertEquals("Popular", question(frame, 0));
    }

    @Test
    public void endingSoonListsTheNearestEndFirst() throws Exception {
        postQuestion(bob, "Ends tomorrow", 1, "");
        int soon = postQuestion(bob, "Ends sooner", 1, "");
        // Puts the stub's closedAt 60000 ms (one minute) from now, so "Ends sooner" closes before
        // the other question whatever end time postQuestion gave it.
        server.feeds.get(soon).closedAt = System.currentTimeMillis() + 60000;
        start();
        final View frame = open(R.id.layoutEndingSoon);
        waitFor(() -> rows(frame) == 2);
        assertEquals("Ends sooner", question(frame, 0));
    }

    @Test
    public void mostActiveListsTheBusiestFirstAndPages() throws Exception {
        // Twelve questions in all (eleven plus Busy), and only Busy has a comment; the first load
        // shows at least 10 rows and the rest come with the next page.
        for (int i = 1; i <= 11; i++) postQuestion(bob, "Question " + i, 1, "");
        int busy = postQuestion(bob, "Busy", 1, "");
        post("feed/" + busy + "/comment", bob, "content=first");
        start();
        final View frame = open(R.id.layoutMostActive);
        waitFor(() -> rows(frame) >= 10);
        assertEquals("Busy", question(frame, 0));
        MostActiveActivity screen = (MostActiveActivity) frame.getContext();
        MostActiveFragment list = (MostActiveFragment) screen.getSupportFragmentManager().findFragmentByTag("MostActiveFragment");
        // Scroll arguments: first visible 5, visible count 5, total 10. Since 5 + 5 = 10, the last
        // loaded row is on screen, and the test expects this to load the rest, bringing the count
        // to 12.
        list.onScroll((ListView) frame.findViewById(R.id.listView), 5, 5, 10);
        waitFor(() -> rows(frame) == 12);
    }

    @Test
    public void trendingEndingSoonAndSearchPageAgainAfterAFailureAndReloadAfterTheEnd() throws Exception {
        // Every question contains "Pizza", so the same twelve fill trending, ending soon and the
        // search for that keyword.
        for (int i = 1; i <= 12; i++) postQuestion(bob, "Pizza " + i, 1, "");
        start();
        // The search slot stays null until the Enter key below starts SearchFeedActivity.
        View[] frames = {open(R.id.layoutViewTrending), open(R.id.layoutEndingSoon), null};
        EditText keyword = (EditText) main.findViewById(R.id.editKeyword);
        keyword.setText("Pizza");
        keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        frames[2] = Robolectric.buildActivity(com.belsania.votify.activity.SearchFeedActivity.class, nextStarted(main)).setup().get().findViewById(R.id.main_frame);
        for (View frame : frames) {
            // On each screen the fragment in main_frame is the pager, so it is the listener the
            // shared helpers drive.
            Object list = ((FragmentActivity) frame.getContext()).getSupportFragmentManager().findFragmentById(R.id.main_frame);
            aFailedPageComesOnTheNextScroll(frame, (AbsListView.OnScrollListener) list, 10, 12);
            aPullAfterTheLastPageReloads(frame, list, 12, 10);
        }
    }

    @Test
    public void searchFindsQuestionsByKeyword() throws Exception {
        postQuestion(bob, "Best pizza sauce in town?", 1, "");
        postQuestion(bob, "Cats or dogs?", 1, "pets");
        start();
        EditText keyword = (EditText) main.findViewById(R.id.editKeyword);
        keyword.setText("pizza sauce");
        keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Intent intent = nextStarted(main);
        // The controller is kept so the same activity can be restarted further down.
        ActivityController<SearchFeedActivity> search = Robolectric.buildActivity(SearchFeedActivity.class, intent).setup();
        final View frame = search.get().findViewById(R.id.main_frame);
        // Only the first question contains "pizza sauce"; the second has neither word, only the
        // tag "pets".
        waitFor(() -> rows(frame) == 1);
        assertEquals("Best pizza sauce in town?", question(frame, 0));

        // Made again after a rotation, the results screen keeps what was searched.
        restarted(search);
        final View again = search.get().findViewById(R.id.main_frame);
        waitFor(() -> rows(again) == 1);
        assertEquals("pizza sauce", ((SearchHashtagFragment) search.get().getSupportFragmentManager().findFragmentById(R.id.main_frame)).keyword);
    }
}
