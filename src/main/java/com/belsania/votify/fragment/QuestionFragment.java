/*
 * Lets the user edit the text of a question, starting from text passed to the constructor or
 * restored from saved state. A character counter under the field shows "length / 150" and updates
 * on each edit. The shared action bar is set to show an "Edit Question" title with a back button
 * and a Done button, both wired to onClick. Done hands the text back to the calling activity as
 * the DEFAULT_QUESTION extra with RESULT_OK; back closes it without setting a result, so the
 * caller gets RESULT_CANCELED. Both close the activity with no animation.
 */
package com.belsania.votify.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.delegate.HeaderMenuDelegate;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class QuestionFragment extends SherlockFragment implements View.OnClickListener, HeaderMenuDelegate{
	TextView textCount;
	EditText editQuestion;
	String predefinedQuestion;
	Typeface customFont;
	
	/**
	 * When the system rebuilds a fragment it uses the no-argument constructor, so the text given
	 * here survives only through the saved instance state.
	 */
	public QuestionFragment(String predefinedQuestion) {
		this.predefinedQuestion = predefinedQuestion;
	}

	public QuestionFragment() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the current preset text so a rebuilt fragment can read it back in onCreateView.
		outState.putString("predefinedQuestion", predefinedQuestion);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A fragment that the system makes again gets its settings back from the saved state.
		if (savedInstanceState != null) predefinedQuestion = savedInstanceState.getString("predefinedQuestion");
		
		// The header is set up before the layout is inflated; it uses only the activity's action
		// bar, not this fragment's views.
		updateHeaderMenu();
		customFont = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueLight.otf");
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_question, container, false);
		
		// Get tracker.
		Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(
		    SVApplication.TrackerName.APP_TRACKER);

		// Set screen name.
		t.setScreenName("EditQuestionPage");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
		
		textCount = (TextView) view.findViewById(R.id.textCount);
		textCount.setTypeface(customFont);
		editQuestion = (EditText) view.findViewById(R.id.editQuestion);
		editQuestion.setText(predefinedQuestion);
		editQuestion.setTypeface(customFont);
		editQuestion.requestFocus();
		// The counter starts at the preset text's length, and the watcher follows each edit.
		textCount.setText(predefinedQuestion.length() + " / 150");
		editQuestion.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// s is the whole current text, so the count is its full length: typing one letter
				// after "Hi" shows "3 / 150".
				textCount.setText(s.length()+ " / 150");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		InputMethodManager inputManager = 
                (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
		// Asks for the keyboard without forcing it.
		inputManager.showSoftInput(editQuestion, InputMethodManager.SHOW_IMPLICIT);
		
		
		return view;
	}

	@Override
	public void onClick(View v) {
		// The two buttons live in the action bar, not in this fragment's layout, and reach this
		// handler because updateHeaderMenu sets it on them.
		if (v.getId() == R.id.buttonDone) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("DEFAULT_QUESTION", editQuestion.getText().toString());
			getActivity().setResult(Activity.RESULT_OK, returnIntent);
			getActivity().finish();
			// Called right after finish, this turns off the closing animation.
			getActivity().overridePendingTransition(0, 0);
		} else if (v.getId() == R.id.leftButton) {
			getActivity().finish();
			getActivity().overridePendingTransition(0, 0);
		}
	}

	@Override
	public void updateHeaderMenu() {
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.textHeader).setVisibility(View.VISIBLE);
		((TextView)actionBar.getCustomView().findViewById(R.id.textHeader)).setText("Edit Question");
		actionBar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
		// The back and Done buttons are shared parts of the action bar, so the click listener is
		// set each time this screen sets up its header.
		actionBar.getCustomView().findViewById(R.id.leftButton).setOnClickListener(this);
		actionBar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.buttonDone).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.buttonDone).setOnClickListener(this);
	}
}
