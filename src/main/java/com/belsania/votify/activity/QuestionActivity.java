/*
 * Sets up a custom action bar with a fixed background colour, then puts a QuestionFragment seeded
 * with the incoming text into main_frame.
 */
package com.belsania.votify.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.belsania.votify.R;
import com.belsania.votify.fragment.QuestionFragment;

/**
 * Hosts the question editor for StartVoteFragment (request 4001). The text comes in and goes back
 * under "DEFAULT_QUESTION"; QuestionFragment sets the result itself.
 */
public class QuestionActivity extends SherlockFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_action_bar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#5bc2ce")));
        setContentView(R.layout.activity_main);

        // Only on first creation: after a restore, the fragment manager brings back the existing
        // QuestionFragment, and replacing it would discard its state for a fresh one built from
        // the intent.
        if (savedInstanceState == null) {
            // A missing extra becomes an empty string, so QuestionFragment never receives null.
            String question = getIntent().getStringExtra("DEFAULT_QUESTION");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_frame, new QuestionFragment(question == null ? "" : question)).commit();
        }
    }
}
