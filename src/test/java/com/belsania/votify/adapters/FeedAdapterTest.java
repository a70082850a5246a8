/*
 * Drives the first card of the main feed in a Robolectric-built MainActivity against a StubServer.
 * The tests cover voting, a refused vote, avatar reuse, tag and hashtag navigation, and sharing.
 * setUp has Bob post a question tagged food and cheese, signs Ann in on the app, starts the
 * activity and waits for exactly one feed row. Each test then acts on that row and checks the
 * result in the views and in the server's stored feeds and users. card() is fetched again after
 * each action because the list can redraw its row.
 */
package com.belsania.votify.adapters;

import static com.belsania.votify.StandIns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;

import com.belsania.votify.R;
import com.belsania.votify.activity.MainActivity;
import com.belsania.votify.models.FeedModel;

import backend.StubServer;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The jobs of a question card in the public feed.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedAdapterTest {

    @After
    public void tearDown() throws Exception {
        quiet();
    }
    /**
     * Replaced before each test and kept so tests can read the feeds and users maps directly.
     */
    StubServer server;
    /**
     * API key from Bob's Facebook sign-in, used to post as Bob.
     */
    String bob;
    /**
     * Id of Bob's question, the only row the feed is expected to show.
     */
    int feedId;
    MainActivity main;
    View frame;

    @Before
    public void setUp() throws Exception {
        server = fresh();
        // The sign-in is posted with an empty key, and the api_key in its response is what later
        // posts use.
        bob = post("user/signin/facebook", "", "facebook_id=bob&fullname=Bob&gender=1").getString("api_key");
        feedId = postQuestion(bob, "Which #pizza wins?", 2, "food|cheese");
        // Ann is the app's user, so taps on the card vote as Ann while Bob stays the author.
        signedIn(RuntimeEnvironment.getApplication(), "ann", "Ann");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        frame = main.findViewById(R.id.main_frame);
        // The feed loads asynchronously, and the tests assume it holds only Bob's question.
        waitFor(() -> rows(frame) == 1);
    }

    /**
     * Settles first so the row it reads reflects the latest redraw; child 0 is the view now shown
     * for the top position.
     */
    private View card() throws Exception {
        settle();
        ListView list = (ListView) frame.findViewById(R.id.listView);
        return list.getChildAt(0);
    }

    /**
     * Finds Ann's user id by full name, then her entry in the question's votes map. -1 stands for
     * no vote, so a withdrawn vote and one never cast read the same. The Optional get() throws if
     * no user is named Ann.
     */
    private int annVote() {
        Integer vote = server.feeds.get(feedId).votes.get(server.users.values().stream().filter(u -> u.fullname.equals("Ann")).findFirst().get().id);
        return vote == null ? -1 : vote;
    }

    /**
     * The sequence is tick 1, tick 2, then tick 2 again. The total stays 1 while the vote moves,
     * and picture 1 drops back to "0 Votes". The second tap on tick 2 withdraws the vote, so the
     * total is 0 and the server's votes map is empty.
     */
    @Test
    public void voteMoveAndWithdrawReachTheServer() throws Exception {
        card().findViewById(R.id.tick1).performClick();
        waitFor(() -> annVote() == 1);
        assertEquals("1", text(card(), R.id.num_votes));
        // The per-picture stats are shown once a vote exists.
        assertEquals(View.VISIBLE, card().findViewById(R.id.layoutStat1).getVisibility());
        assertEquals("1 Vote", text(card(), R.id.textVote1));

        card().findViewById(R.id.tick2).performClick();
        waitFor(() -> annVote() == 2);
        assertEquals("1", text(card(), R.id.num_votes));
        assertEquals("0 Votes", text(card(), R.id.textVote1));

        card().findViewById(R.id.tick2).performClick();
        waitFor(() -> annVote() == -1);
        assertEquals("0", text(card(), R.id.num_votes));
        assertTrue(server.feeds.get(feedId).votes.isEmpty());
    }

    @Test
    public void aDeletedQuestionAnswersWithTheDeletedAlert() throws Exception {
        // Marking the question deleted on the server makes it refuse the next vote.
        server.feeds.get(feedId).deleted = true;
        card().findViewById(R.id.tick1).performClick();
        // The alert is found by its message and must carry the question-deleted title.
        assertEquals(main.getString(R.string.question_deleted), shadowOf(alert(main.getString(R.string.question_deleted_message))).getTitle().toString());
        // The vote the server refused is not drawn when the card is drawn again.
        View again = row((ListView) frame.findViewById(R.id.listView), 0);
        assertEquals("0", text(again, R.id.num_votes));
    }

    /**
     * The same row view is handed back to getView as convertView, so the adapter reuses its
     * ImageView. After the item's avatar is set to an empty string, the view must show ic_empty
     * instead of the picture loaded before.
     */
    @Test
    public void aCardUsedAgainForAnAuthorWithoutAvatarDropsTheLastAvatar() throws Exception {
        ListView list = (ListView) frame.findViewById(R.id.listView);
        View row = row(list, 0);
        final ImageView avatar = (ImageView) row.findViewById(R.id.avatar);
        // Waits until the image load has put a RoundedDrawable in place, so the test proves it is
        // replaced and not merely never loaded.
        waitFor(() -> avatar.getDrawable() != null && avatar.getDrawable().getClass().getSimpleName().equals("RoundedDrawable"));
        ((FeedModel) list.getAdapter().getItem(0)).avatar = "";
        // Passing the old row as convertView forces the reuse path.
        list.getAdapter().getView(0, row, list);
        settle();
        assertEquals(R.drawable.ic_empty, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aTagsListPagesAgainAfterAFailureAndReloadsAfterTheEnd() throws Exception {
        // Eleven more cheese questions plus Bob's first make 12 in the cheese list, matching the
        // 10 and 12 given to the paging helpers.
        for (int i = 0; i < 11; i++) postQuestion(bob, "Cheese " + i, 1, "cheese");
        card().findViewById(R.id.tag2).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("QuestionHashtagFragment") != null);
        Fragment tag = main.getSupportFragmentManager().findFragmentByTag("QuestionHashtagFragment");
        // The hashtag fragment itself is passed as the scroll listener.
        aFailedPageComesOnTheNextScroll(tag.getView(), (AbsListView.OnScrollListener) tag, 10, 12);
        aPullAfterTheLastPageReloads(tag.getView(), tag, 12, 10);
    }

    @Test
    public void tappingATagOpensThatHashtagsList() throws Exception {
        postQuestion(bob, "Another cheese question", 1, "cheese");
        postQuestion(bob, "Not tagged", 1, "");
        // tag2 opens the cheese list. It shows two rows, Bob's first question and the other cheese
        // question, and leaves out the untagged one.
        card().findViewById(R.id.tag2).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("QuestionHashtagFragment") != null);
        final View list = main.getSupportFragmentManager().findFragmentByTag("QuestionHashtagFragment").getView();
        waitFor(() -> rows(list) == 2);

        // Back returns to the feed so the question text of the card can be tapped.
        main.onBackPressed();
        settle();
        TextView question = (TextView) card().findViewById(R.id.question);
        // Only #pizza in the question text becomes a clickable span. Clicking it opens a hashtag
        // list that holds just the original question.
        ClickableSpan[] words = ((Spanned) question.getText()).getSpans(0, question.length(), ClickableSpan.class);
        assertEquals(1, words.length);
        words[0].onClick(question);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("QuestionHashtagFragment") != null);
        final View pizza = main.getSupportFragmentManager().findFragmentByTag("QuestionHashtagFragment").getView();
        waitFor(() -> rows(pizza) == 1);
    }

    @Test
    public void shareSendsThePictureOfTheQuestion() throws Exception {
        // The click starts a chooser. The wrapped ACTION_SEND intent carries text beginning with
        // the author and the question, and a stream Uri to a picture file that must not be empty.
        card().findViewById(R.id.layout_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("@Bob asked: Which #pizza wins?"));
        File picture = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(picture.length() > 0);
    }
}
