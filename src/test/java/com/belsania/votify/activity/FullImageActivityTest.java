/*
 * Checks the full-screen image viewer. Bob posts a question with three images, and signed-in Ann
 * sees it in the main feed and taps the second image. That starts FullImageActivity for a result,
 * carrying the image list. The test swipes to the third page and votes there, then expects the
 * vote on the server and the feed row updated once the result is delivered back to MainActivity.
 */
package com.belsania.votify.activity;

import static com.belsania.votify.StandIns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.belsania.votify.R;

import backend.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FullImageActivityTest {

    @After
    public void tearDown() throws Exception {
        quiet();
    }

    @Test
    public void theImagesOpenFullScreenAndAVoteThereShowsOnTheList() throws Exception {
        StubServer server = fresh();
        String bob = post("user/signin/facebook", "", "facebook_id=bob&fullname=Bob&gender=1").getString("api_key");
        // The 3 is the image count, which the IMAGES extra must match below.
        int feedId = postQuestion(bob, "Left or right?", 3, "");
        signedIn(RuntimeEnvironment.getApplication(), "ann", "Ann");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View frame = main.findViewById(R.id.main_frame);
        waitFor(() -> rows(frame) == 1);
        settle();
        ListView list = (ListView) frame.findViewById(R.id.listView);
        list.getChildAt(0).findViewById(R.id.image2).performClick();

        // Taken from the for-result queue, so the same intent can be passed to receiveResult
        // later.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(3, intent.getStringArrayExtra("IMAGES").length);
        Activity full = Robolectric.buildActivity(FullImageActivity.class, intent).setup().get();
        settle();
        ViewPager pager = (ViewPager) full.findViewById(R.id.pager);
        // Tapping image2 is expected to open the pager at index 1.
        assertEquals(1, pager.getCurrentItem());
        // Passing false jumps without animation, so the page is in place after a single settle.
        pager.setCurrentItem(2, false);
        settle();
        // The last child is the fallback page. The loop below picks the child whose left edge
        // equals the pager's scroll offset, because ViewPager keeps neighbouring pages as children
        // in no fixed order.
        View page = pager.getChildAt(pager.getChildCount() - 1);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) page = pager.getChildAt(i);
        }
        page.findViewById(R.id.tickButton).performClick();
        waitFor(() -> full.isFinishing());
        // The vote is stored as 3 for pager index 2, so the server's image index is one more than
        // the page position.
        assertEquals(Integer.valueOf(3), server.feeds.get(feedId).votes.values().iterator().next());
        // Robolectric does not route the result on its own, so the finished activity's result code
        // and intent are handed to MainActivity here.
        shadowOf(main).receiveResult(intent, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
        settle();
        assertEquals("1", text(list.getChildAt(0), R.id.num_votes));
        assertEquals("1 Vote", text(list.getChildAt(0), R.id.textVote3));
    }
}
