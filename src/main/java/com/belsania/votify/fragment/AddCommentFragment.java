/*
 * Shows a feed's author, question, hashtags and date above a comment box, and posts the typed
 * comment when the action bar's Done button is tapped. onCreateView fills the views from the
 * FeedModel, and updateHeaderMenu routes the back and Done buttons to onClick. onClick builds an
 * APIWrapper with this fragment as its delegate, so onApiOpen shows the dialog made there and
 * onApiDone or onApiError dismiss it. On success the activity is told about the new comment and
 * given the new list, and the fragment pops itself off the back stack. On detach the activity is
 * asked to update its menu.
 */
package com.belsania.votify.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.activity.BaseActivity;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.delegate.HeaderMenuDelegate;
import com.belsania.votify.delegate.NotifyCommentAddedDelegate;
import com.belsania.votify.delegate.NotifyUpdateCommentListDelegate;
import com.belsania.votify.delegate.NotifyUpdateMenuDelegate;
import com.belsania.votify.models.FeedModel;
import com.belsania.votify.utils.APIEndpoint;
import com.belsania.votify.utils.APIWrapper;
import com.belsania.votify.utils.SharedVariables;
import com.belsania.votify.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host activity must implement NotifyCommentAddedDelegate, NotifyUpdateCommentListDelegate and
 * NotifyUpdateMenuDelegate and extend BaseActivity, because the callbacks cast getActivity() to
 * each of them.
 */
public class AddCommentFragment extends SherlockFragment implements View.OnClickListener, APIWrapperDelegate, HeaderMenuDelegate {
	
	/**
	 * The feed being commented on. It supplies the header fields and the feedId sent with the
	 * comment, and it is saved under the key "feed".
	 */
	FeedModel feed;

	ImageView avatar;
	TextView fullname;
	LinearLayout hashtagLayout;
	TextView question, tag1, tag2, tag3, createdAt;
	TextView textCount;
	EditText editComment;
	
	Typeface customFont;
	/**
	 * Created in onClick before the request starts. onApiOpen shows it and the other callbacks
	 * dismiss it, so it must exist before any callback fires.
	 */
	ProgressDialog progressDialog;
	DisplayImageOptions circularOptions;
	
	/**
	 * Used when the screen is opened. On recreation the system calls the no-argument constructor
	 * instead, and feed then comes back from the saved bundle.
	 */
	public AddCommentFragment(FeedModel feed) {
		super();
		this.feed = feed; 
	}

	public AddCommentFragment() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets a recreated fragment get the feed back in onCreateView. FeedModel must be
		// Serializable for this call.
		outState.putSerializable("feed", feed);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {    
		// A fragment that the system makes again gets its settings back from the saved state.
		if (savedInstanceState != null) feed = (FeedModel) savedInstanceState.getSerializable("feed");
		View view = inflater.inflate(R.layout.fragment_add_comment, container, false);
		
		// Google Analytics
		Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
		t.setScreenName("AddCommentPage");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		// Loaded from the app's assets and applied to each text view and the comment box below.
		customFont = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueLight.otf");
		
		// Called here so the action bar's back and Done buttons send their clicks to this
		// fragment's onClick.
		updateHeaderMenu();
		
		avatar = (ImageView) view.findViewById(R.id.avatar);
		fullname = (TextView) view.findViewById(R.id.fullname);
		question = (TextView) view.findViewById(R.id.question);
		tag1 = (TextView) view.findViewById(R.id.tag1);
		tag2 = (TextView) view.findViewById(R.id.tag2);
		tag3 = (TextView) view.findViewById(R.id.tag3);
		createdAt = (TextView) view.findViewById(R.id.created_at);
		hashtagLayout = (LinearLayout) view.findViewById(R.id.hashtagLayout);
		
		fullname.setTypeface(customFont);
		question.setTypeface(customFont);
		tag1.setTypeface(customFont);
		tag2.setTypeface(customFont);
		tag3.setTypeface(customFont);
		createdAt.setTypeface(customFont);
		
		fullname.setText("@" + feed.fullname);
		question.setText(feed.question);
		
		// The hashtag row is hidden only when all three tags are empty. The tags must be non-null,
		// since isEmpty is called on each.
		if (feed.tag1.isEmpty() && feed.tag2.isEmpty() && feed.tag3.isEmpty())
			hashtagLayout.setVisibility(View.GONE);
		else
			hashtagLayout.setVisibility(View.VISIBLE);
		
		// Each non-empty tag gets a # prefix, so a tag "food" shows as "#food". An empty tag
		// leaves its TextView with the layout's text.
		if (!feed.tag1.isEmpty())
			tag1.setText("#" + feed.tag1);
		
		if (!feed.tag2.isEmpty())
			tag2.setText("#" + feed.tag2);
		
		if (!feed.tag3.isEmpty())
			tag3.setText("#" + feed.tag3);
		
		createdAt.setText(feed.createdAt);
		
		// Rounds the avatar with a large corner radius. Stub, empty and error drawables cover
		// loading, a missing URI and failure, and images are cached in memory and on disk.
		circularOptions = new DisplayImageOptions.Builder()
		.displayer(new RoundedBitmapDisplayer(500))
		.showImageOnLoading(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
		
		ImageLoader.getInstance().displayImage(Utils.getAvatarURL(feed.avatar, 64), avatar, circularOptions, new SimpleImageLoadingListener());

		textCount = (TextView) view.findViewById(R.id.textCount);
		
		editComment = (EditText) view.findViewById(R.id.editComment);
		editComment.setTypeface(customFont);
		// The counter shows the current length against 150, so 12 typed characters read "12 /
		// 150". This watcher only reports the length; it does not cut the text.
		editComment.addTextChangedListener(new TextWatcher() {
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	textCount.setText(s.length() + " / 150");
		    }
		    
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}		    
		    public void afterTextChanged(Editable s) {}
		});
		
		return view;
	}

	@Override
	public void onClick(View v) {
		try {
			// Done branch: hides the keyboard, then sends the box's text as a comment on this
			// feed.
			if (v.getId() == R.id.buttonDone) {
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
				// getCurrentFocus is null when no view has focus, so the window token is read only
				// when one exists.
				if (getActivity().getCurrentFocus() != null)
				    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
				
				// This fragment is the delegate, so the request's progress and result come back
				// through the callbacks below.
				APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
				// The dialog is built before addComment because onApiOpen shows it. It is not
				// cancelable, so the user waits for the reply.
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage("Processing...");
				progressDialog.setCancelable(false);
				// The text is sent exactly as typed, including an empty string.
				api.addComment(feed.feedId, editComment.getText().toString());
				
				// Google Analytics
				Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
				t.send(new HitBuilders.EventBuilder().setCategory("Comments").setAction("Add").build());
			}
			else if (v.getId() == R.id.leftButton) {
				// Back branch: pops the back-stack entries down to and including the one named
				// "AddCommentFragment", the name CommentFragment adds it under.
				getActivity().getSupportFragmentManager().popBackStack("AddCommentFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}
		catch (Exception ex) {
			// A failure in either branch is printed and swallowed, and the screen stays as it was.
			ex.printStackTrace();
		}
	}

	@Override
	public void onApiOpen(APIEndpoint endPoint) {
		// Relies on onClick having created the dialog before the request started.
		progressDialog.show();
	}

	@Override
	public void onApiError(APIEndpoint endPoint, String error) {
		progressDialog.dismiss();
		// The error is only logged. The typed comment stays in the box, so the user can tap Done
		// again.
		Log.v("TAG", error);
	}

	@Override
	public void onApiDone(APIEndpoint endPoint, String response) {
		progressDialog.dismiss();
		Log.v("TAG", response);
		
		try {
			// Only add-comment replies are handled. An error_code of 0 means success; any other
			// code leaves the screen open with no message.
			if (endPoint == APIEndpoint.API_ADD_COMMENT) {
				JSONObject jResponse = new JSONObject(response);					
				int errorCode = jResponse.getInt("error_code");
				if (errorCode == 0) {
					// The reply carries the feed's comment list. The activity is told about the
					// new comment first, then given the list, and then this fragment pops itself.
					JSONArray jComments = jResponse.getJSONArray("comments");
					
					((NotifyCommentAddedDelegate) getActivity()).notifyCommentAdded(feed.feedId);					
					((NotifyUpdateCommentListDelegate) getActivity()).notifyUpdateCommentList(jComments);
					getActivity().getSupportFragmentManager().popBackStack("AddCommentFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}
		}
		catch (Exception ex) {
			// A malformed reply or a missing key throws JSONException, which is caught here, so
			// the fragment stays open.
			ex.printStackTrace();
		}
	}

	@Override
	public void onApi401Error(APIEndpoint endPoint) {
		// Logout runs only when a dialog exists, and onClick always creates one before it sends a
		// request.
		if (progressDialog != null) {
			progressDialog.dismiss();			
			((BaseActivity) getActivity()).logout();
		}
	}
	
	@Override
	public void onDetach() {
	    // After this screen detaches, the activity is asked to update its menu.
	    super.onDetach();
	    ((NotifyUpdateMenuDelegate) getActivity()).notifyUpdateMenu();
	}

	@Override
	public void updateHeaderMenu() {
		// Update Header Menu for Add Comment View
		com.actionbarsherlock.app.ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		// The action bar's custom view is also set up by CommentFragment, so every element is set
		// here. The title is the text "Add Comment", the image header, menu and alert are hidden,
		// and back and Done are shown and sent to onClick.
		actionBar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.textHeader).setVisibility(View.VISIBLE);
		((TextView) actionBar.getCustomView().findViewById(R.id.textHeader)).setText("Add Comment");
		actionBar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setOnClickListener(this);
		actionBar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.buttonDone).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.buttonDone).setOnClickListener(this);
	}
}
