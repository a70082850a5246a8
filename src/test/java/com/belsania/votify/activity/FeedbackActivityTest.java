/*
 * Drives the feedback screen under Robolectric. A signed-in user opens the screen from the main
 * screen's feedback entry, types a message and taps Done. The test checks that the stub server
 * stored the message, then confirms the thanks dialog and expects the screen to finish. quiet()
 * runs after each test to end the shared setup.
 */
package com.belsania.votify.activity;

import static com.belsania.votify.StandIns.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.EditText;

import com.belsania.votify.R;

import backend.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @After
    public void tearDown() throws Exception {
        quiet();
    }

    @Test
    public void feedbackIsStoredAndTheThanksCloseTheScreen() throws Exception {
        StubServer server = fresh();
        signedIn(RuntimeEnvironment.getApplication(), "ann", "Ann");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.findViewById(R.id.layoutFeedback).performClick();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, nextStarted(main)).setup().get();
        // The screen is expected to run with no framework action bar, so getActionBar returns
        // null.
        assertNull(feedback.getActionBar());
        ((EditText) feedback.findViewById(R.id.editFeedback)).setText("Love it");
        feedback.findViewById(R.id.doneButton).performClick();
        waitFor(() -> server.feedback.size() == 1);
        // Only the ending is checked, because the stored entry has some prefix before ": " and
        // then the typed text.
        assertTrue(server.feedback.get(0).endsWith(": Love it"));
        // Closing is tied to the dialog's positive button, so the finishing check comes after that
        // click and a settle.
        alert("Thank you for your feedback.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(feedback.isFinishing());
    }
}
