/*
 * Drives APIWrapper against the in-memory server that fresh() returns, and checks what reaches its
 * APIWrapperDelegate in three cases: a key the server rejects, a host nothing answers on, and a
 * question upload whose images must then be readable through Utils' URLs. Every callback is
 * appended to heard in the order it arrives. The tests wait until heard reaches an expected size
 * before they assert. The upload test also reads the server's maps directly to see what was
 * stored.
 */
package com.belsania.votify.utils;

import static com.belsania.votify.StandIns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;

import com.belsania.votify.R;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.delegate.UploadProgressDelegate;
import com.belsania.votify.models.ImageModel;

import backend.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's requests, their answers and their failures.
 */
@RunWith(RobolectricTestRunner.class)
public class APIWrapperTest {

    @After
    public void tearDown() throws Exception {
        quiet();
    }
    StubServer server;
    Context context;
    /**
     * The callback log. A successful reply is stored as its raw body, a failure as "error " plus
     * its message, and a 401 as "401"; onApiOpen adds nothing.
     */
    final List<String> heard = new ArrayList<String>();

    final APIWrapperDelegate listener = new APIWrapperDelegate() {
        public void onApiOpen(APIEndpoint endPoint) {
        }

        public void onApiError(APIEndpoint endPoint, String error) {
            heard.add("error " + error);
        }

        public void onApiDone(APIEndpoint endPoint, String response) {
            heard.add(response);
        }

        public void onApi401Error(APIEndpoint endPoint) {
            heard.add("401");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = fresh();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aRejectedKeyIsReportedOnceAndHoldsBackFurtherRequests() throws Exception {
        // route answers an unknown key with status 401 before it looks at the path. The first
        // request must therefore log exactly one "401", and the later getPublicFeeds must add
        // nothing after settle(): no reply and no second 401.
        APIWrapper api = new APIWrapper(context, "bad", listener);
        api.countNewNotifications();
        waitFor(() -> heard.size() == 1);
        api.getPublicFeeds(0);
        settle();
        assertEquals(Arrays.asList("401"), heard);
    }

    @Test
    public void anUnreachableServerShowsTheConnectionAlert() throws Exception {
        String host = APIWrapper.API_HOST;
        // API_HOST is static and read by every wrapper, so it is pointed at a local port with
        // nothing expected to listen. The finally block puts it back; without that, later tests
        // would keep failing to connect.
        APIWrapper.API_HOST = "http://127.0.0.1:1/v1/";
        try {
            new APIWrapper(context, "key", listener).getPublicFeeds(0);
            waitFor(() -> heard.size() == 1);
            // Offline, a post is still tried, and its failure still reaches the listener.
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            new APIWrapper(context, "key", listener).follow(1);
            waitFor(() -> heard.size() == 2);
        } finally {
            APIWrapper.API_HOST = host;
        }
        assertEquals("error No connection to the server", heard.get(0));
        assertEquals("error No connection to the server", heard.get(1));
        // Besides the two listener errors, the wrapper must also leave an alert whose message is
        // the connection_error_message string.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.connection_error_message), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void aNewQuestionUploadsWithProgressAndItsImagesAreServedWhereUtilsPoints() throws Exception {
        // Signs in through the server directly, which creates Ann and hands back an api_key it
        // will accept for the wrapper below.
        String key = post("user/signin/facebook", "", "facebook_id=ann&fullname=Ann&gender=1").getString("api_key");
        ImageModel image = new ImageModel();
        // Crop values for the first image. The server reads them as x1, y1 and size1 into
        // crops[0], so they must come back as 20, 15 and 30.
        image.originalImage = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.x = 20;
        image.y = 15;
        image.size = 30;
        final List<Integer> progress = new ArrayList<Integer>();
        APIWrapper api = new APIWrapper(context, key, listener, new UploadProgressDelegate() {
            public void onProgressUpdate(int currentPercent) {
                progress.add(currentPercent);
            }
        });
        api.createFeed("Which?", "a|b", 60, Arrays.asList(image), 1, "Lisbon", null);
        waitFor(() -> heard.size() == 1);
        // createFeed answers with feed_id and error_code 0, so the first logged body gives the new
        // question's id.
        int feedId = new JSONObject(heard.get(0)).getInt("feed_id");
        assertEquals(100, (int) progress.get(progress.size() - 1));
        StubServer.Feed feed = server.feeds.get(feedId);
        assertEquals(Arrays.asList(20, 15, 30), Arrays.asList(feed.crops[0][0], feed.crops[0][1], feed.crops[0][2]));
        assertEquals("Lisbon", feed.location);

        // The server keeps a question's first image under q<id>_1. The thumb URL (by feed id) and
        // the original URL (by name) must both serve exactly those bytes.
        byte[] stored = server.images.get("q" + feedId + "_1");
        assertArrayEquals(stored, read(Utils.getQuestionThumbURL(feedId)));
        assertArrayEquals(stored, read(Utils.getQuestionOriginalImageURL("q" + feedId + "_1")));
        // An avatar with nothing stored still gets the server's placeholder PNG, so any non-empty
        // body passes.
        assertTrue(read(Utils.getAvatarURL("", 64)).length > 0);

        // The same wrapper's next post sends what that post holds: here a new avatar.
        api.updateProfile("Ann", "", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 1, null, "", "", "", true, true, true);
        waitFor(() -> heard.size() == 2);
        // The new avatar must be stored under avatar_ plus the id of the first user in the
        // server's map, the one signed in above.
        assertTrue(server.images.containsKey("avatar_" + server.users.values().iterator().next().id));
    }

    /**
     * Opens the URL and returns its whole body, read with the server's readAll loop; the stream is
     * closed on both success and failure.
     */
    private static byte[] read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return StubServer.readAll(in);
        }
    }
}
