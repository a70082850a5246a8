/*
 * Builds a CommentModel from JSON whose created_at is a UTC "yyyy-MM-dd HH:mm:ss" time a given
 * number of milliseconds in the past. The tests check that createdAt becomes a relative age in the
 * largest whole unit and that content keeps its markup unchanged.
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
public class CommentModelTest {

    /**
     * The format drops milliseconds, so the time written can be up to a second earlier than now
     * minus millis.
     */
    private static String ago(long millis) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject json = new JSONObject().put("comment_id", 1).put("user_id", 2).put("fullname", "Bob").put("avatar", "a")
                .put("content", "<user>Ann</user>hi").put("created_at", format.format(new Date(System.currentTimeMillis() - millis)));
        CommentModel comment = new CommentModel(json);
        assertEquals("<user>Ann</user>hi", comment.content);
        return comment.createdAt;
    }

    @Test
    public void theAgeIsShownInTheLargestWholeUnit() throws Exception {
        // 47 hours is 1 whole day, and 3 h 5 s is 3 whole hours. 90000 ms is 1.5 minutes, so it
        // shows 1 min. 20000 ms can read 20 or 21 seconds, because of the dropped milliseconds and
        // the time that passes before the check.
        assertEquals("1 day ago", ago(47 * 3600000L));
        assertEquals("3 hours ago", ago(3 * 3600000L + 5000));
        assertEquals("1 min ago", ago(90000));
        assertTrue(ago(20000).matches("2[01] seconds ago"));
    }
}
