/*
 * Lists a feed's comments, loads them page by page from the API, and opens AddCommentFragment or
 * deletes a comment on request. onCreateView sets up the list with an empty adapter and asks for
 * page 0. Each tap on the "Load Previous Comments" header row raises currentPage and asks for the
 * next page. onApiDone puts each page at the front of the list and shows the header only while
 * fewer comments are held than feed.numComments. updateList replaces the whole list with a given
 * array. A delete reply reports the deleted id and the new list to the activity.
 */
package com.belsania.votify.fragment;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.activity.BaseActivity;
import com.belsania.votify.adapters.CommentAdapter;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.delegate.DeleteCommentDelegate;
import com.belsania.votify.delegate.HeaderMenuDelegate;
import com.belsania.votify.delegate.NotifyCommentDeletedDelegate;
import com.belsania.votify.delegate.NotifyUpdateCommentListDelegate;
import com.belsania.votify.delegate.NotifyUpdateMenuDelegate;
import com.belsania.votify.models.CommentModel;
import com.belsania.votify.models.FeedModel;
import com.belsania.votify.utils.APIEndpoint;
import com.belsania.votify.utils.APIWrapper;
import com.belsania.votify.utils.SharedVariables;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host activity must implement NotifyCommentDeletedDelegate, NotifyUpdateCommentListDelegate
 * and NotifyUpdateMenuDelegate and extend BaseActivity, because the callbacks cast getActivity()
 * to each of them.
 */
public class CommentFragment extends SherlockFragment implements View.OnClickListener, APIWrapperDelegate, HeaderMenuDelegate, DeleteCommentDelegate {
		
	Typeface customFont;
	FeedModel feed;
	/**
	 * currentPage is the last page requested and starts at 0. deletedCommentId keeps the id being
	 * deleted until the reply arrives, because onApiDone gets only the response text.
	 */
	int currentPage, deletedCommentId;
	
	/**
	 * The "Load Previous Comments" row. It is attached to the top of the list only while more
	 * comments remain.
	 */
	View headerView;
	LinearLayout layoutAddComment;
	TextView textHeader;
	ListView listView;
	/**
	 * Each JSON array is added to the front in reverse order. A page [a, b, c] gives [c, b, a],
	 * and a later page [d, e] then gives [e, d, c, b, a], so later pages appear above.
	 */
	ArrayList<CommentModel> comments;
	CommentAdapter adapter;
	
	ProgressDialog progressDialog;
	
	/**
	 * Used when the screen is opened. On recreation the system calls the no-argument constructor
	 * instead, and feed then comes back from the saved bundle.
	 */
	public CommentFragment(FeedModel feed) {
		super();
		this.feed = feed; 
	}	

	public CommentFragment() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets a recreated fragment get the feed back in onCreateView.
		outState.putSerializable("feed", feed);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A fragment that the system makes again gets its settings back from the saved state.
		if (savedInstanceState != null) feed = (FeedModel) savedInstanceState.getSerializable("feed");
		View view = inflater.inflate(R.layout.fragment_single_question, container, false);
		
		// Google Analytics
		Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
		t.setScreenName("CommentPage");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		customFont = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueLight.otf");
		
		// Load Header Menu
		updateHeaderMenu();
		
		listView = (ListView) view.findViewById(R.id.listView);		
		// Inflated with the list as parent for layout parameters but not attached. addHeaderView
		// attaches it later.
		headerView = getActivity().getLayoutInflater().inflate(R.layout.item_show_all, listView, false);
		
		textHeader = (TextView) headerView.findViewById(R.id.content);
		textHeader.setText("Load Previous Comments");
		textHeader.setTypeface(customFont);
		
		// Each tap asks for the next page. onApiError steps currentPage back if that request
		// fails.
		headerView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, CommentFragment.this);
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage("Loading...");
				progressDialog.setCancelable(false);
				// Raised before the call, so the request is for the page after the last one; 0
				// becomes 1.
				currentPage++;
				api.getComments(feed.feedId, currentPage);
			}
		});
		
		layoutAddComment = (LinearLayout) view.findViewById(R.id.layoutAddComment);
		layoutAddComment.setOnClickListener(this);
		
		// Starts empty. The page 0 reply fills it.
		comments = new ArrayList<CommentModel>();
		adapter = new CommentAdapter(this, comments, feed);
		listView.setAdapter(adapter);
		
		// Retrieve Comments
		APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		// Page 0 is the first request, and onApiDone scrolls to the bottom only for this page.
		currentPage = 0;
		api.getComments(feed.feedId, currentPage);
		
		return view;
		
	}
	
	/**
	 * Clears the held comments, resets paging to 0, then applies the same reversal and header rule
	 * as a page reply. For example, 3 comments on a feed with numComments 5 keep the header, so
	 * more can be loaded.
	 */
	public void updateList(JSONArray updatedComments) {
		try {
			comments.clear();
			currentPage = 0;
			
			for (int i = 0; i < updatedComments.length(); ++i)
				comments.add(0, new CommentModel(updatedComments.getJSONObject(i)));
			
			adapter.notifyDataSetChanged();
			
			// feed.numComments is the count stored on the feed; it is not refreshed from this
			// response. The header is taken off first, so it is never added twice.
			listView.removeHeaderView(headerView);
			if (comments.size() < feed.numComments)
				listView.addHeaderView(headerView);
			else
				listView.removeHeaderView(headerView);
			
			listView.setSelection(comments.size() - 1);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onApiOpen(APIEndpoint endPoint) {
		// Each request path creates a new dialog just before its call, so one exists here.
		progressDialog.show();
	}

	@Override
	public void onApiError(APIEndpoint endPoint, String error) {
		progressDialog.dismiss();
		// A page that failed is asked for again on the next tap.
		if (endPoint == APIEndpoint.API_GET_COMMENTS && currentPage > 0) currentPage--;
		Log.v("TAG", error);
	}

	@Override
	public void onApiDone(APIEndpoint endPoint, String response) {
		progressDialog.dismiss();
		Log.v("TAG", response);
		
		try {
			// An error_code of 0 means success. Any other code leaves the list unchanged.
			if (endPoint == APIEndpoint.API_GET_COMMENTS) {
				
				// Retrieve Comments
				JSONObject jResponse = new JSONObject(response);					
				int errorCode = jResponse.getInt("error_code");
				if (errorCode == 0) {
					// The page is put at the front in reverse order, as in the example on the
					// comments field.
					JSONArray jComments = jResponse.getJSONArray("comments");                    
					for (int i = 0; i < jComments.length(); ++i)
						comments.add(0, new CommentModel(jComments.getJSONObject(i)));
					
					adapter.notifyDataSetChanged();
		
					// The header is taken off first, so a later page never adds it twice.
					listView.removeHeaderView(headerView);
					// For example, 20 held of numComments 45 keeps the header, and 45 of 45
					// removes it.
					if (comments.size() < feed.numComments)
						listView.addHeaderView(headerView);
					else
						listView.removeHeaderView(headerView);
					
					// Scroll to Bottom After First Load
					if (currentPage == 0)
						listView.setSelection(comments.size() - 1);
				}
			}
			else if (endPoint == APIEndpoint.API_DELETE_COMMENT) {
				// A delete reply also carries the comment list. This branch does not change
				// comments itself; it only reports the deleted id and the list to the activity.
				JSONObject jResponse = new JSONObject(response);					
				int errorCode = jResponse.getInt("error_code");
				if (errorCode == 0) {
					JSONArray jComments = jResponse.getJSONArray("comments");	
					
					((NotifyCommentDeletedDelegate) getActivity()).notifyCommentDeleted(feed.feedId, deletedCommentId);		
					((NotifyUpdateCommentListDelegate) getActivity()).notifyUpdateCommentList(jComments);
				}
			}
		}
		catch (Exception ex) {
			// JSON failures in either branch are printed and swallowed.
			ex.printStackTrace();
		}
	}

	@Override
	public void onApi401Error(APIEndpoint endPoint) {
		// Logout runs only when a dialog exists, and each request path creates one first.
		if (progressDialog != null) {
			progressDialog.dismiss();			
			((BaseActivity) getActivity()).logout();
		}
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.layoutAddComment) {
			// Adds AddCommentFragment on top of this one under the back-stack name
			// "AddCommentFragment", the name it pops itself by. Using add keeps this fragment's
			// view underneath.
			AddCommentFragment addCommentFragment = new AddCommentFragment(feed);
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.add(R.id.main_frame, addCommentFragment, "AddCommentFragment").addToBackStack("AddCommentFragment");
			ft.commit();
		}
		else if (view.getId() == R.id.leftButton) {
			// Pops entries down to and including one named "CommentFragment", so this fragment
			// must be put on the back stack under that name.
			getActivity().getSupportFragmentManager().popBackStack("CommentFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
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
		// Update Header Menu for Comments View
		com.actionbarsherlock.app.ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		// Sets up the same custom view as AddCommentFragment, but titled "Comments", with the
		// alert area shown and Done hidden. Done gets no listener here.
		actionBar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.textHeader).setVisibility(View.VISIBLE);
		((TextView) actionBar.getCustomView().findViewById(R.id.textHeader)).setText("Comments");
		actionBar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setOnClickListener(this);
		actionBar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.buttonDone).setVisibility(View.GONE);
	}

	@Override
	public void deleteComment(int commentId) {
		// Kept so onApiDone can report which comment was deleted.
		deletedCommentId = commentId;
		
		APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, this);
		// The dialog is created before deleteComment because onApiOpen shows it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Deleting...");
		progressDialog.setCancelable(false);
		api.deleteComment(commentId);
		
		// Google Analytics
		Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder().setCategory("Comments").setAction("Delete").build());
	}
}
