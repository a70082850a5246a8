/*
 * Tests UserProfileFragment, which opens when a poster's name is tapped in Ann's main feed. In the
 * first test Bob signs in through twitter with a profile link, posts two questions and follows
 * Ann. The test then checks the header counts, the following list, the follow button (both the
 * StubServer's following set and the button's drawable) and the link buttons. The second test
 * gives Bob twelve questions and checks paging after a failed load through the shared helper.
 */
package com.belsania.votify.fragment;

import static com.belsania.votify.StandIns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.belsania.votify.R;
import com.belsania.votify.activity.MainActivity;

import backend.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserProfileFragmentTest {

    /**
     * Runs after every test, pass or fail.
     */
    @After
    public void tearDown() throws Exception {
        quiet();
    }

    /**
     * Returns the resource id the follow button's drawable was made from, read through its shadow,
     * so it can be compared with follow_button or friend_button.
     */
    private int button(View header) {
        return shadowOf(((ImageButton) header.findViewById(R.id.buttonFollowing)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void anotherUsersProfileFollowsUnfollowsAndOpensTheirPages() throws Exception {
        StubServer server = fresh();
        String bob = post("user/signin/twitter", "", "twitter_id=9&fullname=Bob&twitter_link=https://twitter.com/bob").getString("api_key");
        int bobId = server.users.values().iterator().next().id;
        postQuestion(bob, "Bob asks", 1, "");
        postQuestion(bob, "Bob asks again", 1, "");
        String ann = signedIn(RuntimeEnvironment.getApplication(), "ann", "Ann");
        int annId = com.belsania.votify.utils.SharedVariables.currentUser.userId;
        // Bob follows Ann but nobody follows Bob, which gives "Follower (0)" and, under his
        // following tab, the single row "@Ann".
        post("user/" + annId + "/follow", bob, "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View frame = main.findViewById(R.id.main_frame);
        waitFor(() -> rows(frame) == 2);
        row((ListView) frame.findViewById(R.id.listView), 0).findViewById(R.id.fullname).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("UserProfileFragment") != null);
        settle();
        final ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag("UserProfileFragment").getView().findViewById(R.id.listView);
        // Three adapter items: the header at position 0 plus Bob's two questions.
        waitFor(() -> list.getAdapter().getCount() == 3);
        final View header = list.getAdapter().getView(0, null, list);
        assertEquals("Questions (2)", text(header, R.id.textPosteds));
        assertEquals("Follower (0)", text(header, R.id.textFollowers));
        assertEquals(R.drawable.follow_button, button(header));
        header.findViewById(R.id.layoutFollowing).performClick();
        // After switching to following, the count is 2 (header plus Ann), and the condition also
        // waits until position 1 is a user row with a fullname view.
        waitFor(() -> list.getAdapter().getCount() == 2 && list.getAdapter().getView(1, null, list).findViewById(R.id.fullname) != null);
        assertEquals("@Ann", text(list.getAdapter().getView(1, null, list), R.id.fullname));

        header.findViewById(R.id.buttonFollowing).performClick();
        // The first tap adds Bob to Ann's following set on the server and then turns the drawable
        // into friend_button; the second tap reverses both.
        waitFor(() -> server.users.get(annId).following.contains(bobId));
        waitFor(() -> button(header) == R.drawable.friend_button);
        header.findViewById(R.id.buttonFollowing).performClick();
        waitFor(() -> !server.users.get(annId).following.contains(bobId));
        waitFor(() -> button(header) == R.drawable.follow_button);

        header.findViewById(R.id.buttonTwitter).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://twitter.com/bob", page.getData().toString());
        header.findViewById(R.id.buttonFacebook).performClick();
        // Bob signed in only through twitter, and tapping buttonFacebook starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aFailedPageOfTheirQuestionsComesOnTheNextScroll() throws Exception {
        fresh();
        String bob = post("user/signin/facebook", "", "facebook_id=bob&fullname=Bob&gender=1").getString("api_key");
        for (int i = 1; i <= 12; i++) postQuestion(bob, "Bob asks " + i, 1, "");
        signedIn(RuntimeEnvironment.getApplication(), "ann", "Ann");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View frame = main.findViewById(R.id.main_frame);
        waitFor(() -> rows(frame) >= 10);
        row((ListView) frame.findViewById(R.id.listView), 0).findViewById(R.id.fullname).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("UserProfileFragment") != null);
        // The fragment itself is the scroll listener handed to the paging helper.
        UserProfileFragment profile = (UserProfileFragment) main.getSupportFragmentManager().findFragmentByTag("UserProfileFragment");
        settle();
        aFailedPageComesOnTheNextScroll(profile.getView(), profile, 11, 13);
    }
}
