/*
 * Lets the user write a reply to one comment on a feed item and post it to that item as a new
 * comment through APIWrapper. The text box always starts with the author's "@name " prefix: a
 * TextWatcher puts the prefix back whenever an edit breaks it, and a counter shows the current
 * length. On Done, the prefix is replaced with <user> markup and sent with addComment. A
 * successful reply is reported to the host activity through its delegate interfaces, together with
 * the comment list from the response, and the fragment then pops itself off the back stack. The
 * header shows a title with back and Done buttons, both handled in onClick.
 */
package com.belsania.votify.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.activity.BaseActivity;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.delegate.HeaderMenuDelegate;
import com.belsania.votify.delegate.NotifyCommentAddedDelegate;
import com.belsania.votify.delegate.NotifyUpdateCommentListDelegate;
import com.belsania.votify.delegate.NotifyUpdateMenuDelegate;
import com.belsania.votify.models.CommentModel;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReplyFragment extends SherlockFragment implements View.OnClickListener, APIWrapperDelegate, HeaderMenuDelegate {
	
	TextView textFullname, textComment, textCreatedAt, textCount;
	ImageView imageAvatar;
	EditText editContent;
	
	/**
	 * feed supplies the id the reply is posted to; comment supplies the author, text and date
	 * shown above the editor. Both are saved as Serializable.
	 */
	FeedModel feed;
	CommentModel comment;
	
	ProgressDialog progressDialog;
	DisplayImageOptions circularOptions;
	
	Typeface customFont;
	
	String replyContent;
	
	/**
	 * After the system recreates the fragment through the no-argument constructor below, feed and
	 * comment come from the saved state instead.
	 */
	public ReplyFragment(FeedModel feed, CommentModel comment) {
		this.feed = feed;
		this.comment = comment;
	}

	public ReplyFragment() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("feed", feed);
		outState.putSerializable("comment", comment);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A fragment that the system makes again gets its settings back from the saved state.
		if (savedInstanceState != null) {
			feed = (FeedModel) savedInstanceState.getSerializable("feed");
			comment = (CommentModel) savedInstanceState.getSerializable("comment");
		}
		
		View view = inflater.inflate(R.layout.fragment_reply_comment, container, false);
		Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);

		t.setScreenName("ReplyPage");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		updateHeaderMenu();
		
		customFont = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueLight.otf");
		
		imageAvatar = (ImageView)view.findViewById(R.id.avatar);
		textFullname = (TextView)view.findViewById(R.id.fullname);
		textComment = (TextView)view.findViewById(R.id.comment);
		textCreatedAt = (TextView)view.findViewById(R.id.created_at);
		
		textFullname.setTypeface(customFont);
		textComment.setTypeface(customFont);
		textCreatedAt.setTypeface(customFont);
		
		textFullname.setText("@" + comment.fullname);
		textComment.setText(comment.content);
		textCreatedAt.setText(comment.createdAt);
		
		// The large corner radius of the library's RoundedBitmapDisplayer rounds the avatar into a
		// circle; the stub, empty and error drawables cover loading, a missing URL and a failed
		// load.
		circularOptions = new DisplayImageOptions.Builder()
		.displayer(new RoundedBitmapDisplayer(500)) 
		.showImageOnLoading(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error) 
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
		
		// The avatar URL is built by Utils.getAvatarURL with a size of 64.
		ImageLoader.getInstance().displayImage(Utils.getAvatarURL(comment.avatar, 64), imageAvatar, circularOptions, new SimpleImageLoadingListener());
		
		textCount = (TextView)view.findViewById(R.id.textCount);
		
		// The "@name " prefix is highlighted and kept fixed at the start of the reply
		final SpannableString fullname = new SpannableString("@" + comment.fullname + " ");
		// The span covers "@", the name and the trailing space, which is name length + 2: for the
		// name "ann" the prefix "@ann " spans 0 to 5. EXCLUSIVE_EXCLUSIVE leaves text typed at its
		// edges uncoloured.
		fullname.setSpan(new ForegroundColorSpan(0xFF1A9DAD), 0, comment.fullname.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The counter starts at the prefix length, for example "5 / 150" for "ann".
		textCount.setText((comment.fullname.length() + 2) +  " / 150");
		
		editContent = (EditText)view.findViewById(R.id.editContent);
		editContent.setTypeface(customFont);
		editContent.setText(fullname);

		editContent.addTextChangedListener(new TextWatcher() {
		
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The count covers the whole text, prefix included.
				textCount.setText(s.length() + " / 150");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// If an edit breaks the prefix, the whole text goes back to the prefix alone,
				// dropping anything typed after it, and the cursor moves to its end. The setText
				// call runs this watcher again, but the new text passes the check, so it stops
				// there.
				if (!s.toString().startsWith("@" + comment.fullname + " ")) {
					editContent.setText(fullname);
					editContent.setSelection(comment.fullname.length() + 2);
				}
			}
		});
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.buttonDone) {
		
			InputMethodManager inputManager = (InputMethodManager)
	                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 

			// getCurrentFocus can be null, so the keyboard is hidden only when some view has
			// focus.
			if (getActivity().getCurrentFocus() != null) 
			inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			
			replyContent = editContent.getText().toString();
			
			// Nothing is sent when the text is only the prefix, for example "@ann " with length 5
			// = 3 + 2.
			if (replyContent.length() != comment.fullname.length() + 2) {
				// The quoting makes the name match literally even if it holds regex characters, $
				// or \. The space is matched but not put back, so "@ann hi" becomes
				// "<user>ann</user>hi".
				replyContent = replyContent.replaceFirst(Pattern.quote("@" + comment.fullname + " "), Matcher.quoteReplacement("<user>" + comment.fullname + "</user>"));
		
				APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
		
				// The dialog must exist before addComment, because onApiOpen, onApiError and
				// onApiDone use it without a null check.
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage("Processing...");
				progressDialog.setCancelable(false);
		
				// The reply is posted to the feed item by its id; the comment being answered is
				// marked only by the <user> markup.
				api.addComment(feed.feedId, replyContent);
			}
		}
		else if (v.getId() == R.id.leftButton) {
			// The name matches the one the comment lists pass to addToBackStack.
			getActivity().getSupportFragmentManager().popBackStack("ReplyFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
	
	@Override
	public void onApiOpen(APIEndpoint endPoint) {
		progressDialog.show();
	}

	@Override
	public void onApiError(APIEndpoint endPoint, String error) {
		progressDialog.dismiss();
		
		Log.v("TAG", error);
	}

	@Override
	public void onApiDone(APIEndpoint endPoint, String response) {
		progressDialog.dismiss();
		
		Log.v("TAG", response);
		
		try {
			if (endPoint == APIEndpoint.API_ADD_COMMENT) {
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
		
				if (errorCode == 0) {
					// The comments array from the response is handed to the activity, which
					// refreshes its comment list with it.
					JSONArray jComments = jResponse.getJSONArray("comments");
					
					((NotifyCommentAddedDelegate)getActivity()).notifyCommentAdded(feed.feedId);
					((NotifyUpdateCommentListDelegate)getActivity()).notifyUpdateCommentList(jComments);
					
					// The fragment leaves only on success; for a nonzero error_code it stays open
					// with the text kept.
					getActivity().getSupportFragmentManager().popBackStack("ReplyFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onApi401Error(APIEndpoint endpoint) {
		// When no request was ever started the dialog is null, and the logout is skipped too.
		if (progressDialog != null) {
			progressDialog.dismiss();
			
			((BaseActivity)getActivity()).logout();
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		((NotifyUpdateMenuDelegate)getActivity()).notifyUpdateMenu();
	}
	
	@Override
	public void updateHeaderMenu() {
		// Switches the shared header to a text title with back and Done buttons. Both send clicks
		// to onClick.
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.textHeader).setVisibility(View.VISIBLE);
		((TextView)actionBar.getCustomView().findViewById(R.id.textHeader)).setText("Reply Comment");
		actionBar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setOnClickListener(this);
		actionBar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.buttonDone).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.buttonDone).setOnClickListener(this);
	}
}
