/*
 * Shows one question with its images, vote ticks, result bars, hashtags and latest comments, and
 * lets the user vote, take a vote back, share, report, delete a comment or open related screens.
 * onCreateView asks APIWrapper for the question, and the reply comes back through onApiDone. That
 * method fills the FeedModel, rebuilds the list header in updateQuestionInfo and loads the comment
 * adapter. A tap on a tick changes the FeedModel counts in onClick at once and then calls the
 * server; the reply either passes the new state to the host activity or hands previousIndex back
 * to the model. The host activity is cast to several delegate interfaces, and other screens push
 * fresh data in through updateList, updateCommentCount and updateVoteStatus.
 */
package com.belsania.votify.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.activity.BaseActivity;
import com.belsania.votify.activity.FullImageActivity;
import com.belsania.votify.adapters.SingleCommentAdapter;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.delegate.DeleteCommentDelegate;
import com.belsania.votify.delegate.HeaderMenuDelegate;
import com.belsania.votify.delegate.NotifyCommentDeletedDelegate;
import com.belsania.votify.delegate.NotifyUpdateCommentListDelegate;
import com.belsania.votify.delegate.NotifyUpdateMenuDelegate;
import com.belsania.votify.delegate.UpdateVoteDelegate;
import com.belsania.votify.models.CommentModel;
import com.belsania.votify.models.FeedModel;
import com.belsania.votify.models.UserModel;
import com.belsania.votify.utils.APIEndpoint;
import com.belsania.votify.utils.APIWrapper;
import com.belsania.votify.utils.HashtagClickableSpan;
import com.belsania.votify.utils.SharedVariables;
import com.belsania.votify.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * API replies arrive through the APIWrapperDelegate callbacks. onClick serves the header views,
 * the add-comment row and the action bar's left button. The comment adapter is given this
 * fragment, which also implements DeleteCommentDelegate.
 */
public class SingleQuestionFragment extends SherlockFragment implements View.OnClickListener, APIWrapperDelegate, HeaderMenuDelegate, DeleteCommentDelegate {
	/**
	 * The question on screen, or null until the first reply when the fragment was built from an id
	 * alone. The same reference is passed to the adapter and to the screens opened from onClick.
	 */
	FeedModel feed;
	/**
	 * Set only by the id constructor or by restored state; the request in onCreateView uses it
	 * when shouldShowQuestion is false.
	 */
	int feedId;
	
	/**
	 * options is used for question images; circularOptions adds a rounded displayer and is used
	 * only for the avatar.
	 */
	DisplayImageOptions options, circularOptions;
	
	ListView listView;
	SingleCommentAdapter adapter;
	/**
	 * Backs the adapter; onApiDone appends to it and updateList replaces its contents.
	 */
	ArrayList<CommentModel> comments;
	
	LinearLayout layoutAddComment;
	
	ImageView avatar;
	TextView fullname, question, createdAt, closedAt, numComments, numVotes, tag1, tag2, tag3;
	ImageView image1, image2, image3, image4;
	RelativeLayout imageLayout1, imageLayout2, imageLayout3, imageLayout4;
	RelativeLayout layoutVoter, layoutComment, layoutShare;
	RelativeLayout sharableLayout;
	LinearLayout hashtagLayout;
	ImageView tick1, tick2, tick3, tick4;
	ImageView buttonAlert;
	
	/**
	 * Each request builds a new dialog into this field. onApiOpen shows, and the done and error
	 * callbacks dismiss, whichever dialog the field holds at that moment.
	 */
	ProgressDialog progressDialog;
	
	Typeface customFont;
	/**
	 * Kept so that the next updateQuestionInfo call can remove this header from the list before
	 * adding a new one.
	 */
	View headerView;
	
	/**
	 * True when a full FeedModel was passed in: the header is drawn at once from it, and the
	 * request uses feed.feedId. False when only an id is known, so the header waits for the server
	 * reply.
	 */
	boolean shouldShowQuestion;
	/**
	 * Set by deleteComment and read back in the delete reply, so the activity learns which comment
	 * went.
	 */
	int deletedCommentId;
	// The choice before a tick's tap, put back when the vote fails.
	int previousIndex;
	
	RelativeLayout layoutStat1, layoutStat2, layoutStat3, layoutStat4;
	ProgressBar progressBar1, progressBar2, progressBar3, progressBar4;
	TextView textProgress1, textProgress2, textProgress3, textProgress4;
	TextView textVote1, textVote2, textVote3, textVote4;
	
	/**
	 * Passing a FeedModel lets the header appear before the network reply arrives.
	 */
	public SingleQuestionFragment(FeedModel feed) {
		this.feed = feed;
		this.shouldShowQuestion = true;
	}
	
	/**
	 * Only the id is known here, so nothing is drawn until onApiDone builds the FeedModel.
	 */
	public SingleQuestionFragment(int feedId) {
		this.feedId = feedId;
		this.shouldShowQuestion = false;
	}

	/**
	 * The system uses this no-argument constructor when it recreates the fragment, so every field
	 * starts empty and has to come back from the saved state.
	 */
	public SingleQuestionFragment() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These three keys are the ones onCreateView reads back; putSerializable needs FeedModel
		// to be Serializable.
		outState.putInt("feedId", feedId);
		outState.putSerializable("feed", feed);
		outState.putBoolean("shouldShowQuestion", shouldShowQuestion);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A fragment that the system makes again gets its settings back from the saved state.
		if (savedInstanceState != null) {
			feedId = savedInstanceState.getInt("feedId");
			feed = (FeedModel) savedInstanceState.getSerializable("feed");
			shouldShowQuestion = savedInstanceState.getBoolean("shouldShowQuestion");
		}
		View view = inflater.inflate(R.layout.fragment_single_question, container, false);
		
		// Google Analytics
		Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
		t.setScreenName("SingleQuestionPage");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		// Sets up the action bar first, which also routes the left button to onClick.
		updateHeaderMenu();
		
		// Font
		customFont = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueLight.otf");
		
		listView = (ListView) view.findViewById(R.id.listView);
		
		comments = new ArrayList<CommentModel>();
		
		layoutAddComment = (LinearLayout) view.findViewById(R.id.layoutAddComment);
		layoutAddComment.setOnClickListener(this);
		
		// First drawing of the header, from the passed model; onApiDone draws it again once the
		// reply arrives.
		if (shouldShowQuestion) {
			updateQuestionInfo(feed, false);
		}
		
		// Image loader thing
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
		
		// Same caching and placeholders as options, with RoundedBitmapDisplayer(500) rounding the
		// corners.
		circularOptions = new DisplayImageOptions.Builder()
	    .displayer(new RoundedBitmapDisplayer(500))
		.showImageOnLoading(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
		
		// One wrapper per request. It calls onApiOpen, then onApiDone, onApiError or onApi401Error
		// on this fragment.
		APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, SingleQuestionFragment.this);
		progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        
        // When shouldShowQuestion is false, feed is still null, so the id field is the only source
        // for the request.
        if (shouldShowQuestion) {
        	api.getSingleQuestion(feed.feedId);
        }
        else {
        	api.getSingleQuestion(feedId);
        }
		
		return view;
	}

	@Override
	public void onApiOpen(APIEndpoint endPoint) {
		progressDialog.show();
	}

	@Override
	public void onApiError(APIEndpoint endPoint, String error) {
		progressDialog.dismiss();
		// onClick has already changed the counts before a vote or unvote request, so a failed call
		// passes previousIndex to feed.undoVote.
		if (endPoint == APIEndpoint.API_VOTE || endPoint == APIEndpoint.API_UNVOTE) feed.undoVote(previousIndex);
		Log.v("TAG", error);
	}

	@Override
	public void onApiDone(APIEndpoint endPoint, String response) {
		progressDialog.dismiss();
		Log.v("TAG", response);
		
		try {
			// The question is the first element of the "feeds" array, and its comments sit in a
			// "comments" array inside it.
			if (endPoint == APIEndpoint.API_GET_SINGLE_FEED) {
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if (errorCode == 0) {
					JSONObject jQuestion = jResponse.getJSONArray("feeds").getJSONObject(0);
					
					// Populate question info in header
					if (feed == null) {
						feed = new FeedModel(jQuestion);
					}
					else {
						feed.parse(jQuestion);
					}
					
					updateQuestionInfo(feed, true);
					
					// Add comments to list
					JSONArray jComments = jQuestion.getJSONArray("comments");
					// Comments are appended, not replaced, so each successful reply adds its
					// comments after those already in the list.
					for (int i=0; i<jComments.length(); i++) {
						comments.add(new CommentModel(jComments.getJSONObject(i)));
					}
					
					// The adapter is built on the first successful reply only, from the same list
					// and feed; later replies just notify it.
					if (adapter == null) {
						adapter = new SingleCommentAdapter(SingleQuestionFragment.this, comments, feed);
						listView.setAdapter(adapter);
					}
					adapter.notifyDataSetChanged();
				}
				else if (errorCode == 1002) {
					AlertDialog.Builder errorAlert = new AlertDialog.Builder(getActivity());
					errorAlert.setTitle(R.string.question_deleted);
					errorAlert.setMessage(R.string.question_deleted_message);
					errorAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) { 
					    }
					});
					errorAlert.setIcon(android.R.drawable.ic_dialog_alert);
					AlertDialog alert = errorAlert.create();
					alert.show();
				}
				else if (errorCode == 1001) {
					AlertDialog.Builder errorAlert = new AlertDialog.Builder(getActivity());
					errorAlert.setTitle(R.string.permission_error);
					errorAlert.setMessage(R.string.permission_error_message);
					errorAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) { 
					    }
					});
					errorAlert.setIcon(android.R.drawable.ic_dialog_alert);
					AlertDialog alert = errorAlert.create();
					alert.show();
				}
			}
			else if (endPoint == APIEndpoint.API_DELETE_COMMENT) {
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if (errorCode == 0) {
					// The reply holds the updated comment array, which is handed to the activity
					// with the feed id and the stored deletedCommentId. If the activity lacks
					// either interface, the cast throws and the catch below only prints it.
					JSONArray jComments = jResponse.getJSONArray("comments");
					((NotifyUpdateCommentListDelegate)getActivity()).notifyUpdateCommentList(jComments);
					((NotifyCommentDeletedDelegate)getActivity()).notifyCommentDeleted(feed.feedId, deletedCommentId);
				}
			}
			else if (endPoint == APIEndpoint.API_VOTE) {
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				// The vote counts were already changed in onClick, so success only passes the
				// local state to the activity, and any other code puts them back.
				if (errorCode != 0) feed.undoVote(previousIndex);
				// The activity gets the feed id, the chosen option and the total, all already set
				// in onClick.
				if (errorCode == 0) {
					((UpdateVoteDelegate)getActivity()).updateVoteStatus(feed.feedId, feed.selectedIndex, feed.numVotes);
				}
				else if (errorCode == 1002) {
					AlertDialog.Builder errorAlert = new AlertDialog.Builder(getActivity());
					errorAlert.setTitle(R.string.question_deleted);
					errorAlert.setMessage(R.string.question_deleted_message);
					errorAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) { 
					    }
					});
					errorAlert.setIcon(android.R.drawable.ic_dialog_alert);
					AlertDialog alert = errorAlert.create();
					alert.show();
				}
				else if (errorCode == 1001) {
					AlertDialog.Builder errorAlert = new AlertDialog.Builder(getActivity());
					errorAlert.setTitle(R.string.permission_error);
					errorAlert.setMessage(R.string.permission_error_message);
					errorAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) { 
					    }
					});
					errorAlert.setIcon(android.R.drawable.ic_dialog_alert);
					AlertDialog alert = errorAlert.create();
					alert.show();
				}
			}
			else if (endPoint == APIEndpoint.API_UNVOTE) {
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if (errorCode != 0) feed.undoVote(previousIndex);
				if (errorCode == 0) {
					((UpdateVoteDelegate)getActivity()).updateVoteStatus(feed.feedId, feed.selectedIndex, feed.numVotes);
				}
				else if (errorCode == 1002) {
					AlertDialog.Builder errorAlert = new AlertDialog.Builder(getActivity());
					errorAlert.setTitle(R.string.question_deleted);
					errorAlert.setMessage(R.string.question_deleted_message);
					errorAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) { 
					    }
					});
					errorAlert.setIcon(android.R.drawable.ic_dialog_alert);
					AlertDialog alert = errorAlert.create();
					alert.show();
				}
				else if (errorCode == 1001) {
					AlertDialog.Builder errorAlert = new AlertDialog.Builder(getActivity());
					errorAlert.setTitle(R.string.permission_error);
					errorAlert.setMessage(R.string.permission_error_message);
					errorAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) { 
					    }
					});
					errorAlert.setIcon(android.R.drawable.ic_dialog_alert);
					AlertDialog alert = errorAlert.create();
					alert.show();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onApi401Error(APIEndpoint endPoint) {
		// onCreateView sets progressDialog before its first request, so this check passes for
		// every reply that comes after it.
		if (progressDialog != null) {
			progressDialog.dismiss();
			((BaseActivity) getActivity()).logout();
		}
	}

	@Override
	public void onClick(View v) {
		// A transaction is begun for every click but committed only in the branches that add a
		// fragment.
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		switch (v.getId()) {
			case R.id.leftButton:
				// Pops every entry up to and including the one named "SingleQuestionFragment", so
				// this screen must sit on the back stack under that name for the pop to stop here.
				getActivity().getSupportFragmentManager().popBackStack("SingleQuestionFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				break;
			case R.id.avatar:
			case R.id.fullname:
				// Only the id, name and avatar are copied into the UserModel passed to the profile
				// screen.
				UserModel user = new UserModel();
				user.userId = feed.userId;
				user.fullname = feed.fullname;
				user.avatar = feed.avatar;
				// The user's own question opens the own-profile screen, which takes no user. Any
				// other asker's id gets the UserModel.
				if (feed.userId == SharedVariables.currentUser.userId) {
					MyProfileFragment profileFragment = new MyProfileFragment();
					ft.add(R.id.main_frame, profileFragment, "MyProfileFragment")
					.addToBackStack("MyProfileFragment");
					ft.commit();
				}
				else {
					UserProfileFragment profileFragment = new UserProfileFragment(user);
					ft.add(R.id.main_frame, profileFragment, "UserProfileFragment")
					.addToBackStack("UserProfileFragment");
					ft.commit();
				}
				break;
			case R.id.tag1:
				// Tags are stored without '#', since the header adds it only for display, so the
				// raw value goes to the hashtag screen.
				QuestionHashtagFragment tag1Fragment = new QuestionHashtagFragment(feed.tag1);
				ft.add(R.id.main_frame, tag1Fragment, "QuestionHashtagFragment")
				.addToBackStack("QuestionHashtagFragment");
				ft.commit();
				break;
			case R.id.tag2:
				QuestionHashtagFragment tag2Fragment = new QuestionHashtagFragment(feed.tag2);
				ft.add(R.id.main_frame, tag2Fragment, "QuestionHashtagFragment")
				.addToBackStack("QuestionHashtagFragment");
				ft.commit();
				break;
			case R.id.tag3:
				QuestionHashtagFragment tag3Fragment = new QuestionHashtagFragment(feed.tag3);
				ft.add(R.id.main_frame, tag3Fragment, "QuestionHashtagFragment")
				.addToBackStack("QuestionHashtagFragment");
				ft.commit();
				break;
			case R.id.layoutAddComment:
				AddCommentFragment addCommentFragment = new AddCommentFragment(feed);
				ft.add(R.id.main_frame, addCommentFragment, "AddCommentFragment")
				.addToBackStack("AddCommentFragment");
				ft.commit();
				break;
			// The array is numImages long and image1 always fills slot 0; later slots fill only
			// when they exist. For example, numImages 2 gives [image1, image2] with POSITION 0.
			case R.id.image1:
				Intent intentFullscreen1 = new Intent(this.getActivity(), FullImageActivity.class);
				String images1[] = new String[feed.numImages];
				images1[0] = feed.image1;
				if (feed.numImages > 1) {
					images1[1] = feed.image2;
				}
				if (feed.numImages > 2) {
					images1[2] = feed.image3;
				}
				if (feed.numImages > 3) {
					images1[3] = feed.image4;
				}
				intentFullscreen1.putExtra("IMAGES", images1);
				intentFullscreen1.putExtra("POSITION", 0);
				// The full-screen activity reads the feed through SharedVariables.selectedFeed.
				// Request code 2000 is matched in onActivityResult to read back any vote made
				// there.
				SharedVariables.selectedFeed = feed;
				startActivityForResult(intentFullscreen1, 2000);
				break;
			// updateQuestionInfo gives image2 a listener only when numImages is at least 2, so
			// slots 0 and 1 always exist here. The same holds for image3 with three images and
			// image4 with four.
			case R.id.image2:
				Intent intentFullscreen2 = new Intent(this.getActivity(), FullImageActivity.class);
				String images2[] = new String[feed.numImages];
				images2[0] = feed.image1;
				images2[1] = feed.image2;
				if (feed.numImages > 2) {
					images2[2] = feed.image3;
				}
				if (feed.numImages > 3) {
					images2[3] = feed.image4;
				}
				intentFullscreen2.putExtra("IMAGES", images2);
				intentFullscreen2.putExtra("POSITION", 1);
				SharedVariables.selectedFeed = feed;
				startActivityForResult(intentFullscreen2, 2000);
				break;
			case R.id.image3:
				Intent intentFullscreen3 = new Intent(this.getActivity(), FullImageActivity.class);
				String images3[] = new String[feed.numImages];
				images3[0] = feed.image1;
				images3[1] = feed.image2;
				images3[2] = feed.image3;
				if (feed.numImages > 3) {
					images3[3] = feed.image4;
				}
				intentFullscreen3.putExtra("IMAGES", images3);
				intentFullscreen3.putExtra("POSITION", 2);
				SharedVariables.selectedFeed = feed;
				startActivityForResult(intentFullscreen3, 2000);
				break;
			case R.id.image4:
				Intent intentFullscreen4 = new Intent(this.getActivity(), FullImageActivity.class);
				String images4[] = new String[feed.numImages];
				images4[0] = feed.image1;
				images4[1] = feed.image2;
				images4[2] = feed.image3;
				images4[3] = feed.image4;
				intentFullscreen4.putExtra("IMAGES", images4);
				intentFullscreen4.putExtra("POSITION", 3);
				SharedVariables.selectedFeed = feed;
				startActivityForResult(intentFullscreen4, 2000);
				break;
			// Reports the question; the button is hidden on the user's own question.
			case R.id.buttonAlert:
				ReportFragment reportFragment = new ReportFragment(feed);
				ft.add(R.id.main_frame, reportFragment, "ReportFragment")
				.addToBackStack("ReportFragment");
				ft.commit();
				break;
			// Tapping tick2 while option 3 is chosen lowers vote3 by one, raises vote2 by one and
			// sets selectedIndex to 2, leaving numVotes unchanged, then sends a vote. From no
			// choice (-1), numVotes also rises by one. Tapping it while 2 is already chosen takes
			// the vote back: vote2 and numVotes drop by one, selectedIndex becomes -1, and an
			// unvote is sent.
			case R.id.tick2:
				boolean shouldChange = true;
				// Saved before any change, so the failure paths in onApiError and onApiDone can
				// hand the earlier choice to undoVote.
				previousIndex = feed.selectedIndex;
				if (feed.selectedIndex == 1) {
					feed.vote1 -= 1;
				}
				else if (feed.selectedIndex == 2) {
					shouldChange = false;
				}
				else if (feed.selectedIndex == 3) {
					feed.vote3 -= 1;
				}
				else if (feed.selectedIndex == 4) {
					feed.vote4 -= 1;
				}
				// The counts and selectedIndex change before doCreateVote, because the request
				// sends feed.selectedIndex as the chosen option.
				if (shouldChange) {
					if (feed.selectedIndex == -1) {
						feed.numVotes += 1;
					}
					feed.vote2 += 1;
					feed.selectedIndex = 2;
					
					doCreateVote(feed);
				}
				else {
					feed.vote2 -= 1;
					feed.selectedIndex = -1;
					feed.numVotes -= 1;
					
					doDeleteVote(feed);
				}
				break;
			// shouldChange is declared in the tick2 case, and all cases of one switch share a
			// scope, so this and later cases only assign it. Moving the tick2 case below them
			// would stop this compiling. The vote logic matches tick2, with option 1 as the
			// target.
			case R.id.tick1:
				shouldChange = true;
				previousIndex = feed.selectedIndex;
				if (feed.selectedIndex == 1) {
					shouldChange = false;
				}
				else if (feed.selectedIndex == 2) {
					feed.vote2 -= 1;
				}
				else if (feed.selectedIndex == 3) {
					feed.vote3 -= 1;
				}
				else if (feed.selectedIndex == 4) {
					feed.vote4 -= 1;
				}
				if (shouldChange) {
					if (feed.selectedIndex == -1) {
						feed.numVotes += 1;
					}
					feed.vote1 += 1;
					feed.selectedIndex = 1;
					
					doCreateVote(feed);
				}
				else {
					feed.vote1 -= 1;
					feed.selectedIndex = -1;
					feed.numVotes -= 1;
					
					doDeleteVote(feed);
				}
				break;
			case R.id.layout_voter:
				VoterFragment voterFragment = new VoterFragment(feed.feedId);
				ft.add(R.id.main_frame, voterFragment, "VoterFragment")
				.addToBackStack("VoterFragment");
				ft.commit();
				break;
			case R.id.layout_comment:
				CommentFragment commentFragment = new CommentFragment(feed);
				ft.add(R.id.main_frame, commentFragment, "CommentFragment")
				.addToBackStack("CommentFragment");
				ft.commit();
				break;
			case R.id.layout_share:
				// The header layout is drawn into a bitmap. createBitmap rejects a zero width or
				// height, so the layout must already have been measured.
				Bitmap bmp = Bitmap.createBitmap(sharableLayout.getWidth(), sharableLayout.getHeight(), Bitmap.Config.RGB_565);
				Canvas c1 = new Canvas(bmp);
				sharableLayout.draw(c1);
				
				// 5 dp in pixels; on a density of 2 this is 10 px.
				int spacing5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getActivity().getResources().getDisplayMetrics());

				// A white strip of that height is added below the captured image.
				Bitmap bmpWithBottom = Bitmap.createBitmap(sharableLayout.getWidth(), sharableLayout.getHeight() + spacing5, Bitmap.Config.RGB_565);
				Canvas c2 = new Canvas(bmpWithBottom);
				c2.drawColor(Color.WHITE);
				c2.drawBitmap(bmp, 0, 0, null);
				
				// A 1 px grey border is added on every side. A 1000x800 layout at density 2
				// becomes 1000x810, then 1002x812.
				Bitmap bmpWithBorder = Bitmap.createBitmap(bmpWithBottom.getWidth() + 2, bmpWithBottom.getHeight() + 2, bmpWithBottom.getConfig());
			    Canvas c3 = new Canvas(bmpWithBorder);
			    c3.drawColor(0xFF494949);
			    c3.drawBitmap(bmpWithBottom, 1, 1, null);

				// The image goes to share.jpg in a Votify folder on external storage, created when
				// missing; each share overwrites the previous file.
				String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Votify";
				File dir = new File(file_path);
				 if(!dir.exists())
				dir.mkdirs();
				File file = new File(dir, "share.jpg");

				// A failed write is only printed, and the share intent below still points at the
				// file.
				try {
				    FileOutputStream fOut = new FileOutputStream(file);
				    bmpWithBorder.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				    fOut.flush();
				    fOut.close();
				} catch (Exception e) {
				    e.printStackTrace();
				}
				
				// The text starts with "I " for the current user's own question, otherwise with
				// the asker's name.
				String sharedText = "";
				if (feed.userId == SharedVariables.currentUser.userId) {
					sharedText = "I ";
				}
				else {
					sharedText = feed.fullname + " ";
				}
				sharedText += "asked a question using #Votify. Download and help your friend by voting on the best answer - http://askapp.example";
				     
				// Uri.fromFile gives a file URI that goes out as EXTRA_STREAM, with the text as
				// EXTRA_TEXT; the chooser lets the user pick the target app.
				Uri uri = Uri.fromFile(file);//Convert file path into Uri for sharing
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_TEXT, sharedText);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				Intent chooser = Intent.createChooser(intent, null);
				startActivity(chooser);
				
				break;
			// Same scheme as tick2, with option 3 as the target.
			case R.id.tick3:
				shouldChange = true;
				previousIndex = feed.selectedIndex;
				if (feed.selectedIndex == 1) {
					feed.vote1 -= 1;
				}
				else if (feed.selectedIndex == 2) {
					feed.vote2 -= 1;
				}
				else if (feed.selectedIndex == 3) {
					shouldChange = false;
				}
				else if (feed.selectedIndex == 4) {
					feed.vote4 -= 1;
				}
				if (shouldChange) {
					if (feed.selectedIndex == -1) {
						feed.numVotes += 1;
					}
					feed.vote3 += 1;
					feed.selectedIndex = 3;
					
					doCreateVote(feed);
				}
				else {
					feed.vote3 -= 1;
					feed.selectedIndex = -1;
					feed.numVotes -= 1;
					
					doDeleteVote(feed);
				}
				break;
			// Same scheme as tick2, with option 4 as the target.
			case R.id.tick4:
				shouldChange = true;
				previousIndex = feed.selectedIndex;
				if (feed.selectedIndex == 1) {
					feed.vote1 -= 1;
				}
				else if (feed.selectedIndex == 2) {
					feed.vote2 -= 1;
				}
				else if (feed.selectedIndex == 3) {
					feed.vote3 -= 1;
				}
				else if (feed.selectedIndex == 4) {
					shouldChange = false;
				}
				if (shouldChange) {
					if (feed.selectedIndex == -1) {
						feed.numVotes += 1;
					}
					feed.vote4 += 1;
					feed.selectedIndex = 4;
					
					doCreateVote(feed);
				}
				else {
					feed.vote4 -= 1;
					feed.selectedIndex = -1;
					feed.numVotes -= 1;
					
					doDeleteVote(feed);
				}
				break;
		}
	}

	/**
	 * Sends feed.selectedIndex as the choice, so the caller must set it first. The dialog is only
	 * prepared here; onApiOpen shows it. An analytics event labelled with the feed id follows, and
	 * any exception is only printed.
	 */
	private void doCreateVote(FeedModel feed) {
		try {
			APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, SingleQuestionFragment.this);
			progressDialog = new ProgressDialog(getActivity());
	        progressDialog.setMessage("Voting...");
	        progressDialog.setCancelable(false);
	        
	        api.vote(feed.feedId, feed.selectedIndex);
	        
	        // Google Analytics
	        Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
	        t.send(new HitBuilders.EventBuilder().setCategory("Questions").setAction("Vote").setLabel(String.valueOf(feed.feedId)).build());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The unvote request carries only the feed id; the model was already reset to no choice by the
	 * caller.
	 */
	private void doDeleteVote(FeedModel feed) {
		try {
			APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, SingleQuestionFragment.this);
			progressDialog = new ProgressDialog(getActivity());
	        progressDialog.setMessage("Unvoting...");
	        progressDialog.setCancelable(false);
	        
	        api.unvote(feed.feedId);
	        
	        // Google Analytics
	        Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
	        t.send(new HitBuilders.EventBuilder().setCategory("Questions").setAction("Unvote").setLabel(String.valueOf(feed.feedId)).build());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the whole header from the model: it inflates the layout that matches the image
	 * count, binds every field view, adds the header to the list, then fills text, hashtag links,
	 * image sizes and vote state. Any exception is caught and printed, which can leave the header
	 * part-filled.
	 */
	private void updateQuestionInfo(FeedModel feed, boolean hasComment) {
		try {
			// A header drawn before is replaced, not shown twice.
			listView.removeHeaderView(headerView);
			int numImages = feed.numImages;
			
			// There is one layout per image count from 1 to 4. For any other count headerView
			// keeps its earlier value.
			if (feed.numImages == 1) { // Type 1
				headerView = getActivity().getLayoutInflater().inflate(R.layout.item_question_header_1, listView, false);
			}
			else if (feed.numImages == 2) { // Type 2
				headerView = getActivity().getLayoutInflater().inflate(R.layout.item_question_header_2, listView, false);
			}
			else if (feed.numImages == 3) { // Type 3
				headerView = getActivity().getLayoutInflater().inflate(R.layout.item_question_header_3, listView, false);
			}
			else if (feed.numImages == 4) { // Type 4
				headerView = getActivity().getLayoutInflater().inflate(R.layout.item_question_header_4, listView, false);
			}
			
			avatar = (ImageView) headerView.findViewById(R.id.avatar);
			fullname = (TextView) headerView.findViewById(R.id.fullname);
			fullname.setTypeface(customFont);
			avatar.setOnClickListener(this);
			fullname.setOnClickListener(this);
			
			((TextView) headerView.findViewById(R.id.asked)).setTypeface(customFont);
			
			image1 = (ImageView) headerView.findViewById(R.id.image1);
			image2 = (ImageView) headerView.findViewById(R.id.image2);
			image3 = (ImageView) headerView.findViewById(R.id.image3);
			image4 = (ImageView) headerView.findViewById(R.id.image4);
			image1.setOnClickListener(this);
			// Only images present in the chosen layout get listeners; image1 always does.
			if (feed.numImages > 1) {
				image2.setOnClickListener(this);
			}
			if (feed.numImages > 2) {
				image3.setOnClickListener(this);
			}
			if (feed.numImages > 3) {
				image4.setOnClickListener(this);
			}
			
			imageLayout1 = (RelativeLayout) headerView.findViewById(R.id.image1_layout);
			imageLayout2 = (RelativeLayout) headerView.findViewById(R.id.image2_layout);
			imageLayout3 = (RelativeLayout) headerView.findViewById(R.id.image3_layout);
			imageLayout4 = (RelativeLayout) headerView.findViewById(R.id.image4_layout);
			
			tick1 = (ImageView) headerView.findViewById(R.id.tick1);
			tick2 = (ImageView) headerView.findViewById(R.id.tick2);
			tick3 = (ImageView) headerView.findViewById(R.id.tick3);
			tick4 = (ImageView) headerView.findViewById(R.id.tick4);
			// tick1 and tick2 are always wired. With one image, tick2 serves as the second answer
			// and updateVoteView draws it as a cross, so a single-image question still offers two
			// choices.
			tick1.setOnClickListener(this);
			tick2.setOnClickListener(this);
			if (feed.numImages > 2) {
				tick3.setOnClickListener(this);
			}
			if (feed.numImages > 3) {
				tick4.setOnClickListener(this);
			}
			
			// Stat rows, bars and labels 1 and 2 exist in every layout; the 3 and 4 views are
			// touched only when that many images exist.
			layoutStat1 = (RelativeLayout) headerView.findViewById(R.id.layoutStat1);
			layoutStat2 = (RelativeLayout) headerView.findViewById(R.id.layoutStat2);
			layoutStat3 = (RelativeLayout) headerView.findViewById(R.id.layoutStat3);
			layoutStat4 = (RelativeLayout) headerView.findViewById(R.id.layoutStat4);
			progressBar1 = (ProgressBar) headerView.findViewById(R.id.progressBar1);
			progressBar2 = (ProgressBar) headerView.findViewById(R.id.progressBar2);
			progressBar3 = (ProgressBar) headerView.findViewById(R.id.progressBar3);
			progressBar4 = (ProgressBar) headerView.findViewById(R.id.progressBar4);
			textProgress1 = (TextView) headerView.findViewById(R.id.textProgress1);
			textProgress2 = (TextView) headerView.findViewById(R.id.textProgress2);
			textProgress3 = (TextView) headerView.findViewById(R.id.textProgress3);
			textProgress4 = (TextView) headerView.findViewById(R.id.textProgress4);
			textProgress1.setTypeface(customFont);
			textProgress2.setTypeface(customFont);
			if (feed.numImages > 2) {
				textProgress3.setTypeface(customFont);
			}
			if (feed.numImages > 3) {
				textProgress4.setTypeface(customFont);
			}
			textVote1 = (TextView) headerView.findViewById(R.id.textVote1);
			textVote2 = (TextView) headerView.findViewById(R.id.textVote2);
			textVote3 = (TextView) headerView.findViewById(R.id.textVote3);
			textVote4 = (TextView) headerView.findViewById(R.id.textVote4);
			textVote1.setTypeface(customFont);
			textVote2.setTypeface(customFont);
			if (feed.numImages > 2) {
				textVote3.setTypeface(customFont);
			}
			if (feed.numImages > 3) {
				textVote4.setTypeface(customFont);
			}
			
			hashtagLayout = (LinearLayout) headerView.findViewById(R.id.hashtagLayout);
			question = (TextView) headerView.findViewById(R.id.question);
			tag1 = (TextView) headerView.findViewById(R.id.tag1);
			tag2 = (TextView) headerView.findViewById(R.id.tag2);
			tag3 = (TextView) headerView.findViewById(R.id.tag3);
			createdAt = (TextView) headerView.findViewById(R.id.created_at);
			tag1.setOnClickListener(this);
			tag2.setOnClickListener(this);
			tag3.setOnClickListener(this);
			question.setTypeface(customFont);
			tag1.setTypeface(customFont);
			tag2.setTypeface(customFont);
			tag3.setTypeface(customFont);
			createdAt.setTypeface(customFont);
			
			closedAt = (TextView) headerView.findViewById(R.id.closed_at);
			numComments = (TextView) headerView.findViewById(R.id.num_comments);
			numVotes = (TextView) headerView.findViewById(R.id.num_votes);
			closedAt.setTypeface(customFont);
			numComments.setTypeface(customFont);
			numVotes.setTypeface(customFont);
			
			layoutVoter = (RelativeLayout) headerView.findViewById(R.id.layout_voter);
			layoutVoter.setOnClickListener(this);
			layoutComment = (RelativeLayout) headerView.findViewById(R.id.layout_comment);
			layoutComment.setOnClickListener(this);
			layoutShare = (RelativeLayout) headerView.findViewById(R.id.layout_share);
			layoutShare.setOnClickListener(this);
			
			sharableLayout = (RelativeLayout) headerView.findViewById(R.id.sharableLayout);
			
			buttonAlert = (ImageView) headerView.findViewById(R.id.buttonAlert);
			buttonAlert.setOnClickListener(this);
			
			// The header joins the list before its text is filled; the fields bound above are
			// filled next.
			listView.addHeaderView(headerView);
			
			fullname.setText("@" + feed.fullname);
			
			// Each '#' starts a clickable span up to the next space. "Pick #red or #blue" gets
			// spans over "#red" (5 to 9) and "#blue" (13 to 18), the last running to the end of
			// the text.
			SpannableString ss = new SpannableString(feed.question);
			int posSharp = feed.question.indexOf("#");
			while (posSharp > -1) {
				int posSpace = feed.question.indexOf(" ", posSharp);
				// A '#' followed straight by a space makes no span, and the scan moves on to the
				// next '#' after that space.
				if (posSpace > -1 && posSpace > posSharp + 1) {
					String hashtag = feed.question.substring(posSharp, posSpace);
					ss.setSpan(new HashtagClickableSpan(hashtag) {
						@Override
						public void onClick(View textView) {
							Log.v("TAG", "Clicked: " + getString());
							// The click drops the first character, the '#', of getString() and
							// opens the hashtag screen with the rest.
							String tag = getString().substring(1);
							QuestionHashtagFragment hFragment = new QuestionHashtagFragment(tag);
							FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
							ft.add(R.id.main_frame, hFragment, "QuestionHashtagFragment")
							.addToBackStack("QuestionHashtagFragment");
							ft.commit();
						}
					}, posSharp, posSpace, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// A hashtag at the end runs to the end of the text; a lone '#' as the final
				// character makes no span.
				if (posSpace == -1 && posSharp < feed.question.length() - 1) {
					String hashtag = feed.question.substring(posSharp, feed.question.length());
					ss.setSpan(new HashtagClickableSpan(hashtag) {
						@Override
						public void onClick(View textView) {
							Log.v("TAG", "Clicked: " + getString());
							String tag = getString().substring(1);
							QuestionHashtagFragment hFragment = new QuestionHashtagFragment(tag);
							FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
							ft.add(R.id.main_frame, hFragment, "QuestionHashtagFragment")
							.addToBackStack("QuestionHashtagFragment");
							ft.commit();
						}
					}, posSharp, feed.question.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
				// With no space left, any later '#' would sit inside the same word, so the scan
				// stops.
				if (posSpace > -1) {
					posSharp = feed.question.indexOf("#", posSpace);
				}
				else {
					posSharp = -1;
				}
			}
			question.setText(ss);
			question.setClickable(true);
		    // LinkMovementMethod is what passes taps on the text to the clickable spans.
		    question.setMovementMethod(LinkMovementMethod.getInstance());
			
			// The three tags must be non-null for isEmpty. The row is hidden only when all three
			// are empty, and an empty tag's view is left with its layout text.
			if (feed.tag1.isEmpty() && feed.tag2.isEmpty() && feed.tag3.isEmpty()) {
				hashtagLayout.setVisibility(View.GONE);
			}
			else {
				hashtagLayout.setVisibility(View.VISIBLE);
			}
			
			if (!feed.tag1.isEmpty()) {
				tag1.setText("#" + feed.tag1);
			}
			
			if (!feed.tag2.isEmpty()) {
				tag2.setText("#" + feed.tag2);
			}
			
			if (!feed.tag3.isEmpty()) {
				tag3.setText("#" + feed.tag3);
			}
			
			createdAt.setText(feed.createdAt);
			numComments.setText(String.valueOf(feed.numComments));
			numVotes.setText(String.valueOf(feed.numVotes));
			closedAt.setText(feed.closedAt);
			
			// Question image
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			
			// Pixel sizes for 26, 24 and 22 dp, taken from the screen width for the image squares.
			int spacing26 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, getActivity().getResources().getDisplayMetrics());
			int spacing24 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getActivity().getResources().getDisplayMetrics());
			int spacing22 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getActivity().getResources().getDisplayMetrics());
			
	        int itemWidth;
	        // On a 1080 px screen at density 3: one image gives 1080 - 66 = 1014, three images
	        // give (1080 - 78) / 3 = 334, and two or four give (1080 - 72) / 2 = 504.
	        if (numImages == 1) {
	        	itemWidth = size.x - spacing22;
	        }
	        else if (numImages == 3) {
	        	itemWidth = (size.x - spacing26) / 3;
	        }
	        else {
	        	itemWidth = (size.x - spacing24) / 2;
	        }
			
			// Each image frame present becomes a square of itemWidth.
			ViewGroup.LayoutParams params1 = imageLayout1.getLayoutParams();
			params1.height = itemWidth;
			params1.width = itemWidth;
			imageLayout1.setLayoutParams(params1);
			if (numImages > 1) {
				ViewGroup.LayoutParams params2 = imageLayout2.getLayoutParams();
				params2.height = itemWidth;
				params2.width = itemWidth;
				imageLayout2.setLayoutParams(params2);
			}
			if (numImages > 2) {
				ViewGroup.LayoutParams params3 = imageLayout3.getLayoutParams();
				params3.height = itemWidth;
				params3.width = itemWidth;
				imageLayout3.setLayoutParams(params3);
			}
			if (numImages > 3) {
				ViewGroup.LayoutParams params4 = imageLayout4.getLayoutParams();
				params4.height = itemWidth;
				params4.width = itemWidth;
				imageLayout4.setLayoutParams(params4);
			}
			
			// Image URLs are requested at itemWidth, so the download matches the square it fills.
			ImageLoader.getInstance().displayImage(Utils.getQuestionImageURL(feed.image1, itemWidth), image1, options, new SimpleImageLoadingListener());
			if (numImages > 1) {
				ImageLoader.getInstance().displayImage(Utils.getQuestionImageURL(feed.image2, itemWidth), image2, options, new SimpleImageLoadingListener());
			}
			if (numImages > 2) {
				ImageLoader.getInstance().displayImage(Utils.getQuestionImageURL(feed.image3, itemWidth), image3, options, new SimpleImageLoadingListener());
			}
			if (numImages > 3) {
				ImageLoader.getInstance().displayImage(Utils.getQuestionImageURL(feed.image4, itemWidth), image4, options, new SimpleImageLoadingListener());
			}
			
			if (!feed.avatar.equals("")) {
				ImageLoader.getInstance().displayImage(Utils.getAvatarURL(feed.avatar, 64), avatar, circularOptions, new SimpleImageLoadingListener());
			}
			
			// updateVoteView uses the tick, stat and label fields bound above, so it has to run
			// after them.
			updateVoteView();
			
			// The report button is hidden on the user's own question.
			if (feed.userId == SharedVariables.currentUser.userId) {
				buttonAlert.setVisibility(View.GONE);
			}
			else {
				buttonAlert.setVisibility(View.VISIBLE);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Keeps at most the first three entries of the array and inserts each at the front, so the
	 * order flips: five entries a to e leave c, b, a. The adapter exists only after a successful
	 * load; before that the call throws, and the exception is caught and printed.
	 */
	public void updateList(JSONArray updatedComments) {
		try {
			int endPos = 3;
			if (updatedComments.length() <= 3) {
				endPos = updatedComments.length();
			}
			comments.clear();
			for (int i=0; i<endPos; i++) {
				comments.add(0, new CommentModel(updatedComments.getJSONObject(i)));
			}
			adapter.notifyDataSetChanged();
			// Scrolls to list position size - 1.
			listView.setSelection(comments.size() - 1);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		((NotifyUpdateMenuDelegate)getActivity()).notifyUpdateMenu();
	}
	
	@Override
	public void updateHeaderMenu() {
		// The action bar's custom view must contain every id used here. The left button is wired
		// to onClick, which pops this screen.
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.textHeader).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.GONE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.leftButton).setOnClickListener(this);
		actionBar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.VISIBLE);
		actionBar.getCustomView().findViewById(R.id.buttonDone).setVisibility(View.GONE);
	}

	@Override
	public void deleteComment(int commentId) {
		// Stored for the delete reply in onApiDone.
		deletedCommentId = commentId;
		APIWrapper api = new APIWrapper(getActivity(), SharedVariables.APIKEY, SingleQuestionFragment.this);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		
		api.deleteComment(commentId);
		
		// Google Analytics
		Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder().setCategory("Comments").setAction("Delete").build());
	}
	
	/**
	 * Adds count to the total only for a matching feed; an int count lets a negative value lower
	 * it. The label is refreshed in either case.
	 */
	public void updateCommentCount(int feedId, int count) {
		if (feed.feedId == feedId) {
			feed.numComments += count;
		}
		numComments.setText(String.valueOf(feed.numComments));
	}
	
	/**
	 * totalVotes replaces the total rather than being added to it. Per-option counts are not
	 * touched.
	 */
	public void updateVoteStatus(int feedId, int votedIndex, int totalVotes) {
		// Updates for other questions are ignored.
		if (feed.feedId == feedId) {
			feed.numVotes = totalVotes;
			feed.selectedIndex = votedIndex;
			updateVoteView();
		}
	}
	
	/**
	 * Redraws ticks, the total and the result rows from the model alone; it reads no server data.
	 */
	private void updateVoteView() {
		int numImages = feed.numImages;
		numVotes.setText(String.valueOf(feed.numVotes));
		
		// An expired question with no choice hides its ticks, so nothing can be voted on.
		if (feed.isExpired && feed.selectedIndex == -1) {
			tick1.setVisibility(View.INVISIBLE);
			tick2.setVisibility(View.INVISIBLE);
			if (numImages > 2) {
				tick3.setVisibility(View.INVISIBLE);
			}
			if (numImages > 3) {
				tick4.setVisibility(View.INVISIBLE);
			}
		}
		else {
			tick1.setVisibility(View.VISIBLE);
			tick2.setVisibility(View.VISIBLE);
			if (numImages > 2) {
				tick3.setVisibility(View.VISIBLE);
			}
			if (numImages > 3) {
				tick4.setVisibility(View.VISIBLE);
			}
			
			// With one image, tick2 uses the cross drawables and the others use ticks. The chosen
			// option gets the selected drawable, and ticks 3 and 4 are touched only when they
			// exist.
			if (feed.selectedIndex == 1) {
				if (numImages == 1) {
					tick2.setImageResource(R.drawable.cross_unselected);
				}
				else {
					tick2.setImageResource(R.drawable.tick_unselected);
				}
				
				tick1.setImageResource(R.drawable.tick_selected);
				if (numImages > 2) {
					tick3.setImageResource(R.drawable.tick_unselected);
				}
				if (numImages > 3) {
					tick4.setImageResource(R.drawable.tick_unselected);
				}
			}
			else if (feed.selectedIndex == 2) {
				if (numImages == 1) {
					tick2.setImageResource(R.drawable.cross_selected);
				}
				else {
					tick2.setImageResource(R.drawable.tick_selected);
				}
				
				tick1.setImageResource(R.drawable.tick_unselected);
				if (numImages > 2) {
					tick3.setImageResource(R.drawable.tick_unselected);
				}
				if (numImages > 3) {
					tick4.setImageResource(R.drawable.tick_unselected);
				}
			}
			else if (feed.selectedIndex == 3) {
				tick1.setImageResource(R.drawable.tick_unselected);
				tick2.setImageResource(R.drawable.tick_unselected);
				tick3.setImageResource(R.drawable.tick_selected);
				if (numImages > 3) {
					tick4.setImageResource(R.drawable.tick_unselected);
				}
			}
			else if (feed.selectedIndex == 4) {
				tick1.setImageResource(R.drawable.tick_unselected);
				tick2.setImageResource(R.drawable.tick_unselected);
				tick3.setImageResource(R.drawable.tick_unselected);
				tick4.setImageResource(R.drawable.tick_selected);
			}
			else {
				if (numImages == 1) {
					tick2.setImageResource(R.drawable.cross_normal);
				}
				else {
					tick2.setImageResource(R.drawable.tick_normal);
				}
				tick1.setImageResource(R.drawable.tick_normal);
				if (numImages > 2) {
					tick3.setImageResource(R.drawable.tick_normal);
				}
				if (numImages > 3) {
					tick4.setImageResource(R.drawable.tick_normal);
				}
			}
		}
		
		// Results show when there are votes and the user has chosen, the question is expired or
		// the user asked it; with zero votes they show only to the asker. A non-asker with no
		// choice on an open question with 5 votes sees nothing.
		boolean isStatShown = false;
		if (feed.numVotes > 0) {
			if (feed.selectedIndex > 0) {
				isStatShown = true;
			}
			else if (feed.isExpired) {
				isStatShown = true;
			}
			else if (feed.userId == SharedVariables.currentUser.userId) {
				isStatShown = true;
			}
		}
		else {
			if (feed.userId == SharedVariables.currentUser.userId) {
				isStatShown = true;
			}
		}
		
		if (isStatShown) {
			layoutStat1.setVisibility(View.VISIBLE);
			layoutStat2.setVisibility(View.VISIBLE);
			if (numImages > 2) {
				layoutStat3.setVisibility(View.VISIBLE);
			}
			if (numImages > 3) {
				layoutStat4.setVisibility(View.VISIBLE);
			}
		}
		else {
			layoutStat1.setVisibility(View.INVISIBLE);
			layoutStat2.setVisibility(View.INVISIBLE);
			if (numImages > 2) {
				layoutStat3.setVisibility(View.INVISIBLE);
			}
			if (numImages > 3) {
				layoutStat4.setVisibility(View.INVISIBLE);
			}
		}
		
		if (isStatShown) {
			// The singular "1 Vote" is used for exactly one vote; every other count, zero
			// included, takes "Votes".
			if (feed.vote1 == 1) {
				textVote1.setText("1 Vote");
			}
			else {
				textVote1.setText(feed.vote1 + " Votes");
			}
			
			if (feed.vote2 == 1) {
				textVote2.setText("1 Vote");
			}
			else {
				textVote2.setText(feed.vote2 + " Votes");
			}
			
			if (numImages > 2) {
				if (feed.vote3 == 1) {
					textVote3.setText("1 Vote");
				}
				else {
					textVote3.setText(feed.vote3 + " Votes");
				}
			}
			
			if (numImages > 3) {
				if (feed.vote4 == 1) {
					textVote4.setText("1 Vote");
				}
				else {
					textVote4.setText(feed.vote4 + " Votes");
				}
			}
			
			// Percentages round per option: 2 of 3 votes gives 67 and 1 of 3 gives 33. Rounded
			// values need not add up to 100; three options at 1 vote each show 33 each. The zero
			// check keeps the division from running with no votes.
			int progress1 = 0;
			int progress2 = 0;
			int progress3 = 0;
			int progress4 = 0;
			if (feed.numVotes > 0) {
				progress1 = (int) Math.round(((float) feed.vote1 * 100.0) / (float) feed.numVotes);
				progress2 = (int) Math.round(((float) feed.vote2 * 100.0) / (float) feed.numVotes);
				progress3 = (int) Math.round(((float) feed.vote3 * 100.0) / (float) feed.numVotes);
				progress4 = (int) Math.round(((float) feed.vote4 * 100.0) / (float) feed.numVotes);
			}
			
			textProgress1.setText(progress1 + "%");
			textProgress2.setText(progress2 + "%");
			if (numImages > 2) {
				textProgress3.setText(progress3 + "%");
			}
			if (numImages > 3) {
				textProgress4.setText(progress4 + "%");
			}
			
			// The chosen option's bar uses progressbar_selected and every other bar uses
			// progressbar1; with no choice, all bars use progressbar1.
			if (feed.selectedIndex == 1) {
				progressBar1.setProgress(progress1);
				progressBar1.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar_selected));
				
				progressBar2.setProgress(progress2);
				progressBar2.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar1));
				if (numImages > 2) {
					progressBar3.setProgress(progress3);
					progressBar3.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar1));
				}
				if (numImages > 3) {
					progressBar4.setProgress(progress4);
					progressBar4.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar1));
				}
			}
			else if (feed.selectedIndex == 2) {
				progressBar1.setProgress(progress1);
				progressBar1.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar1));
				
				progressBar2.setProgress(progress2);
				progressBar2.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar_selected));
				if (numImages > 2) {
					progressBar3.setProgress(progress3);
					progressBar3.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar1));
				}
				if (numImages > 3) {
					progressBar4.setProgress(progress4);
					progressBar4.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar1));
				}
			}
			else if (feed.selectedIndex == 3) {
				progressBar1.setProgress(progress1);
				progressBar1.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar1));
				
				progressBar2.setProgress(progress2);
				progressBar2.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar1));
				if (numImages > 2) {
					progressBar3.setProgress(progress3);
					progressBar3.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar_selected));
				}
				if (numImages > 3) {
					progressBar4.setProgress(progress4);
					progressBar4.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar1));
				}
			}
			else if (feed.selectedIndex == 4) {
				progressBar1.setProgress(progress1);
				progressBar1.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar1));
				
				progressBar2.setProgress(progress2);
				progressBar2.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar1));
				if (numImages > 2) {
					progressBar3.setProgress(progress3);
					progressBar3.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar1));
				}
				if (numImages > 3) {
					progressBar4.setProgress(progress4);
					progressBar4.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar_selected));
				}
			}
			else {
				progressBar1.setProgress(progress1);
				progressBar1.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar1));
				
				progressBar2.setProgress(progress2);
				progressBar2.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar1));
				if (numImages > 2) {
					progressBar3.setProgress(progress3);
					progressBar3.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar1));
				}
				if (numImages > 3) {
					progressBar4.setProgress(progress4);
					progressBar4.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar1));
				}
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request 2000 comes from the image taps. Only the total and the choice are copied from
		// the shared feed, so the per-option counts stay as they are here. The activity is then
		// told of the new state.
		if (requestCode == 2000 && resultCode == Activity.RESULT_OK) {
			if (feed.feedId == SharedVariables.selectedFeed.feedId) {
				feed.numVotes = SharedVariables.selectedFeed.numVotes;
				feed.selectedIndex = SharedVariables.selectedFeed.selectedIndex;
				updateVoteView();
				((UpdateVoteDelegate)getActivity()).updateVoteStatus(feed.feedId, feed.selectedIndex, feed.numVotes);
			}
		}
	}
}
