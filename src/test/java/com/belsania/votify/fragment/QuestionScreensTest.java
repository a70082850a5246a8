/*
 * Walks from the feed card of Bob's question into the screens opened from it: the single question
 * view, voters, comments with paging, adding, replying and deleting, reports, and recreation after
 * a restart. setUp only prepares the server, with Bob posting the question tagged travel. start()
 * then signs Ann in on the app and waits for the one feed row, so each test can add comments or
 * votes first. screen() waits for a fragment by tag and returns its view, and done() presses the
 * action bar's Done button, which submits the add, reply and report forms. Checks read both the
 * visible text and the StubServer's stored comments, votes, follows and reports.
 */
package com.belsania.votify.fragment;

import static com.belsania.votify.StandIns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import com.belsania.votify.R;
import com.belsania.votify.activity.FullImageActivity;
import com.belsania.votify.activity.MainActivity;
import com.belsania.votify.models.CommentModel;
import com.belsania.votify.models.FeedModel;
import com.belsania.votify.models.UserModel;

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

/**
 * One question, its voters, its comments and reports, opened from a card of the public feed.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionScreensTest {

    @After
    public void tearDown() throws Exception {
        quiet();
    }
    StubServer server;
    String bob;
    int feedId;
    MainActivity main;
    View frame;

    @Before
    public void setUp() throws Exception {
        server = fresh();
        bob = post("user/signin/facebook", "", "facebook_id=bob&fullname=Bob&gender=1").getString("api_key");
        feedId = postQuestion(bob, "Sea or mountains?", 2, "travel");
    }

    private void start() throws Exception {
        signedIn(RuntimeEnvironment.getApplication(), "ann", "Ann");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        frame = main.findViewById(R.id.main_frame);
        waitFor(() -> rows(frame) == 1);
        settle();
    }

    /**
     * The feed row stays in the hierarchy while other fragments are on top. Tests read its counts
     * to see that they follow the other screens.
     */
    private View card() {
        return ((ListView) frame.findViewById(R.id.listView)).getChildAt(0);
    }

    /**
     * Settles after the fragment appears so its view is filled before use.
     */
    private View screen(String tag) throws Exception {
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        settle();
        return fragment.getView();
    }

    private void done() throws Exception {
        main.getSupportActionBar().getCustomView().findViewById(R.id.buttonDone).performClick();
    }

    /**
     * Returns the first user with this full name; the Optional get() throws if there is none.
     */
    private int userId(String name) {
        return server.users.values().stream().filter(u -> u.fullname.equals(name)).findFirst().get().id;
    }

    private void startWithThreeCommentsTheLastByAnn() throws Exception {
        post("feed/" + feedId + "/comment", bob, "content=Sea");
        post("feed/" + feedId + "/comment", bob, "content=Mountains");
        // Ann gets a server key before start(), and the third comment is posted with it. Once
        // start() signs Ann in on the app, that comment is hers and its row offers a delete
        // button.
        String ann = post("user/signin/facebook", "", "facebook_id=ann&fullname=Ann&gender=1").getString("api_key");
        post("feed/" + feedId + "/comment", ann, "content=Both");
        start();
    }

    /**
     * Row 2 is the third comment, Ann's. The delete is confirmed with the positive button of the
     * latest dialog.
     */
    private void deleteTheLastOfThree(ListView list) throws Exception {
        waitFor(() -> list.getAdapter().getCount() == 3);
        row(list, 2).findViewById(R.id.buttonDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theQuestionShowsItsCountsAndThreeNewestComments() throws Exception {
        for (int i = 1; i <= 5; i++) post("feed/" + feedId + "/comment", bob, "content=Comment " + i);
        post("feed/" + feedId + "/vote", bob, "image_index=2");
        start();
        card().findViewById(R.id.question).performClick();
        final View single = screen("SingleQuestionFragment");
        final ListView list = (ListView) single.findViewById(R.id.listView);
        // Five comments give five entries: the question header, a View All row with the total 5,
        // and the three newest comments, 3 to 5.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        View header = row(list, 0);
        assertEquals("Sea or mountains?", text(header, R.id.question));
        assertEquals("1", text(header, R.id.num_votes));
        assertEquals("5", text(header, R.id.num_comments));
        assertEquals("View All Comments (5)", text(row(list, 1), R.id.content));
        assertEquals("Comment 3", text(row(list, 2), R.id.textContent));
        assertEquals("Comment 5", text(row(list, 4), R.id.textContent));
    }

    @Test
    public void theTotalHereAndOnTheCardFollowEachVoteFullScreenToo() throws Exception {
        start();
        card().findViewById(R.id.question).performClick();
        final ListView list = (ListView) screen("SingleQuestionFragment").findViewById(R.id.listView);
        final View header = row(list, 0);
        // A vote from the question header must change both the header and the feed card.
        header.findViewById(R.id.tick1).performClick();
        waitFor(() -> text(card(), R.id.num_votes).equals("1"));
        assertEquals("1", text(header, R.id.num_votes));
        header.findViewById(R.id.tick2).performClick();
        // Moving the vote keeps the total at 1, so the server's votes are polled for the value 2
        // instead.
        waitFor(() -> server.feeds.get(feedId).votes.containsValue(2));
        assertEquals("1", text(header, R.id.num_votes));
        header.findViewById(R.id.tick2).performClick();
        waitFor(() -> text(card(), R.id.num_votes).equals("0"));
        assertEquals("0", text(header, R.id.num_votes));

        header.findViewById(R.id.image1).performClick();
        // image1 starts FullImageActivity for a result. That activity is built by hand from the
        // same intent, and its result is passed back to main with receiveResult.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity full = Robolectric.buildActivity(FullImageActivity.class, intent).setup().get();
        settle();
        ((ViewPager) full.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.tickButton).performClick();
        waitFor(() -> full.isFinishing());
        shadowOf(main).receiveResult(intent, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
        waitFor(() -> text(card(), R.id.num_votes).equals("1"));
        assertEquals("1", text(header, R.id.num_votes));
    }

    @Test
    public void theVotersListFollowsAVoter() throws Exception {
        post("feed/" + feedId + "/vote", bob, "image_index=1");
        start();
        card().findViewById(R.id.layout_voter).performClick();
        final View voters = screen("VoterFragment");
        waitFor(() -> rows(voters) == 1);
        View bobRow = row((ListView) voters.findViewById(R.id.listView), 0);
        assertEquals("Follow", text(bobRow, R.id.text_follow));
        // A follow that can't reach the server leaves the next tap a follow again.
        unreachable(() -> bobRow.findViewById(R.id.icon_follow).performClick());
        // The connection error alert is dismissed before the retry.
        alert(main.getString(R.string.connection_error_message)).dismiss();
        bobRow.findViewById(R.id.icon_follow).performClick();
        waitFor(() -> server.users.get(userId("Ann")).following.contains(userId("Bob")));
        waitFor(() -> text(row((ListView) voters.findViewById(R.id.listView), 0), R.id.text_follow).equals("Following"));
    }

    @Test
    public void commentsPageAndTakeANewCommentAReplyAndADelete() throws Exception {
        for (int i = 1; i <= 12; i++) post("feed/" + feedId + "/comment", bob, "content=Comment " + i);
        start();
        card().findViewById(R.id.layout_comment).performClick();
        final View comments = screen("CommentFragment");
        final ListView list = (ListView) comments.findViewById(R.id.listView);
        // Twelve comments give 11 entries: "Load Previous Comments" at row 0 and the 10 newest.
        // Clicking that row brings the count to 12, with Comment 1 first.
        waitFor(() -> list.getAdapter().getCount() == 11);
        assertEquals("Load Previous Comments", text(row(list, 0), R.id.content));
        row(list, 0).performClick();
        waitFor(() -> list.getAdapter().getCount() == 12);
        assertEquals("Comment 1", text(row(list, 0), R.id.textContent));

        // The new comment is added from the comment list and lands at its end, and the card's
        // total goes to 13.
        comments.findViewById(R.id.layoutAddComment).performClick();
        View add = screen("AddCommentFragment");
        ((EditText) add.findViewById(R.id.editComment)).setText("Mountains!");
        done();
        waitFor(() -> server.comments.values().stream().anyMatch(c -> c.content.equals("Mountains!")));
        waitFor(() -> text(row(list, list.getAdapter().getCount() - 1), R.id.textContent).equals("Mountains!"));
        assertEquals("13", text(card(), R.id.num_comments));

        // Reply is opened on Bob's Comment 12, second to last, and cancelled with the left button
        // before it is opened again.
        row(list, list.getAdapter().getCount() - 2).findViewById(R.id.buttonReply).performClick();
        screen("ReplyFragment");
        main.getSupportActionBar().getCustomView().findViewById(R.id.leftButton).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ReplyFragment") == null);
        row(list, list.getAdapter().getCount() - 2).findViewById(R.id.buttonReply).performClick();
        View reply = screen("ReplyFragment");
        EditText replyText = (EditText) reply.findViewById(R.id.editContent);
        // The field already holds a user tag for Bob. The server must receive that tag followed by
        // the typed "why?".
        replyText.setText(replyText.getText() + "why?");
        done();
        waitFor(() -> server.comments.values().stream().anyMatch(c -> c.content.equals("<user>Bob</user>why?")));

        // After the reply is added, Ann's "Mountains!" is second to last again, so its row offers
        // delete.
        waitFor(() -> text(row(list, list.getAdapter().getCount() - 2), R.id.textContent).equals("Mountains!"));
        row(list, list.getAdapter().getCount() - 2).findViewById(R.id.buttonDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.comments.values().stream().filter(c -> c.content.equals("Mountains!")).allMatch(c -> c.deleted));
        // 13 = 12 of Bob's + "Mountains!" + the reply − the deleted "Mountains!".
        waitFor(() -> text(card(), R.id.num_comments).equals("13"));
    }

    @Test
    public void aSecondPageOfCommentsKeepsOneLoadHeader() throws Exception {
        // With 25 comments, one click on the load row adds a page. The list then holds the 20
        // newest, 6 to 25, under one header, so Comment 6 sits at row 1.
        for (int i = 1; i <= 25; i++) post("feed/" + feedId + "/comment", bob, "content=Comment " + i);
        start();
        card().findViewById(R.id.layout_comment).performClick();
        final ListView list = (ListView) screen("CommentFragment").findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 11);
        row(list, 0).performClick();
        waitFor(() -> list.getAdapter().getCount() >= 21);
        settle();
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals("Comment 6", text(row(list, 1), R.id.textContent));
    }

    @Test
    public void aNameTagWithoutItsEndIsShownAsWrittenInARowUsedAgain() throws Exception {
        post("feed/" + feedId + "/comment", bob, "content=Sea");
        // The unclosed user tag is URL-encoded so the server stores it exactly as written.
        post("feed/" + feedId + "/comment", bob, "content=" + java.net.URLEncoder.encode("<user>Ann no end", "UTF-8"));
        start();
        card().findViewById(R.id.question).performClick();
        final ListView single = (ListView) screen("SingleQuestionFragment").findViewById(R.id.listView);
        waitFor(() -> single.getAdapter() != null && single.getAdapter().getCount() == 3);
        // With two comments there is no View All row, so row 1 is "Sea". Its view is passed as
        // convertView for the tagged comment, which must show its raw text.
        assertEquals("<user>Ann no end", text(single.getAdapter().getView(2, row(single, 1), single), R.id.textContent));
        main.onBackPressed();
        card().findViewById(R.id.layout_comment).performClick();
        final ListView list = (ListView) screen("CommentFragment").findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Here row 0 is "Sea", reused for position 1 of the comment list.
        assertEquals("<user>Ann no end", text(list.getAdapter().getView(1, row(list, 0), list), R.id.textContent));
    }

    @Test
    public void aQuestionOpenedWithItsDataShowsOneHeader() throws Exception {
        start();
        FeedModel feed = (FeedModel) ((ListView) frame.findViewById(R.id.listView)).getAdapter().getItem(0);
        // The fragment is given the FeedModel directly. With no comments its list holds only the
        // question, and there must be exactly one header view.
        main.getSupportFragmentManager().beginTransaction().add(R.id.main_frame, new SingleQuestionFragment(feed), "SingleQuestionFragment")
                .addToBackStack("SingleQuestionFragment").commit();
        final ListView list = (ListView) screen("SingleQuestionFragment").findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(1, list.getHeaderViewsCount());
    }

    @Test
    public void aFailedPageOfVotersComesOnTheNextScroll() throws Exception {
        // Twelve voters are more than a first page of 10.
        for (int i = 1; i <= 12; i++) {
            String voter = post("user/signin/facebook", "", "facebook_id=v" + i + "&fullname=Voter" + i + "&gender=1").getString("api_key");
            post("feed/" + feedId + "/vote", voter, "image_index=1");
        }
        start();
        card().findViewById(R.id.layout_voter).performClick();
        View voters = screen("VoterFragment");
        aFailedPageComesOnTheNextScroll(voters, (VoterFragment) main.getSupportFragmentManager().findFragmentByTag("VoterFragment"), 10, 12);
    }

    @Test
    public void theQuestionScreensComeBackWithWhatTheyShowAfterARestart() throws Exception {
        post("feed/" + feedId + "/comment", bob, "content=Sea");
        signedIn(RuntimeEnvironment.getApplication(), "ann", "Ann");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        frame = main.findViewById(R.id.main_frame);
        waitFor(() -> rows(frame) == 1);
        FeedModel feed = (FeedModel) ((ListView) frame.findViewById(R.id.listView)).getAdapter().getItem(0);
        // Built from the first comment of page 0 of the question's comments, read with Bob's key.
        CommentModel comment = new CommentModel(get("feed/" + feedId + "/comments?page=0", bob).getJSONArray("comments").getJSONObject(0));
        // Only the id and full name are set for the profile screen.
        UserModel user = new UserModel();
        user.userId = userId("Bob");
        user.fullname = "Bob";
        // Each screen is built with its arguments and the activity is restarted. The tests then
        // expect the recreated fragments, in the same order, to still hold their ids, texts,
        // hashtag and user.
        List<Fragment> made = restarted(controller, new SingleQuestionFragment(feedId), new SingleQuestionFragment(feed),
                new CommentFragment(feed), new AddCommentFragment(feed), new ReportFragment(feed), new ReportFragment(comment),
                new ReplyFragment(feed, comment), new VoterFragment(feedId), new QuestionHashtagFragment("travel"), new UserProfileFragment(user));
        assertEquals(feedId, ((SingleQuestionFragment) made.get(0)).feedId);
        assertEquals("Sea or mountains?", ((SingleQuestionFragment) made.get(1)).feed.question);
        assertEquals(feedId, ((CommentFragment) made.get(2)).feed.feedId);
        assertEquals(feedId, ((AddCommentFragment) made.get(3)).feed.feedId);
        assertEquals(feedId, ((ReportFragment) made.get(4)).feed.feedId);
        assertEquals("Sea", ((ReportFragment) made.get(5)).comment.content);
        assertEquals("Sea", ((ReplyFragment) made.get(6)).comment.content);
        assertEquals(feedId, ((VoterFragment) made.get(7)).feedId);
        assertEquals("travel", ((QuestionHashtagFragment) made.get(8)).hashtag);
        assertEquals("Bob", ((UserProfileFragment) made.get(9)).user.fullname);
    }

    @Test
    public void deletingOneOfThreeLoadedCommentsLeavesTwoRowsAndNoHeader() throws Exception {
        // Three comments fit without a load row. Deleting Ann's leaves two rows and no header,
        // with Mountains at row 1 and the card's total at 2.
        startWithThreeCommentsTheLastByAnn();
        card().findViewById(R.id.layout_comment).performClick();
        final ListView list = (ListView) screen("CommentFragment").findViewById(R.id.listView);
        deleteTheLastOfThree(list);
        waitFor(() -> text(card(), R.id.num_comments).equals("2"));
        assertEquals(0, list.getHeaderViewsCount());
        assertEquals("Mountains", text(row(list, 1), R.id.textContent));
    }

    @Test
    public void theQuestionScreensTotalFollowsADeleteInItsCommentListAndItsOwnAdds() throws Exception {
        startWithThreeCommentsTheLastByAnn();
        card().findViewById(R.id.question).performClick();
        final View question = screen("SingleQuestionFragment");
        final ListView single = (ListView) question.findViewById(R.id.listView);
        // Three comments give four entries, the header and the three; the View All row only
        // appears above three.
        waitFor(() -> single.getAdapter() != null && single.getAdapter().getCount() == 4);
        final View header = row(single, 0);
        header.findViewById(R.id.layout_comment).performClick();
        final ListView list = (ListView) screen("CommentFragment").findViewById(R.id.listView);
        deleteTheLastOfThree(list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(0, list.getHeaderViewsCount());
        main.onBackPressed();
        settle();
        // The delete made in the comment list changes the header's total to 2.
        assertEquals("2", text(header, R.id.num_comments));

        for (String comment : new String[] {"Lakes", "Hills"}) {
            question.findViewById(R.id.layoutAddComment).performClick();
            ((EditText) screen("AddCommentFragment").findViewById(R.id.editComment)).setText(comment);
            done();
            // Each add must close before the next starts, so every loop opens a fresh add screen.
            waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("AddCommentFragment") == null);
        }
        // Two adds from the question screen itself bring the total to 4, which is above three, so
        // the View All row shows (4).
        assertEquals("4", text(header, R.id.num_comments));
        assertEquals("View All Comments (4)", text(row(single, 1), R.id.content));
    }

    @Test
    public void aQuestionAndACommentAreReportedWithTheirReasons() throws Exception {
        post("feed/" + feedId + "/comment", bob, "content=Rude words");
        start();
        card().findViewById(R.id.buttonAlert).performClick();
        View report = screen("ReportFragment");
        report.findViewById(R.id.layoutReason).performClick();
        // Item 3 of the reason dialog is stored as [Spam]. The server keeps the kind, the id, the
        // bracketed reason and then the text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ((EditText) report.findViewById(R.id.editContent)).setText("buy now");
        done();
        waitFor(() -> server.reports.contains("question " + feedId + " [Spam]buy now"));
        // The success alert is closed with its positive button before the comment report.
        alert("This question is reported to the system successfully.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        settle();
        card().findViewById(R.id.layout_comment).performClick();
        final View comments = screen("CommentFragment");
        final ListView list = (ListView) comments.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        row(list, 0).findViewById(R.id.buttonAlert).performClick();
        View commentReport = screen("ReportFragment");
        ((EditText) commentReport.findViewById(R.id.editContent)).setText("mean");
        done();
        // The only comment's id, which the report key uses.
        int commentId = server.comments.keySet().iterator().next();
        // A comment reported without choosing a reason is stored as [Abusive].
        waitFor(() -> server.reports.contains("comment " + commentId + " [Abusive]mean"));
    }
}
