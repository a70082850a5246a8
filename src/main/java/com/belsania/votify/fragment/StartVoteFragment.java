/*
 * Keeps the draft question in fields. Each editor hands its result back through an update method,
 * which stores it and calls showChoices to redraw the summary. The image, hashtag, duration and
 * friend editors are added over main_frame on the back stack, while the question text goes through
 * QuestionActivity. Posting builds request strings from the draft and calls createFeed with this
 * fragment as both the API and the upload-progress delegate. The progress dialog is made in post
 * and used by every callback after it. The tab rows replace this fragment in main_frame with the
 * other list screens.
 */
package com.belsania.votify.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.activity.BaseActivity;
import com.belsania.votify.activity.QuestionActivity;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.delegate.HeaderMenuDelegate;
import com.belsania.votify.delegate.UploadProgressDelegate;
import com.belsania.votify.models.ImageModel;
import com.belsania.votify.utils.APIEndpoint;
import com.belsania.votify.utils.APIWrapper;
import com.belsania.votify.utils.SharedVariables;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The "Start a vote" tab: the images, question, hashtags, duration and audience of a new question,
 * each edited on its own screen and handed back through the host's UpdateStartVoteDelegate, then
 * posted with createFeed.
 */
public class StartVoteFragment extends SherlockFragment implements View.OnClickListener, HeaderMenuDelegate, APIWrapperDelegate, UploadProgressDelegate {

	/**
	 * Minutes for each entry of DurationFragment's list, in the same order.
	 */
	static final int[] DURATION_MINUTES = { 15, 60, 720, 1440, 4320, 10080, 40320 };

	View view;
	/**
	 * showChoices draws only the first four images.
	 */
	ArrayList<ImageModel> images = new ArrayList<ImageModel>();
	String question = "";
	ArrayList<String> hashtags = new ArrayList<String>();
	/**
	 * The text and the index change together only in updateDuration. Index 3 maps through
	 * DURATION_MINUTES to 1440 minutes, which matches this default text.
	 */
	String durationText = "24 Hours";
	int durationIndex = 3;
	/**
	 * User ids, joined with commas for the request when the question is not public.
	 */
	ArrayList<String> selectedFriends = new ArrayList<String>();
	/**
	 * Set true by a public tap or an empty friend selection; set false only when
	 * updateSelectedFriends receives ids.
	 */
	boolean isPublic = true;
	/**
	 * Made only in post(), so a callback that arrives before any post would find it null.
	 */
	ProgressDialog progressDialog;

	public StartVoteFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_start_vote, container, false);
		updateHeaderMenu();
		// Every id must exist in fragment_start_vote, or findViewById returns null and
		// setOnClickListener throws.
		int[] clickable = { R.id.layoutPublic, R.id.layoutFriends, R.id.layoutMyQuestions, R.id.layoutImages,
				R.id.layoutQuestion, R.id.layoutHashtags, R.id.layoutDuration, R.id.layoutPublicVote,
				R.id.layoutFriendsVote, R.id.buttonPost };
		for (int id : clickable) {
			view.findViewById(id).setOnClickListener(this);
		}
		showChoices();
		return view;
	}

	@Override
	public void onClick(View v) {
		// A transaction is begun for every click, but only the branches that use it commit it.
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		switch (v.getId()) {
		case R.id.layoutPublic:
			ft.replace(R.id.main_frame, new PublicFragment(), "PublicFragment").commit();
			break;
		case R.id.layoutFriends:
			ft.replace(R.id.main_frame, new FriendsFragment(), "FriendsFragment").commit();
			break;
		case R.id.layoutMyQuestions:
			ft.replace(R.id.main_frame, new MyQuestionsFragment(), "MyQuestionsFragment").commit();
			break;
		case R.id.layoutImages:
			// Added rather than replaced, so this fragment and its draft stay underneath and Back
			// returns to them.
			ft.add(R.id.main_frame, new GalleryFragment(4, false)).addToBackStack("GalleryFragment").commit();
			break;
		case R.id.layoutQuestion:
			Intent intent = new Intent(getActivity(), QuestionActivity.class);
			intent.putExtra("DEFAULT_QUESTION", question);
			// Started from the activity rather than this fragment, so the result with code 4001
			// arrives in the activity's onActivityResult.
			getActivity().startActivityForResult(intent, 4001);
			break;
		case R.id.layoutHashtags:
			// Missing entries go as empty strings; for example, hashtags [a] gives the editor a,
			// "", "".
			ft.add(R.id.main_frame, new HashtagFragment(hashtag(0), hashtag(1), hashtag(2))).addToBackStack("HashtagFragment").commit();
			break;
		case R.id.layoutDuration:
			// The current index is passed so the editor can preselect it.
			ft.add(R.id.main_frame, new DurationFragment(durationIndex)).addToBackStack("DurationFragment").commit();
			break;
		case R.id.layoutPublicVote:
			isPublic = true;
			showChoices();
			break;
		case R.id.layoutFriendsVote:
			ft.add(R.id.main_frame, new SelectFriendsFragment()).addToBackStack("SelectFriendsFragment").commit();
			break;
		case R.id.buttonPost:
			post();
			break;
		}
	}

	private String hashtag(int index) {
		return index < hashtags.size() ? hashtags.get(index) : "";
	}

	/**
	 * createFeed needs at least one image, so a question without one is refused here.
	 */
	private void post() {
		if (images.isEmpty()) {
			Toast.makeText(getActivity(), "Please add at least one image.", Toast.LENGTH_SHORT).show();
			return;
		}
		// Each tag is stripped of # and surrounding blanks, blanks are dropped, and the rest are
		// joined with |. For example, [#cat, "", " dog "] gives cat|dog.
		String tagList = "";
		for (String tag : hashtags) {
			String plain = tag.replace("#", "").trim();
			if (!plain.isEmpty()) tagList += (tagList.isEmpty() ? "" : "|") + plain;
		}
		// The location is the locality and country name when an address is known, and an empty
		// string otherwise.
		String location = "";
		if (SharedVariables.currentAddress != null) {
			location = SharedVariables.currentAddress.getLocality() + ", " + SharedVariables.currentAddress.getCountryName();
		}
		// A public question sends no ids, even if friends were chosen before switching back to
		// public.
		String selectedIds = isPublic ? "" : TextUtils.join(",", selectedFriends);

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Posting...");
		// A horizontal bar from 0 to 100, fed by the upload percentages in onProgressUpdate.
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setCancelable(false);
		// The dialog is not shown here; it appears when onApiOpen fires.
		APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this, this);
		// The duration goes as minutes, so index 3 sends 1440. A public question sends 1 and a
		// friends-only question sends 0.
		api.createFeed(question, tagList, DURATION_MINUTES[durationIndex], images, isPublic ? 1 : 0, location, selectedIds);
	}

	private void showChoices() {
		// Update methods can run before onCreateView; they then only store the value.
		if (view == null) return;
		int[] thumbs = { R.id.imageChoice1, R.id.imageChoice2, R.id.imageChoice3, R.id.imageChoice4 };
		for (int i = 0; i < thumbs.length; i++) {
			ImageView thumb = (ImageView) view.findViewById(thumbs[i]);
			// Slots beyond the image count, and images with no cropped thumb, are cleared so that
			// old thumbnails do not linger.
			if (i < images.size() && images.get(i).croppedThumb != null) {
				thumb.setImageBitmap(images.get(i).croppedThumb);
			} else {
				thumb.setImageDrawable(null);
			}
		}
		((TextView) view.findViewById(R.id.textQuestion)).setText(question.isEmpty() ? "Ask your question" : question);
		String tags = "";
		// Each tag is shown with exactly one leading #; for example, [#cat, dog] shows #cat #dog.
		for (String tag : hashtags) tags += "#" + tag.replace("#", "") + " ";
		((TextView) view.findViewById(R.id.textHashtags)).setText(tags.isEmpty() ? "Add hashtags" : tags.trim());
		((TextView) view.findViewById(R.id.textDuration)).setText(durationText);
		((ImageView) view.findViewById(R.id.imagePublicVote)).setImageResource(isPublic ? R.drawable.check_icon : android.R.color.transparent);
		((ImageView) view.findViewById(R.id.imageFriendsVote)).setImageResource(isPublic ? android.R.color.transparent : R.drawable.check_icon);
		((TextView) view.findViewById(R.id.textFriendsVote)).setText(
				isPublic ? "Only friends I choose" : "Only friends I choose (" + selectedFriends.size() + ")");
	}

	public void updateQuestion(String text) {
		// Null is stored as empty, so the isEmpty checks here and in showChoices hold.
		question = text == null ? "" : text;
		showChoices();
	}

	public void updateHashtags(ArrayList<String> hashtags) {
		// The list is stored as passed, not copied, so later changes by the caller show here too.
		this.hashtags = hashtags;
		showChoices();
	}

	public void updateDuration(String text, int index) {
		durationText = text;
		durationIndex = index;
		showChoices();
	}

	public void updateImages(ArrayList<ImageModel> imageModels) {
		images = imageModels;
		showChoices();
	}

	public void updateSelectedFriends(ArrayList<String> userIds) {
		selectedFriends = userIds;
		// An empty selection turns the question back to public.
		isPublic = userIds.isEmpty();
		showChoices();
	}

	@Override
	public void updateHeaderMenu() {
		// Restores the main-tab header: logo image and menu button, with no back or done button.
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.textHeader).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.buttonDone).setVisibility(View.GONE);
	}

	@Override
	public void onProgressUpdate(int currentPercent) {
		// The percentage shows against the maximum of 100 set in post.
		progressDialog.setProgress(currentPercent);
	}

	@Override
	public void onApiOpen(APIEndpoint endPoint) {
		progressDialog.show();
	}

	@Override
	public void onApiError(APIEndpoint endPoint, String error) {
		progressDialog.dismiss();
		// The error is only logged, and the user sees no message.
		Log.v("TAG", error);
	}

	/**
	 * A posted question opens the public feed, which loads it at its top.
	 */
	@Override
	public void onApiDone(APIEndpoint endPoint, String response) {
		progressDialog.dismiss();
		try {
			// The feed screen replaces this one, so the draft is gone after a successful post.
			if (new JSONObject(response).getInt("error_code") == 0) {
				getActivity().getSupportFragmentManager().beginTransaction()
						.replace(R.id.main_frame, new PublicFragment(), "PublicFragment").commit();
			} else {
				Toast.makeText(getActivity(), "Your question could not be posted.", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			// An unreadable response leaves this screen up with no message.
			ex.printStackTrace();
		}
	}

	@Override
	public void onApi401Error(APIEndpoint endPoint) {
		// A 401 signs the user out through BaseActivity.
		progressDialog.dismiss();
		((BaseActivity) getActivity()).logout();
	}
}
