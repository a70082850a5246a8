/*
 * Tests the "Start a vote" composer, the fragment tagged "StartVoteFragment" inside MainActivity.
 * setUp writes four solid-colour JPEGs, lists their paths in StandIns.DevicePhotos and registers
 * it as the "media" content provider, signs Bob up on a fresh StubServer, signs Ann into the app
 * and opens the Start Vote tab. The helpers follow the order the UI needs. pickAndCrop chooses
 * images and clicks Done once per crop screen, writeQuestion returns text from QuestionActivity as
 * an activity result, and buttonPost sends the question. Assertions then read the StubServer's
 * feeds, images and users.
 */
package com.belsania.votify.fragment;

import static com.belsania.votify.StandIns.*;

import com.belsania.votify.StandIns;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.belsania.votify.R;
import com.belsania.votify.activity.MainActivity;
import com.belsania.votify.activity.QuestionActivity;
import com.belsania.votify.models.ImageModel;

import backend.StubServer;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Creating a question from the "Start a vote" tab.
 */
@RunWith(RobolectricTestRunner.class)
public class StartVoteFragmentTest {

    /**
     * Runs after every test, pass or fail.
     */
    @After
    public void tearDown() throws Exception {
        quiet();
    }

    StubServer server;
    ActivityController<MainActivity> controller;
    MainActivity main;
    String bob;

    @Before
    public void setUp() throws Exception {
        server = fresh();
        // paths is static, so it is cleared first to leave exactly the four photos written below.
        StandIns.DevicePhotos.paths.clear();
        for (int i = 0; i < 4; i++) {
            File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo" + i + ".jpg");
            BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
            // Colour 0x204080 times (i + 1): 0x204080, 0x408100, 0x60C180 and 0x810200, so each of
            // the four files differs.
            for (int x = 0; x < 400; x++) for (int y = 0; y < 400; y++) image.setRGB(x, y, 0x204080 * (i + 1));
            ImageIO.write(image, "jpg", photo);
            StandIns.DevicePhotos.paths.add(photo.getPath());
        }
        // The gallery grid lists the paths in DevicePhotos through this provider, registered under
        // the authority "media".
        Robolectric.setupContentProvider(StandIns.DevicePhotos.class, "media");
        bob = post("user/signin/facebook", "", "facebook_id=bob&fullname=Bob&gender=1").getString("api_key");
        signedIn(RuntimeEnvironment.getApplication(), "ann", "Ann");
        // The controller is kept for the restart test.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        settle();
        // Every helper below needs this tab open; composer() finds the fragment by tag and would
        // throw NullPointerException otherwise.
        main.findViewById(R.id.layoutStartVote).performClick();
        settle();
    }

    private View composer() {
        return main.getSupportFragmentManager().findFragmentByTag("StartVoteFragment").getView();
    }

    private void done() throws Exception {
        main.getSupportActionBar().getCustomView().findViewById(R.id.buttonDone).performClick();
        settle();
    }

    /**
     * Opens the gallery, picks the first count cells, clicks Done once to leave the gallery, then
     * once per picked image to pass each crop screen; count 4 means five Done clicks.
     */
    private void pickAndCrop(int count) throws Exception {
        composer().findViewById(R.id.layoutImages).performClick();
        settle();
        GridView grid = (GridView) main.findViewById(R.id.gridView);
        for (int i = 0; i < count; i++) pick(grid, i);
        done();
        for (int i = 0; i < count; i++) done();
    }

    /**
     * The composer starts QuestionActivity for a result, which Robolectric does not deliver by
     * itself. The test builds the editor from the captured intent, types, taps Done, checks that
     * it finishes, and passes its result code and intent back with receiveResult.
     */
    private void writeQuestion(String text) throws Exception {
        composer().findViewById(R.id.layoutQuestion).performClick();
        Intent editor = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity question = Robolectric.buildActivity(QuestionActivity.class, editor).setup().get();
        ((EditText) question.findViewById(R.id.editQuestion)).setText(text);
        ((QuestionActivity) question).getSupportActionBar().getCustomView().findViewById(R.id.buttonDone).performClick();
        assertTrue(question.isFinishing());
        shadowOf(main).receiveResult(editor, shadowOf(question).getResultCode(), shadowOf(question).getResultIntent());
    }

    /**
     * reduce((a, b) -> b) keeps the last feed in the map's iteration order; get() throws
     * NoSuchElementException when no feed exists.
     */
    private StubServer.Feed newest() {
        return server.feeds.values().stream().reduce((a, b) -> b).get();
    }

    @Test
    public void aPublicQuestionWithOneImageAndWithFourIsPostedAndHeadsTheFeed() throws Exception {
        pickAndCrop(1);
        writeQuestion("Is this blue?");
        composer().findViewById(R.id.layoutHashtags).performClick();
        settle();
        ((EditText) main.findViewById(R.id.editHashtag1)).setText("colour");
        ((EditText) main.findViewById(R.id.editHashtag2)).setText("#sky");
        // "#sky" was typed with a hash sign, but the stored tags read "[colour, sky]", so the
        // leading hash does not reach the server.
        done();
        composer().findViewById(R.id.layoutDuration).performClick();
        settle();
        main.findViewById(R.id.layoutDuration1).performClick();
        done();
        // The first duration option shows "1 Hour" and sets closedAt 60 * 60000 = 3,600,000 ms
        // after createdAt.
        assertEquals("1 Hour", text(composer(), R.id.textDuration));
        composer().findViewById(R.id.buttonPost).performClick();
        waitFor(() -> server.feeds.size() == 1);
        StubServer.Feed feed = newest();
        assertEquals("Is this blue?", feed.question);
        assertEquals(1, feed.numImages);
        assertEquals("[colour, sky]", feed.tags.toString());
        assertTrue(feed.isPublic);
        assertEquals(60 * 60000L, feed.closedAt - feed.createdAt);
        // Image keys are "q", the feed id, "_" and the 1-based image number.
        assertTrue(server.images.get("q" + feed.id + "_1").length > 0);
        final View frame = main.findViewById(R.id.main_frame);
        // After posting, the app shows PublicFragment with the new question as its only row.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("PublicFragment") != null && rows(frame) == 1);

        main.findViewById(R.id.layoutStartVote).performClick();
        settle();
        pickAndCrop(4);
        writeQuestion("Which one?");
        composer().findViewById(R.id.buttonPost).performClick();
        waitFor(() -> server.feeds.size() == 2 && rows(main.findViewById(R.id.main_frame)) == 2);
        assertEquals(4, newest().numImages);
        View top = row((ListView) main.findViewById(R.id.main_frame).findViewById(R.id.listView), 0);
        assertEquals("Which one?", text(top, R.id.question));
        // Only a four-image question is expected to have an image4 view in its row.
        assertNotNull(top.findViewById(R.id.image4));
    }

    @Test
    public void aQuestionForChosenFriendsReachesOnlyThem() throws Exception {
        int annId = com.belsania.votify.utils.SharedVariables.currentUser.userId;
        int bobId = server.users.values().iterator().next().id;
        String carol = post("user/signin/facebook", "", "facebook_id=carol&fullname=Carol&gender=2").getString("api_key");
        // Ann, using the app's own key, follows Bob, so he is the one entry in her friends list;
        // Carol follows no one and no one follows her.
        post("user/" + bobId + "/follow", com.belsania.votify.utils.SharedVariables.APIKEY, "");
        pickAndCrop(1);
        composer().findViewById(R.id.layoutFriendsVote).performClick();
        settle();
        final ListView friends = (ListView) main.findViewById(R.id.listView);
        waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 1);
        // Remember is set before Bob is ticked; the end of the test checks that the choice carries
        // over to the next question.
        main.findViewById(R.id.textRemember).performClick();
        friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0);
        done();
        assertEquals("Only friends I choose (1)", text(composer(), R.id.textFriendsVote));
        composer().findViewById(R.id.buttonPost).performClick();
        waitFor(() -> server.feeds.size() == 1);
        assertFalse(newest().isPublic);
        assertEquals("[" + bobId + "]", newest().selectedUserIds.toString());
        // Bob, who was chosen, gets error_code 0. Carol's public page is empty, and her single
        // fetch returns 1001 instead.
        assertEquals(0, get("feed/" + newest().id + "/single", bob).getInt("error_code"));
        assertEquals(0, get("feeds/public?page=0", carol).getJSONArray("feeds").length());
        assertEquals(1001, get("feed/" + newest().id + "/single", carol).getInt("error_code"));

        // The remembered friend is ticked again on the next question.
        main.findViewById(R.id.layoutStartVote).performClick();
        // The composer is opened again from the tab, so the friends list is loaded again.
        settle();
        composer().findViewById(R.id.layoutFriendsVote).performClick();
        settle();
        final ListView again = (ListView) main.findViewById(R.id.listView);
        waitFor(() -> again.getAdapter() != null && again.getAdapter().getCount() == 1);
        assertTrue(((com.belsania.votify.models.UserModel) again.getAdapter().getItem(0)).isSelected);
    }

    /**
     * Two picks give two crop screens. After the gallery's Done, the second Done moves to crop 2,
     * and leftButton goes back to crop 1, which is currentIndex 0. Two more Done clicks pass both
     * crops, and both images are still posted.
     */
    @Test
    public void backOnTheSecondCropReturnsToTheFirstImage() throws Exception {
        composer().findViewById(R.id.layoutImages).performClick();
        settle();
        GridView grid = (GridView) main.findViewById(R.id.gridView);
        pick(grid, 0);
        pick(grid, 1);
        done();
        done();
        main.getSupportActionBar().getCustomView().findViewById(R.id.leftButton).performClick();
        settle();
        assertEquals(0, ((CropFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_frame)).currentIndex);
        done();
        done();
        writeQuestion("Two?");
        composer().findViewById(R.id.buttonPost).performClick();
        waitFor(() -> server.feeds.size() == 1);
        assertEquals(2, newest().numImages);
    }

    @Test
    public void theQuestionEditorComesBackWithItsTextAfterARestart() throws Exception {
        // "Sea?" is 4 characters, so the counter reads "4 / 150".
        Intent editor = new Intent(main, QuestionActivity.class).putExtra("DEFAULT_QUESTION", "Sea?");
        ActivityController<QuestionActivity> question = Robolectric.buildActivity(QuestionActivity.class, editor).setup();
        assertEquals("4 / 150", text(question.get().findViewById(R.id.main_frame), R.id.textCount));
        // recreate() destroys the activity and builds it again, so the text must come back through
        // saved state.
        question.recreate();
        assertEquals("Sea?", text(question.get().findViewById(R.id.main_frame), R.id.editQuestion));
    }

    @Test
    public void theStartVoteScreensComeBackWithTheirChoicesAfterARestart() throws Exception {
        ArrayList<ImageModel> images = new ArrayList<ImageModel>();
        images.add(new ImageModel());
        // The second photo written in setUp.
        images.get(0).filepath = StandIns.DevicePhotos.paths.get(1);
        // restarted returns the rebuilt fragments in the order they were passed, which the indexes
        // below rely on.
        List<Fragment> made = restarted(controller, new HashtagFragment("sky", "sea", ""), new DurationFragment(4),
                new GalleryFragment(4, false), new CropFragment(images, 0, false));
        assertEquals("sea", ((HashtagFragment) made.get(0)).tag2);
        assertEquals(4, ((DurationFragment) made.get(1)).selectedOption);
        assertEquals(4, ((GalleryFragment) made.get(2)).maximumSelection);
        assertEquals(images.get(0).filepath, ((CropFragment) made.get(3)).images.get(0).filepath);
    }

    @Test
    public void postingWithoutAnImageIsRefused() throws Exception {
        // No image is picked, so posting is refused with a toast and the server stays empty.
        writeQuestion("No picture");
        composer().findViewById(R.id.buttonPost).performClick();
        settle();
        assertEquals("Please add at least one image.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.feeds.isEmpty());
    }
}
