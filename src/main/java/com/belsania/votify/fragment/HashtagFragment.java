/*
 * Lets the user edit up to three hashtags, each in its own field with a live character counter,
 * and hands the non-empty ones back to the host activity. The tags arrive through the constructor,
 * are written to the bundle in onSaveInstanceState and read back in onCreateView, so they survive
 * the fragment being rebuilt. onCreateView also logs a screen view, sets up the shared action bar
 * header through updateHeaderMenu, and wires each field's watcher and editor listener. Header
 * clicks come back to onClick, which pops this fragment's back stack entry. The host activity must
 * implement UpdateStartVoteDelegate and NotifyUpdateMenuDelegate, because onClick and onDetach
 * cast it to them.
 */
package com.belsania.votify.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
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
import com.belsania.votify.delegate.NotifyUpdateMenuDelegate;
import com.belsania.votify.delegate.UpdateStartVoteDelegate;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class HashtagFragment extends SherlockFragment implements View.OnClickListener, HeaderMenuDelegate {

	TextView textHashtag1;
	TextView textHashtag2;
	TextView textHashtag3;
	EditText editHashtag1;
	EditText editHashtag2;
	EditText editHashtag3;
	/**
	 * Initial text for the three fields; they are read only when the view is built, and edits in
	 * the fields are not written back into them.
	 */
	String tag1, tag2, tag3;
	
	public HashtagFragment(String hashtag1, String hashtag2, String hashtag3)
	{
		tag1 = hashtag1;
		tag2 = hashtag2;
		tag3 = hashtag3;
	}

	/**
	 * The system rebuilds fragments through this no-argument constructor, so the tags stay null
	 * until onCreateView reads them from the saved state.
	 */
	public HashtagFragment() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys used here must match the ones onCreateView reads back.
		outState.putString("tag1", tag1);
		outState.putString("tag2", tag2);
		outState.putString("tag3", tag3);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A fragment that the system makes again gets its settings back from the saved state.
		if (savedInstanceState != null) {
			tag1 = savedInstanceState.getString("tag1");
			tag2 = savedInstanceState.getString("tag2");
			tag3 = savedInstanceState.getString("tag3");
		}
		View view = inflater.inflate(R.layout.fragment_hashtag, container, false);
		
		/* Tracking API */
		Tracker t = ((SVApplication)getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
		// Reports a view of this screen to the analytics tracker under the name set here.
		t.setScreenName("HashtagPage");
		t.send(new HitBuilders.AppViewBuilder().build());
		/* End Tracking API */
				
		updateHeaderMenu();
				
		// The counters are looked up first because each watcher below writes into them.
		textHashtag1 = (TextView)view.findViewById(R.id.textHashtag1);
		textHashtag2 = (TextView)view.findViewById(R.id.textHashtag2);
		textHashtag3 = (TextView)view.findViewById(R.id.textHashtag3);
		editHashtag1 = (EditText)view.findViewById(R.id.editHashtag1);
		editHashtag1.setText(tag1);
		editHashtag1.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows the current length against 14; typing "vote" gives "4 / 14". The watcher
				// only displays the count and does not stop longer input.
				textHashtag1.setText(s.length() + " / 14");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		editHashtag1.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A hardware Enter key arrives with a KeyEvent and is consumed after the keyboard
				// is hidden. IME actions that pass a null event fall through to false and keep
				// their default handling.
				if (event != null && (event.getKeyCode() ==KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(editHashtag1.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					return true;
				}
				return false;
			}
		});
		
		// Same wiring as the first field, with its own counter and its own window token for hiding
		// the keyboard.
		editHashtag2 = (EditText)view.findViewById(R.id.editHashtag2);
		editHashtag2.setText(tag2);
		editHashtag2.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				textHashtag2.setText(s.length() + " / 14");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		editHashtag2.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event != null && (event.getKeyCode() ==KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(editHashtag2.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					return true;
				}
				return false;
			}
		});
		
		// Same wiring again, for the third field and counter.
		editHashtag3 = (EditText)view.findViewById(R.id.editHashtag3);
		editHashtag3.setText(tag3);
		editHashtag3.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				textHashtag3.setText(s.length() + " / 14");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		editHashtag3.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event != null && (event.getKeyCode() ==KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(editHashtag3.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					return true;
				}
				return false;
			}
		});
		
		return view;
	}

	@Override
	public void onClick(View v) {
		// The Done and back buttons both get this listener in updateHeaderMenu.
		if(v.getId() == R.id.buttonDone)
		{
			InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
			// getCurrentFocus is null when no view has focus, so the keyboard is hidden only when
			// a view does.
			if(getActivity().getCurrentFocus() != null)
				inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			
			// Empty fields are dropped, so the list holds zero to three tags in field order. For
			// example, if only the third field is filled, the list has one element.
			ArrayList<String> hashTags = new ArrayList<String>();
			if(!editHashtag1.getText().toString().isEmpty())
				hashTags.add(editHashtag1.getText().toString());
			if(!editHashtag2.getText().toString().isEmpty())
				hashTags.add(editHashtag2.getText().toString());
			if(!editHashtag3.getText().toString().isEmpty())
				hashTags.add(editHashtag3.getText().toString());
			((UpdateStartVoteDelegate)getActivity()).updateHashtags(hashTags);
			// Pops back through the entry named HashtagFragment, inclusive, which removes this
			// fragment and anything pushed above it.
			getActivity().getSupportFragmentManager().popBackStack("HashtagFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		else if(v.getId() == R.id.leftButton)
		{
			// Back leaves without reporting the tags, so the activity keeps the ones it already
			// had.
			InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
			if(getActivity().getCurrentFocus() != null)
				inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			
			getActivity().getSupportFragmentManager().popBackStack("HashtagFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * Asks the activity to refresh its header once this fragment leaves, since updateHeaderMenu
	 * changed the shared action bar.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		((NotifyUpdateMenuDelegate)getActivity()).notifyUpdateMenu();
	}
	
	/**
	 * Changes the activity's custom action bar view: a text title replaces the image, the back and
	 * Done buttons are shown and routed to onClick, and the menu button and alert area are hidden.
	 */
	@Override
	public void updateHeaderMenu() {
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.textHeader).setVisibility(View.VISIBLE);
		((TextView)actionBar.getCustomView().findViewById(R.id.textHeader)).setText("Edit Hashtag");
		actionBar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setOnClickListener(this);
		actionBar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.buttonDone).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.buttonDone).setOnClickListener(this);
	}

}
