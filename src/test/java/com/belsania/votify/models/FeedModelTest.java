/*
 * Checks how FeedModel turns a JSON question, in the shape the server's feed list sends, into the
 * label on its card: the closing time becomes a remaining-time label and an expiry flag, and the
 * '|' tag list is split into separate tag fields.
 */
package com.belsania.votify.models;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FeedModelTest {

    /**
     * Times are written in UTC as yyyy-MM-dd HH:mm:ss, so their milliseconds are dropped. The
     * question was created a minute ago and closes closesInMillis from now, which is negative for
     * one already closed.
     */
    private static JSONObject feed(long closesInMillis, String tags) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        return new JSONObject().put("feed_id", 1).put("user_id", 2).put("fullname", " Bob ").put("avatar", "a")
                .put("created_at", format.format(new Date(now - 60000))).put("question", "Q").put("tag_list", tags)
                .put("closed_at", format.format(new Date(now + closesInMillis))).put("total_votes", 1).put("total_comments", 0)
                .put("voted_index", -1).put("num_images", 2).put("image1", "i1").put("image2", "i2").put("image3", "").put("image4", "")
                .put("image1_vote", 1).put("image2_vote", 0).put("image3_vote", 0).put("image4_vote", 0);
    }

    @Test
    public void closingTimesAndTagsAreReadAsTheCardShowsThem() throws Exception {
        // Two days plus one minute, so the remaining time stays above 172,800,000 ms even after
        // the dropped milliseconds and the time the test takes; "food|cheese" fills only two of
        // the three tag fields.
        FeedModel open = new FeedModel(feed(2 * 86400000L + 60000, "food|cheese"));
        assertFalse(open.isExpired);
        assertEquals("2 days", open.closedAt);
        assertEquals("food", open.tag1);
        assertEquals("cheese", open.tag2);
        assertEquals("", open.tag3);
        assertEquals(2, open.numImages);

        // A minute past closing, with an empty tag list.
        FeedModel ended = new FeedModel(feed(-60000, ""));
        assertTrue(ended.isExpired);
        assertEquals("Ended", ended.closedAt);
        assertEquals("", ended.tag1);
    }
}
