/*
 * Lets the user pick one of seven vote durations from a list of rows and shows a check mark on the
 * chosen row. selectedOption holds the index and lastSelected holds the check image now marked, so
 * each tap clears the old mark before setting the new one. Done passes the label and index to the
 * host activity through UpdateStartVoteDelegate and pops the back stack through the entry named
 * DurationFragment; Back pops the same way without passing anything. Row taps and the shared
 * action bar's Back and Done all go through onClick.
 */
package com.belsania.votify.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public class DurationFragment extends SherlockFragment implements
		View.OnClickListener, HeaderMenuDelegate {
	/**
	 * Index into durations of the chosen option; each row tap updates it, and Done sends it.
	 */
	int selectedOption;
	/**
	 * The index order must match layoutDuration0-6, imageDuration0-6 and the selectedOption values.
	 */
	final String[] durations = { "15 Minutes", "1 Hour", "12 Hours",
			"24 Hours", "3 Days", "7 Days", "28 Days" };
	/**
	 * The check image that now shows the mark; each row tap clears it first, so it must be set
	 * before any tap.
	 */
	ImageView lastSelected;
	ImageView imageDuration0, imageDuration1, imageDuration2, imageDuration3,
			imageDuration4, imageDuration5, imageDuration6;
	RelativeLayout layoutDuration0, layoutDuration1, layoutDuration2,
			layoutDuration3, layoutDuration4, layoutDuration5, layoutDuration6;

	/**
	 * selectedOption must be between 0 and 6. Any other value leaves lastSelected null when the
	 * view is built.
	 */
	public DurationFragment(int selectedOption) {
		super();
		this.selectedOption = selectedOption;
	}

	/**
	 * Used when the system recreates the fragment; selectedOption stays 0 until onCreateView
	 * restores it.
	 */
	public DurationFragment() {
	}

	/**
	 * Only the index needs saving; onCreateView rebuilds the views and lastSelected from it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selectedOption", selectedOption);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A fragment that the system makes again gets its settings back from the saved state.
		if (savedInstanceState != null) selectedOption = savedInstanceState.getInt("selectedOption");
		View view = inflater.inflate(R.layout.fragment_duration, container,
				false);
        // Reports this screen as DurationPage to the analytics tracker each time the view is
        // built.
        Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(
                SVApplication.TrackerName.APP_TRACKER);
        
        t.setScreenName("DurationPage");
        t.send(new HitBuilders.AppViewBuilder().build());
		// Points the shared action bar's Back and Done at this fragment's onClick.
		updateHeaderMenu();
		// Each of the seven rows sends its taps to onClick, which tells them apart by view id.
		layoutDuration0 = (RelativeLayout) view
				.findViewById(R.id.layoutDuration0);
		layoutDuration0.setOnClickListener(this);
		layoutDuration1 = (RelativeLayout) view
				.findViewById(R.id.layoutDuration1);
		layoutDuration1.setOnClickListener(this);
		layoutDuration2 = (RelativeLayout) view
				.findViewById(R.id.layoutDuration2);
		layoutDuration2.setOnClickListener(this);
		layoutDuration3 = (RelativeLayout) view
				.findViewById(R.id.layoutDuration3);
		layoutDuration3.setOnClickListener(this);
		layoutDuration4 = (RelativeLayout) view
				.findViewById(R.id.layoutDuration4);
		layoutDuration4.setOnClickListener(this);
		layoutDuration5 = (RelativeLayout) view
				.findViewById(R.id.layoutDuration5);
		layoutDuration5.setOnClickListener(this);
		layoutDuration6 = (RelativeLayout) view
				.findViewById(R.id.layoutDuration6);
		layoutDuration6.setOnClickListener(this);
		imageDuration0 = (ImageView) view.findViewById(R.id.imageDuration0);
		imageDuration1 = (ImageView) view.findViewById(R.id.imageDuration1);
		imageDuration2 = (ImageView) view.findViewById(R.id.imageDuration2);
		imageDuration3 = (ImageView) view.findViewById(R.id.imageDuration3);
		imageDuration4 = (ImageView) view.findViewById(R.id.imageDuration4);
		imageDuration5 = (ImageView) view.findViewById(R.id.imageDuration5);
		imageDuration6 = (ImageView) view.findViewById(R.id.imageDuration6);
		// Marks the given or restored option; for example, selectedOption 3 checks imageDuration3,
		// the 24 Hours row.
		if (selectedOption == 0)
			lastSelected = imageDuration0;
		else if (selectedOption == 1)
			lastSelected = imageDuration1;
		else if (selectedOption == 2)
			lastSelected = imageDuration2;
		else if (selectedOption == 3)
			lastSelected = imageDuration3;
		else if (selectedOption == 4)
			lastSelected = imageDuration4;
		else if (selectedOption == 5)
			lastSelected = imageDuration5;
		else if (selectedOption == 6)
			lastSelected = imageDuration6;
		lastSelected.setImageResource(R.drawable.check_icon);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonDone) {
			// Closes the soft keyboard if any view in the activity has focus; without a focused
			// view there is no window token to pass.
			InputMethodManager inputManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (getActivity().getCurrentFocus() != null) {
				inputManager.hideSoftInputFromWindow(getActivity()
						.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			((UpdateStartVoteDelegate) getActivity()).updateDuration(
					durations[selectedOption], selectedOption);

			// The activity receives the choice before the pop, for example 7 Days and 5; the pop
			// then removes the DurationFragment entry and everything above it.
			getActivity().getSupportFragmentManager().popBackStack(
					"DurationFragment",
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else if (v.getId() == R.id.layoutDuration0) {
			// Each row branch clears the old check mark, moves lastSelected and checks the new
			// image; a tap on row 5 after row 2 unchecks imageDuration2 and checks imageDuration5.
			selectedOption = 0;
			lastSelected.setImageResource(android.R.color.transparent);
			lastSelected = imageDuration0;
			lastSelected.setImageResource(R.drawable.check_icon);
		} else if (v.getId() == R.id.layoutDuration1) {
			selectedOption = 1;
			lastSelected.setImageResource(android.R.color.transparent);
			lastSelected = imageDuration1;
			lastSelected.setImageResource(R.drawable.check_icon);
		} else if (v.getId() == R.id.layoutDuration2) {
			selectedOption = 2;
			lastSelected.setImageResource(android.R.color.transparent);
			lastSelected = imageDuration2;
			lastSelected.setImageResource(R.drawable.check_icon);
		} else if (v.getId() == R.id.layoutDuration3) {
			selectedOption = 3;
			lastSelected.setImageResource(android.R.color.transparent);
			lastSelected = imageDuration3;
			lastSelected.setImageResource(R.drawable.check_icon);
		} else if (v.getId() == R.id.layoutDuration4) {
			selectedOption = 4;
			lastSelected.setImageResource(android.R.color.transparent);
			lastSelected = imageDuration4;
			lastSelected.setImageResource(R.drawable.check_icon);
		} else if (v.getId() == R.id.layoutDuration5) {
			selectedOption = 5;
			lastSelected.setImageResource(android.R.color.transparent);
			lastSelected = imageDuration5;
			lastSelected.setImageResource(R.drawable.check_icon);
		} else if (v.getId() == R.id.layoutDuration6) {
			selectedOption = 6;
			lastSelected.setImageResource(android.R.color.transparent);
			lastSelected = imageDuration6;
			lastSelected.setImageResource(R.drawable.check_icon);
		} else if (v.getId() == R.id.leftButton) {
			// Back leaves the same way as Done but never calls updateDuration, so a choice made on
			// this screen is not passed on.
			getActivity().getSupportFragmentManager().popBackStack(
					"DurationFragment",
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * Tells the host activity to refresh its menu whenever this fragment is detached.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		((NotifyUpdateMenuDelegate) getActivity()).notifyUpdateMenu();
	}

	@Override
	public void updateHeaderMenu() {
		// Sets up the shared action bar with the Select Duration title, shows Back and Done, and
		// hides the header image, menu button and alert area; setting the listeners replaces any
		// earlier ones.
		ActionBar actionbar = getSherlockActivity().getSupportActionBar();
		actionbar.getCustomView().findViewById(R.id.imageHeader)
				.setVisibility(View.GONE);
		actionbar.getCustomView().findViewById(R.id.textHeader)
				.setVisibility(View.VISIBLE);
		((TextView) actionbar.getCustomView().findViewById(R.id.textHeader))
				.setText("Select Duration");
		actionbar.getCustomView().findViewById(R.id.menuButton)
				.setVisibility(View.GONE);
		actionbar.getCustomView().findViewById(R.id.leftButton)
				.setVisibility(View.VISIBLE);
		actionbar.getCustomView().findViewById(R.id.leftButton)
				.setOnClickListener(this);
		actionbar.getCustomView().findViewById(R.id.layoutAlert)
				.setVisibility(View.GONE);
		actionbar.getCustomView().findViewById(R.id.buttonDone)
				.setVisibility(View.VISIBLE);
		actionbar.getCustomView().findViewById(R.id.buttonDone)
				.setOnClickListener(this);
	}
}
