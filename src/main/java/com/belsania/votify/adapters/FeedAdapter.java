/*
 * Binds a list of FeedModel questions to list rows, picking one of four row layouts by each
 * question's image count, and lets the user vote from the row itself. getView reuses a ViewHolder
 * cached on each recycled row, sizes the image squares from the width in size, loads pictures
 * through the shared ImageLoader, and gives every tappable view a listener that opens a fragment,
 * an activity or a share intent. A tap on a tick changes the model's counts at once and then calls
 * doCreateVote or doDeleteVote, which send the request with this adapter as the delegate. The
 * reply arrives in onApiDone, onApiError or onApi401Error, which use votingFeed and previousIndex,
 * set by that tap, to redraw the list or roll the change back.
 */
package com.belsania.votify.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.SVApplication.TrackerName;
import com.belsania.votify.activity.BaseActivity;
import com.belsania.votify.activity.FullImageActivity;
import com.belsania.votify.activity.MyProfileActivity;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.fragment.CommentFragment;
import com.belsania.votify.fragment.QuestionHashtagFragment;
import com.belsania.votify.fragment.ReportFragment;
import com.belsania.votify.fragment.SingleQuestionFragment;
import com.belsania.votify.fragment.UserProfileFragment;
import com.belsania.votify.fragment.VoterFragment;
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
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class FeedAdapter extends BaseAdapter implements APIWrapperDelegate {
	
	/**
	 * Caches the views of one inflated row, so a recycled row is rebound without repeating
	 * findViewById. Each field is filled once when getView inflates the row, and read again on
	 * every later bind of that row.
	 */
	private class ViewHolder {
		ImageView avatar;
		TextView fullname;
		TextView asked;
		ImageView image1;
		ImageView image2;
		ImageView image3;
		ImageView image4;
		RelativeLayout imageLayout1;
		RelativeLayout imageLayout2;
		RelativeLayout imageLayout3;
		RelativeLayout imageLayout4;
		ImageView tick1;
		ImageView tick2;
		ImageView tick3;
		ImageView tick4;
		
		RelativeLayout layoutVoter;
		RelativeLayout layoutComment;
		RelativeLayout layoutShare;
		
		RelativeLayout sharableLayout;
		
		/**
		 * Loading spinners over the image squares. getView shows them on each bind, and each
		 * image's completion callback hides its own one.
		 */
		ProgressBar progress1;
		ProgressBar progress2;
		ProgressBar progress3;
		ProgressBar progress4;
		
		LinearLayout hashtagLayout;
		
		TextView question;
		TextView tag1;
		TextView tag2;
		TextView tag3;
		TextView createdAt;
		TextView numComments;
		TextView numVotes;
		TextView textVotingCloses;
		TextView closedAt;
		
		/**
		 * Per-option result rows. Each holds a share bar, a percentage text and a vote-count text,
		 * and getView shows them only when it decides the results may be seen.
		 */
		RelativeLayout layoutStat1;
		RelativeLayout layoutStat2;
		RelativeLayout layoutStat3;
		RelativeLayout layoutStat4;
		ProgressBar progressBar1;
		ProgressBar progressBar2;
		ProgressBar progressBar3;
		ProgressBar progressBar4;
		TextView textProgress1;
		TextView textProgress2;
		TextView textProgress3;
		TextView textProgress4;
		TextView textVote1;
		TextView textVote2;
		TextView textVote3;
		TextView textVote4;
		
		ImageView buttonAlert;
	}

	/**
	 * Host of the list. Its activity supplies the inflater, resources, fragment manager, API
	 * context and analytics tracker used throughout.
	 */
	SherlockFragment fragment;
	DisplayImageOptions options;
	DisplayImageOptions circularOptions;
	/**
	 * Only x is read: the width in pixels that getView divides into square image cells.
	 */
	Point size;
	
	/**
	 * Held by reference, not copied, so getCount and getItem always see the caller's current list.
	 * The caller must call notifyDataSetChanged after changing it.
	 */
	ArrayList<FeedModel> feeds;
	Typeface customFont;

	/**
	 * Rebuilt for each vote or unvote request. onApiOpen shows it and the reply callbacks dismiss
	 * it, so only the latest request's dialog is reachable.
	 */
	ProgressDialog progressDialog;
	// The question whose vote is in flight and its choice before the tap, put back on a failure.
	FeedModel votingFeed;
	/**
	 * -1 means the user had not voted before the tap. This value is handed to undoVote when a
	 * reply reports failure.
	 */
	int previousIndex;
	
	/**
	 * Builds the two image option sets and the font once, so getView does not rebuild them for
	 * every row. The fragment must already be attached, because getActivity() is read here to open
	 * the font asset.
	 */
	public FeedAdapter(SherlockFragment fragment, ArrayList<FeedModel> feeds, Point size) {
		super();
		
		this.feeds = feeds;
		this.fragment = fragment;
		this.size = size;
		
		// Options for question pictures. resetViewBeforeLoading clears a recycled ImageView to the
		// stub, so an old question's picture does not linger while the new one loads. EXACTLY
		// scales to the requested size, and RGB_565 uses two bytes per pixel.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error).bitmapConfig(Bitmap.Config.RGB_565)
		.cacheInMemory(true).cacheOnDisk(true)
		.resetViewBeforeLoading(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();
		
		// Options for avatars only. They round the corners with radius 100 and set no scale type,
		// unlike the question options.
		circularOptions = new DisplayImageOptions.Builder()
		.displayer(new RoundedBitmapDisplayer(100))
		.showImageOnLoading(R.drawable.circular)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error).bitmapConfig(Bitmap.Config.RGB_565)
		.cacheInMemory(true).cacheOnDisk(true)
		.resetViewBeforeLoading(true)
		.build();
		
		// Loaded once here and set on every text view during each bind.
		customFont = Typeface.createFromAsset(fragment.getActivity().getAssets(),
				"HelveticaNeueLight.otf");
	}

	/**
	 * The image count is used directly as the view type. ListView only hands back a convertView
	 * from a row of the same type, so a recycled row always has the layout for this count. For
	 * example, a three-image question only ever reuses item_question_3 rows.
	 */
	@Override
	public int getItemViewType(int position) {
		FeedModel feed = feeds.get(position);	
		return feed.numImages;
	}

	/**
	 * Five types cover counts 0 to 4. The adapter contract needs getItemViewType to stay in 0..4,
	 * so numImages must never exceed 4.
	 */
	@Override
	public int getViewTypeCount() {
		return 5;
	}

	@Override
	public int getCount() {
		return feeds.size();
	}

	@Override
	public Object getItem(int position) {
		return feeds.get(position);
	}

	/**
	 * Every row reports id 0. BaseAdapter's hasStableIds stays false, so the list does not rely on
	 * these ids.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * One flag shared by all rows. A hashtag span's click sets it, and the question text's own
	 * click listener checks it to skip opening the single-question screen for that tap, clearing
	 * it again.
	 */
	boolean isTagClicked;

	/**
	 * Reuses convertView when given; otherwise it inflates the layout for this image count and
	 * builds its holder. Every view is then rebound from the question at position, because a
	 * recycled row still shows its previous question's text, images and listeners. Any exception
	 * while binding is printed and null is returned.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		try {
			final FeedModel feed = feeds.get(position);
			final int numImages = getItemViewType(position);
	
			final ViewHolder holder;
			if (convertView == null) {
	
				LayoutInflater li = (LayoutInflater) fragment.getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				// Counts 1, 2 and 3 get their own layouts. Every other value, including 4 and 0,
				// gets item_question_4.
				if(numImages == 1) {
					convertView = li.inflate(R.layout.item_question_1, parent,
							false);
				} else if(numImages == 2) {
					convertView = li.inflate(R.layout.item_question_2, parent,
							false);
				} else if(numImages == 3) {
					convertView = li.inflate(R.layout.item_question_3, parent,
							false);
				} else {
					convertView = li.inflate(R.layout.item_question_4, parent,
							false);
				}
	
				holder = new ViewHolder();
				holder.avatar = (ImageView) convertView
						.findViewById(R.id.avatar);
				holder.fullname = (TextView) convertView
						.findViewById(R.id.fullname);
				holder.asked = (TextView) convertView.findViewById(R.id.asked);
				holder.image1 = (ImageView) convertView
						.findViewById(R.id.image1);
				holder.image2 = (ImageView) convertView
						.findViewById(R.id.image2);
				holder.image3 = (ImageView) convertView
						.findViewById(R.id.image3);
				holder.image4 = (ImageView) convertView
						.findViewById(R.id.image4);
				holder.imageLayout1 = (RelativeLayout) convertView
						.findViewById(R.id.image1_layout);
				holder.imageLayout2 = (RelativeLayout) convertView
						.findViewById(R.id.image2_layout);
				holder.imageLayout3 = (RelativeLayout) convertView
						.findViewById(R.id.image3_layout);
				holder.imageLayout4 = (RelativeLayout) convertView
						.findViewById(R.id.image4_layout);
				holder.tick1 = (ImageView) convertView
						.findViewById(R.id.tick1);
				holder.tick2 = (ImageView) convertView
						.findViewById(R.id.tick2);
				holder.tick3 = (ImageView) convertView
						.findViewById(R.id.tick3);
				holder.tick4 = (ImageView) convertView
						.findViewById(R.id.tick4);
				
				holder.layoutStat1 = (RelativeLayout) convertView.findViewById(R.id.layoutStat1);
				holder.layoutStat2 = (RelativeLayout) convertView.findViewById(R.id.layoutStat2);
				holder.layoutStat3 = (RelativeLayout) convertView.findViewById(R.id.layoutStat3);
				holder.layoutStat4 = (RelativeLayout) convertView.findViewById(R.id.layoutStat4);
				holder.progressBar1 = (ProgressBar) convertView.findViewById(R.id.progressBar1);
				holder.progressBar2 = (ProgressBar) convertView.findViewById(R.id.progressBar2);
				holder.progressBar3 = (ProgressBar) convertView.findViewById(R.id.progressBar3);
				holder.progressBar4 = (ProgressBar) convertView.findViewById(R.id.progressBar4);
				holder.textProgress1 = (TextView) convertView.findViewById(R.id.textProgress1);
				holder.textProgress2 = (TextView) convertView.findViewById(R.id.textProgress2);
				holder.textProgress3 = (TextView) convertView.findViewById(R.id.textProgress3);
				holder.textProgress4 = (TextView) convertView.findViewById(R.id.textProgress4);
				holder.textVote1 = (TextView) convertView.findViewById(R.id.textVote1);
				holder.textVote2 = (TextView) convertView.findViewById(R.id.textVote2);
				holder.textVote3 = (TextView) convertView.findViewById(R.id.textVote3);
				holder.textVote4 = (TextView) convertView.findViewById(R.id.textVote4);

				holder.progress1 = (ProgressBar) convertView.findViewById(R.id.progress1);
				holder.progress2 = (ProgressBar) convertView.findViewById(R.id.progress2);
				holder.progress3 = (ProgressBar) convertView.findViewById(R.id.progress3);
				holder.progress4 = (ProgressBar) convertView.findViewById(R.id.progress4);
				
				holder.hashtagLayout = (LinearLayout) convertView.findViewById(R.id.hashtagLayout);
				holder.question = (TextView) convertView.findViewById(R.id.question);
				holder.tag1 = (TextView) convertView.findViewById(R.id.tag1);
				holder.tag2 = (TextView) convertView.findViewById(R.id.tag2);
				holder.tag3 = (TextView) convertView.findViewById(R.id.tag3);
				holder.createdAt = (TextView) convertView.findViewById(R.id.created_at);
				holder.closedAt = (TextView) convertView.findViewById(R.id.closed_at);
				holder.numComments = (TextView) convertView.findViewById(R.id.num_comments);
				holder.numVotes = (TextView) convertView.findViewById(R.id.num_votes);
				
				holder.layoutVoter = (RelativeLayout) convertView.findViewById(R.id.layout_voter);
				holder.layoutComment = (RelativeLayout) convertView.findViewById(R.id.layout_comment);
				holder.layoutShare = (RelativeLayout) convertView.findViewById(R.id.layout_share);
							
				holder.sharableLayout = (RelativeLayout) convertView.findViewById(R.id.sharableLayout);
				
				holder.textVotingCloses = (TextView) convertView.findViewById(R.id.voting_closes);
	
				holder.buttonAlert = (ImageView) convertView.findViewById(R.id.buttonAlert);
				
				// Storing the holder on the row lets the next getView call with this convertView
				// take the getTag branch.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The typeface and text are set again on every bind, not only at inflate time, because
			// the holder may belong to a row that showed another question.
			holder.textVotingCloses.setTypeface(customFont);
			holder.fullname.setTypeface(customFont);
			holder.fullname.setText("@" + feed.fullname);
			holder.asked.setTypeface(customFont);
					
			// Cleared on every bind, so a flag left over from an earlier span click does not
			// swallow the next plain tap on a question.
			isTagClicked = false;
			SpannableString ss = new SpannableString(feed.question);
			// Makes each '#' word of the question a clickable span. A tag ends at the next space,
			// or at the end of the string if no space follows. For example, "Best #pizza in #town"
			// gives a span over 5..11 ("#pizza"), then the search resumes at 11, finds '#' at 15
			// with no later space, and gives a span over 15..20 ("#town").
			for(int posSharp = feed.question.indexOf("#"); posSharp > -1; ) {
				int posSpace = feed.question.indexOf(" ", posSharp);
				
				// A '#' directly followed by a space has posSpace == posSharp + 1, so it gets no
				// span.
				if(posSpace > -1 && posSpace > posSharp + 1) {
					String hashtag = feed.question.substring(posSharp, posSpace);
					// Drops the leading '#' with substring(1) and stacks a QuestionHashtagFragment
					// for that word on main_frame with a back-stack entry, so Back returns to this
					// list. It also sets isTagClicked so the question's own click handler ignores
					// this tap.
					ss.setSpan(new HashtagClickableSpan(hashtag) {
						@Override
						public void onClick(View textView) {
							Log.v("TAG", "Clicked: " + getString());
							
							isTagClicked = true;
							String tag = getString().substring(1);
							QuestionHashtagFragment hFragment = new QuestionHashtagFragment(tag);
							FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
							ft.add(R.id.main_frame, hFragment, "QuestionHashtagFragment")
							.addToBackStack("QuestionHashtagFragment");
							ft.commit();						
						}
					}, posSharp, posSpace, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
				// Covers a tag that runs to the end of the text. A lone '#' as the last character
				// fails posSharp < length - 1 and gets no span.
				if(posSpace == -1 && posSharp < feed.question.length() - 1) {
					String hashtag = feed.question.substring(posSharp, feed.question.length());
					ss.setSpan(new HashtagClickableSpan(hashtag) {
						@Override
						public void onClick(View textView) {
							Log.v("TAG", "Clicked: " + getString());
							
							isTagClicked = true;
							String tag = getString().substring(1);
							QuestionHashtagFragment hFragment = new QuestionHashtagFragment(tag);
							FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
							ft.add(R.id.main_frame, hFragment, "QuestionHashtagFragment")
							.addToBackStack("QuestionHashtagFragment");
							ft.commit();						
						}
					}, posSharp, feed.question.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
				// Searching again after the space moves past this tag. With no space left, no
				// later '#' can follow, so the loop ends.
				if(posSpace > -1) {
					posSharp = feed.question.indexOf("#", posSpace);
				} else {
					posSharp = -1;
				}						
			}
						
			holder.question.setTypeface(customFont);
			holder.question.setText(ss);
			holder.question.setClickable(true);
			// LinkMovementMethod passes taps inside a span to that span's onClick. Without it the
			// spans are drawn but never react.
			holder.question.setMovementMethod(LinkMovementMethod.getInstance());
						
			// The whole tag strip is hidden when all three tags are empty. The tags must be
			// non-null, since isEmpty is called on each one.
			if(feed.tag1.isEmpty() && feed.tag2.isEmpty() && feed.tag3.isEmpty()) {
				holder.hashtagLayout.setVisibility(View.GONE);				
			} else {
				holder.hashtagLayout.setVisibility(View.VISIBLE);
			}
			
			holder.tag1.setTypeface(customFont);
			holder.tag2.setTypeface(customFont);
			holder.tag3.setTypeface(customFont);
			// Tags are stored without '#', which is added here only for display. An empty tag gets
			// empty text, so a recycled row does not keep the previous question's tag.
			if(!feed.tag1.isEmpty())
				holder.tag1.setText("#" + feed.tag1);
			else
				holder.tag1.setText("");
			if(!feed.tag2.isEmpty())
				holder.tag2.setText("#" + feed.tag2);
			else
				holder.tag2.setText("");
			if(!feed.tag3.isEmpty())
				holder.tag3.setText("#" + feed.tag3);
			else
				holder.tag3.setText("");
			
			holder.createdAt.setTypeface(customFont);
			holder.createdAt.setText(feed.createdAt);
			holder.numComments.setTypeface(customFont);
			holder.numComments.setText(String.valueOf(feed.numComments));
			holder.numVotes.setTypeface(customFont);
			holder.numVotes.setText(String.valueOf(feed.numVotes));	
			holder.closedAt.setTypeface(customFont);
			holder.closedAt.setText(feed.closedAt);
			
			// layout config
			int spacing26 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, fragment.getActivity()
					.getResources().getDisplayMetrics());
		
			// The dp gutters are converted to pixels for this screen. Each layout subtracts its
			// own total gutter before dividing the width by the number of squares across.
			int spacing24 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, fragment.getActivity()
					.getResources().getDisplayMetrics());
			
			int spacing22 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, fragment.getActivity()
					.getResources().getDisplayMetrics());
			
			// Worked numbers for a width of 1080 px at density 3: one image gives 1080 - 66 =
			// 1014; three images give (1080 - 78) / 3 = 334; two or four images give (1080 - 72) /
			// 2 = 504.
			int height = 0;
			if(numImages == 1) {
				height = size.x - spacing22;
			} else if(numImages == 3) {
				height = (size.x - spacing26)/3;
			} else {
				height = (size.x - spacing24)/2;
			}
	
			// Each used cell is made height × height so the pictures are square. Cells past the
			// image count keep whatever the layout gives them. Spinners are shown again on each
			// bind so they cover the cell until its load completes.
			LayoutParams lp1 = holder.imageLayout1.getLayoutParams();
			lp1.height = height;
			lp1.width = height;
			holder.imageLayout1.setLayoutParams(lp1);
			holder.progress1.setVisibility(View.VISIBLE);
			if(numImages > 1) {
				LayoutParams lp2 = holder.imageLayout2.getLayoutParams();
				lp2.height = height;
				lp2.width = height;
				holder.imageLayout2.setLayoutParams(lp2);
				holder.progress2.setVisibility(View.VISIBLE);
			}
			if(numImages > 2) {
				LayoutParams lp3 = holder.imageLayout3.getLayoutParams();
				lp3.height = height;
				lp3.width = height;
				holder.imageLayout3.setLayoutParams(lp3);
				holder.progress3.setVisibility(View.VISIBLE);
			}
			if(numImages > 3) {
				LayoutParams lp4 = holder.imageLayout4.getLayoutParams();
				lp4.height = height;
				lp4.width = height;
				holder.imageLayout4.setLayoutParams(lp4);
				holder.progress4.setVisibility(View.VISIBLE);
			}
	
			// ImageLoader image 1
			ImageLoader.getInstance().displayImage(
					Utils.getQuestionImageURL(feed.image1, height),
					holder.image1, options, new SimpleImageLoadingListener() {
	
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							holder.progress1.setVisibility(View.GONE);
						}
	
					});
			// end ImageLoader image 1
	
			if(numImages > 1) {
				// ImageLoader image 2
				ImageLoader.getInstance().displayImage(
						Utils.getQuestionImageURL(feed.image2, height),
						holder.image2, options,
						new SimpleImageLoadingListener() {
	
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								holder.progress2.setVisibility(View.GONE);
							}
	
						});
				// end ImageLoader image 2
			}
	
			if(numImages > 2) {
				// ImageLoader image 3
				ImageLoader.getInstance().displayImage(
						Utils.getQuestionImageURL(feed.image3, height),
						holder.image3, options,
						new SimpleImageLoadingListener() {
	
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								holder.progress3.setVisibility(View.GONE);
							}
	
						});
				// end ImageLoader image 3
			}
	
			if(numImages > 3) {
				// ImageLoader image 4
				ImageLoader.getInstance().displayImage(
						Utils.getQuestionImageURL(feed.image4, height),
						holder.image4, options,
						new SimpleImageLoadingListener() {
	
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								holder.progress4.setVisibility(View.GONE);
							}
	
						});
				// end ImageLoader image 4
			}
	
			// ImageLoader avatar
			if (!feed.avatar.equals("")) {
				// Avatars are requested at size 64 and drawn with the rounded options. feed.avatar
				// must be non-null, since equals is called on it above.
				ImageLoader.getInstance().displayImage(
						Utils.getAvatarURL(feed.avatar, 64), holder.avatar,
						circularOptions, new SimpleImageLoadingListener());
			} else {
				// No address: the loader drops a recycled row's pending load and shows the empty
				// avatar.
				ImageLoader.getInstance().displayImage(null, holder.avatar, circularOptions);
			}
			// end ImageLoader avatar
			
			if(!feed.isExpired || feed.selectedIndex != -1){
				holder.tick1.setVisibility(View.VISIBLE);
				holder.tick2.setVisibility(View.VISIBLE);
				if(numImages > 2)
					holder.tick3.setVisibility(View.VISIBLE);
				if(numImages > 3)
					holder.tick4.setVisibility(View.VISIBLE);
				if (feed.selectedIndex == 1) {
					// For a one-image question the second control uses cross drawables, so the
					// pair reads as a tick and a cross on the single picture.
					if(numImages != 1)
						holder.tick2.setImageResource(R.drawable.tick_unselected);
					else
						holder.tick2.setImageResource(R.drawable.cross_unselected);
					
					holder.tick1.setImageResource(R.drawable.tick_selected);
					if(numImages > 2)
						holder.tick3.setImageResource(R.drawable.tick_unselected);
					if(numImages > 3)
						holder.tick4.setImageResource(R.drawable.tick_unselected);
				} else if (feed.selectedIndex == 2) {
					if(numImages != 1)
						holder.tick2.setImageResource(R.drawable.tick_selected);
					else
						holder.tick2.setImageResource(R.drawable.cross_selected);
					holder.tick1.setImageResource(R.drawable.tick_unselected);
					if(numImages > 2)
						holder.tick3.setImageResource(R.drawable.tick_unselected);
					if(numImages > 3)
						holder.tick4.setImageResource(R.drawable.tick_unselected);
				} else if (feed.selectedIndex == 3) {
					holder.tick1.setImageResource(R.drawable.tick_unselected);
					holder.tick2.setImageResource(R.drawable.tick_unselected);
					holder.tick3.setImageResource(R.drawable.tick_selected);
					if(numImages > 3)
						holder.tick4.setImageResource(R.drawable.tick_unselected);
				} else if (feed.selectedIndex == 4) {
					holder.tick1.setImageResource(R.drawable.tick_unselected);
					holder.tick2.setImageResource(R.drawable.tick_unselected);
					holder.tick3.setImageResource(R.drawable.tick_unselected);
					holder.tick4.setImageResource(R.drawable.tick_selected);
				} else {
					if(numImages != 1)
						holder.tick2.setImageResource(R.drawable.tick_normal);
					else
						holder.tick2.setImageResource(R.drawable.cross_normal);
					holder.tick1.setImageResource(R.drawable.tick_normal);
					if(numImages > 2)
						holder.tick3.setImageResource(R.drawable.tick_normal);
					if(numImages > 3)
						holder.tick4.setImageResource(R.drawable.tick_normal);
				}
			} else {
				// INVISIBLE rather than GONE keeps the ticks' space, so open and closed rows of
				// the same layout keep the same size.
				holder.tick1.setVisibility(View.INVISIBLE);
				holder.tick2.setVisibility(View.INVISIBLE);
				if(numImages > 2)
					holder.tick3.setVisibility(View.INVISIBLE);
				if(numImages > 3)
					holder.tick4.setVisibility(View.INVISIBLE);
			}
						
			// With votes, results are shown if the user has voted, if the question has closed, or
			// if the user wrote it. With no votes, only the author sees the results, which read 0
			// Votes and 0%.
			boolean showStats = false;
			if(feed.numVotes > 0) {
				if(feed.selectedIndex > 0) {
					showStats = true;
				} else if(feed.isExpired) {
					showStats = true;				
				} else if(feed.userId == SharedVariables.currentUser.userId) {
					showStats = true;
				}
			} else {
				if(feed.userId == SharedVariables.currentUser.userId) {
					showStats = true;
				}
			}
			
			if(showStats) {
				holder.layoutStat1.setVisibility(View.VISIBLE);
				holder.layoutStat2.setVisibility(View.VISIBLE);
				if(numImages > 2)
					holder.layoutStat3.setVisibility(View.VISIBLE);
				if(numImages > 3)
					holder.layoutStat4.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the space of the result rows, so rows do not jump in height when
				// results appear.
				holder.layoutStat1.setVisibility(View.INVISIBLE);
				holder.layoutStat2.setVisibility(View.INVISIBLE);
				if(numImages > 2)
					holder.layoutStat3.setVisibility(View.INVISIBLE);
				if(numImages > 3)
					holder.layoutStat4.setVisibility(View.INVISIBLE);
			}		
			
			if(showStats)
			{
				holder.textVote1.setTypeface(customFont);
				holder.textVote2.setTypeface(customFont);
				// vote count text 1, 2
				if (feed.vote1 == 1) {
					holder.textVote1.setText("1 Vote");
				} else {
					holder.textVote1.setText(feed.vote1 + " Votes");
				}
				
				if (feed.vote2 == 1) {
					holder.textVote2.setText("1 Vote");
				} else {
					holder.textVote2.setText(feed.vote2 + " Votes");
				}
				// end vote count text 1, 2
				
				if(numImages > 2) {
					holder.textVote3.setTypeface(customFont);
					if (feed.vote3 == 1) {
						holder.textVote3.setText("1 Vote");
					} else {
						holder.textVote3.setText(feed.vote3 + " Votes");
					}
				}
				
				if(numImages > 3) {
					holder.textVote4.setTypeface(customFont);
					if (feed.vote4 == 1) {
						holder.textVote4.setText("1 Vote");
					} else {
						holder.textVote4.setText(feed.vote4 + " Votes");
					}
				}
				
				// progressbar percentages
				int vote1 = 0;
				int vote2 = 0;
				int vote3 = 0;
				int vote4 = 0;
				if (feed.numVotes > 0) {
					vote1 = (int) Math.round((feed.vote1 * 100.0)
							/ feed.numVotes);
					vote2 = (int) Math.round((feed.vote2 * 100.0)
							/ feed.numVotes);
					vote3 = (int) Math.round((feed.vote3 * 100.0)
							/ feed.numVotes);
					vote4 = (int) Math.round((feed.vote4 * 100.0)
							/ feed.numVotes);
					
				}
				
				holder.textProgress1.setTypeface(customFont);
				holder.textProgress1.setText(vote1 + "%");
				holder.textProgress2.setTypeface(customFont);
				holder.textProgress2.setText(vote2 + "%");
				
				if(numImages > 2) {
					holder.textProgress3.setTypeface(customFont);
					holder.textProgress3.setText(vote3 + "%");
				}
				if(numImages > 3) {
					holder.textProgress4.setTypeface(customFont);
					holder.textProgress4.setText(vote4 + "%");
				}
				
				// The bar of the option the user picked is drawn with progressbar_selected and
				// every other bar with progressbar1. Bars past the image count are not touched.
				if (feed.selectedIndex == 1) {
					holder.progressBar1.setProgress(vote1);
					holder.progressBar1
							.setProgressDrawable(fragment.getActivity().getResources()
									.getDrawable(R.drawable.progressbar_selected));
					holder.progressBar2.setProgress(vote2);
					holder.progressBar2
							.setProgressDrawable(fragment.getActivity().getResources()
									.getDrawable(R.drawable.progressbar1));
					if(numImages > 2) {
						holder.progressBar3.setProgress(vote3);
						holder.progressBar3
								.setProgressDrawable(fragment.getActivity().getResources()
										.getDrawable(R.drawable.progressbar1));
					}
					if(numImages > 3) {
						holder.progressBar4.setProgress(vote4);
						holder.progressBar4
								.setProgressDrawable(fragment.getActivity().getResources()
										.getDrawable(R.drawable.progressbar1));
					}
				} else if (feed.selectedIndex == 2) {
					holder.progressBar1.setProgress(vote1);
					holder.progressBar1
							.setProgressDrawable(fragment.getActivity().getResources()
									.getDrawable(R.drawable.progressbar1));
					holder.progressBar2.setProgress(vote2);
					holder.progressBar2
							.setProgressDrawable(fragment.getActivity().getResources()
									.getDrawable(R.drawable.progressbar_selected));
					if(numImages > 2) {
						holder.progressBar3.setProgress(vote3);
						holder.progressBar3
								.setProgressDrawable(fragment.getActivity().getResources()
										.getDrawable(R.drawable.progressbar1));
					}
					if(numImages > 3) {
						holder.progressBar4.setProgress(vote4);
						holder.progressBar4
								.setProgressDrawable(fragment.getActivity().getResources()
										.getDrawable(R.drawable.progressbar1));
					}
				} else if (feed.selectedIndex == 3) {
					holder.progressBar1.setProgress(vote1);
					holder.progressBar1
							.setProgressDrawable(fragment.getActivity().getResources()
									.getDrawable(R.drawable.progressbar1));
					holder.progressBar2.setProgress(vote2);
					holder.progressBar2
							.setProgressDrawable(fragment.getActivity().getResources()
									.getDrawable(R.drawable.progressbar1));
					if(numImages > 2) {
						holder.progressBar3.setProgress(vote3);
						holder.progressBar3
								.setProgressDrawable(fragment.getActivity().getResources()
										.getDrawable(R.drawable.progressbar_selected));
					}
					if(numImages > 3) {
					holder.progressBar4.setProgress(vote4);
						holder.progressBar4
								.setProgressDrawable(fragment.getActivity().getResources()
										.getDrawable(R.drawable.progressbar1));
					}
				} else if (feed.selectedIndex == 4) {
					holder.progressBar1.setProgress(vote1);
					holder.progressBar1
							.setProgressDrawable(fragment.getActivity().getResources()
									.getDrawable(R.drawable.progressbar1));
					holder.progressBar2.setProgress(vote2);
					holder.progressBar2
							.setProgressDrawable(fragment.getActivity().getResources()
									.getDrawable(R.drawable.progressbar1));
					if(numImages > 2) {
						holder.progressBar3.setProgress(vote3);
						holder.progressBar3
								.setProgressDrawable(fragment.getActivity().getResources()
										.getDrawable(R.drawable.progressbar1));
					}
					if(numImages > 3) {
						holder.progressBar4.setProgress(vote4);
						holder.progressBar4
									.setProgressDrawable(fragment.getActivity().getResources()
											.getDrawable(R.drawable.progressbar_selected));
					}
				} else {
					holder.progressBar1.setProgress(vote1);
					holder.progressBar1
							.setProgressDrawable(fragment.getActivity().getResources()
									.getDrawable(R.drawable.progressbar1));
					holder.progressBar2.setProgress(vote2);
					holder.progressBar2
							.setProgressDrawable(fragment.getActivity().getResources()
									.getDrawable(R.drawable.progressbar1));				
					if(numImages > 2) {
						holder.progressBar3.setProgress(vote3);
						holder.progressBar3
								.setProgressDrawable(fragment.getActivity().getResources()
										.getDrawable(R.drawable.progressbar1));
					}
					if(numImages > 3) {
						holder.progressBar4.setProgress(vote4);
						holder.progressBar4
								.setProgressDrawable(fragment.getActivity().getResources()
										.getDrawable(R.drawable.progressbar1));
					}
				}
				// end progressbar percentages
			}
	
			holder.tag1.setClickable(true);
			holder.tag2.setClickable(true);
			holder.tag3.setClickable(true);
			
			// The report button is hidden on the user's own questions, so only other authors'
			// questions can be reported.
			if(feed.userId == SharedVariables.currentUser.userId) {
				holder.buttonAlert.setVisibility(View.GONE);
			} else {
				holder.buttonAlert.setVisibility(View.VISIBLE);
			}
			
			/* CLICK HANDLER */
			// Tapping the avatar opens MyProfileActivity for the current user, with request code
			// 3000 on the activity. Any other author opens a UserProfileFragment stacked on
			// main_frame.
			holder.avatar.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
	
					try {
						UserModel user = new UserModel();
						user.userId = feed.userId;
						user.fullname = feed.fullname;
						user.avatar = feed.avatar;
	
						if(feed.userId == SharedVariables.currentUser.userId) {
							Intent intentMyProfile = new Intent(fragment.getActivity(), MyProfileActivity.class);						
							fragment.getActivity().startActivityForResult(intentMyProfile, 3000);								
						}
						else {
							UserProfileFragment profileFragment = new UserProfileFragment(user);
							FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
							ft.add(R.id.main_frame, profileFragment, "UserProfileFragment").addToBackStack("UserProfileFragment");
							ft.commit();
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
	
			});
	
			// Listeners are set again on every bind, so each captures this row's current feed
			// rather than the question the recycled row showed before. The tag is passed bare,
			// without the '#' used for display.
			holder.tag1.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
	
					try {
							QuestionHashtagFragment hFragment = new QuestionHashtagFragment(feed.tag1);
							FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
							ft.add(R.id.main_frame, hFragment, "QuestionHashtagFragment")
							.addToBackStack("QuestionHashtagFragment");
							ft.commit();						
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
	
			});
	
			holder.tag2.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
	
					try {
							QuestionHashtagFragment hFragment = new QuestionHashtagFragment(feed.tag2);
							FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
							ft.add(R.id.main_frame, hFragment, "QuestionHashtagFragment")
							.addToBackStack("QuestionHashtagFragment");
							ft.commit();						
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
	
			});
			
			holder.tag3.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
	
					try {
							QuestionHashtagFragment hFragment = new QuestionHashtagFragment(feed.tag3);
							FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
							ft.add(R.id.main_frame, hFragment, "QuestionHashtagFragment")
							.addToBackStack("QuestionHashtagFragment");
							ft.commit();						
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			// Sends every image name, in a String array whose length equals numImages, together
			// with the tapped index to FullImageActivity. Starting it through the fragment sends
			// the result for request code 2000 to the fragment, not to this adapter.
			holder.image1.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
	
					Intent intentFullscreen = new Intent(fragment.getActivity(),
							FullImageActivity.class);
					String[] images = new String[feed.numImages];
					images[0] = feed.image1;
					if(feed.numImages > 1) {
						images[1] = feed.image2;
					}
					if(feed.numImages > 2) {
						images[2] = feed.image3;
					}
					if(feed.numImages > 3) {
						images[3] = feed.image4;
					}					
	
					intentFullscreen.putExtra("IMAGES", images);
					intentFullscreen.putExtra("POSITION", 0);
					// The intent carries only the image names and position, so the question itself
					// is stored statically where other code can read it.
					SharedVariables.selectedFeed = feed;
	
					fragment.startActivityForResult(intentFullscreen,
							2000);
	
				}
	
			});
	
			// The listeners for images 2 to 4 are set only when the question has that many. A
			// recycled row always has the same image count, because the count is the view type, so
			// no stale listener is left on a used cell.
			if(feed.numImages > 1) {
				holder.image2.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View v) {
	
						Intent intentFullscreen = new Intent(fragment.getActivity(),
								FullImageActivity.class);
						String[] images = new String[feed.numImages];
						images[0] = feed.image1;
						if(feed.numImages > 1) {
							images[1] = feed.image2;
						}
						if(feed.numImages > 2) {
							images[2] = feed.image3;
						}
						if(feed.numImages > 3) {
							images[3] = feed.image4;
						}
	
						intentFullscreen.putExtra("IMAGES", images);
						intentFullscreen.putExtra("POSITION", 1);
						SharedVariables.selectedFeed = feed;
	
						fragment.startActivityForResult(intentFullscreen,
								2000);
	
					}
	
				});
			}
	
			if(feed.numImages > 2) {
				holder.image3.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View v) {
	
						Intent intentFullscreen = new Intent(fragment.getActivity(),
								FullImageActivity.class);
						String[] images = new String[feed.numImages];
						images[0] = feed.image1;
						if(feed.numImages > 1) {
							images[1] = feed.image2;
						}
						if(feed.numImages > 2) {
							images[2] = feed.image3;
						}
						if(feed.numImages > 3) {
							images[3] = feed.image4;
						}
	
						intentFullscreen.putExtra("IMAGES", images);
						intentFullscreen.putExtra("POSITION", 2);
						SharedVariables.selectedFeed = feed;
	
						fragment.startActivityForResult(intentFullscreen,
								2000);
	
					}
	
				});
			}
	
			if(feed.numImages > 3) {
				holder.image4.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View v) {
	
						Intent intentFullscreen = new Intent(fragment.getActivity(),
								FullImageActivity.class);
						String[] images = new String[feed.numImages];
						images[0] = feed.image1;
						if(feed.numImages > 1) {
							images[1] = feed.image2;
						}
						if(feed.numImages > 2) {
							images[2] = feed.image3;
						}
						if(feed.numImages > 3) {
							images[3] = feed.image4;
						}
	
						intentFullscreen.putExtra("IMAGES", images);
						intentFullscreen.putExtra("POSITION", 3);
						SharedVariables.selectedFeed = feed;
	
						fragment.startActivityForResult(intentFullscreen,
								2000);
	
					}
	
				});
			}
			
			// Same routing as the avatar tap: the user's own name opens the profile activity, and
			// any other author opens a stacked profile fragment.
			holder.fullname.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						UserModel user = new UserModel();
						user.userId = feed.userId;
						user.fullname = feed.fullname;
						user.avatar = feed.avatar;
	
						if(feed.userId == SharedVariables.currentUser.userId) {
							Intent intentMyProfile = new Intent(fragment.getActivity(), MyProfileActivity.class);						
							fragment.getActivity().startActivityForResult(intentMyProfile, 3000);								
						}
						else {
							UserProfileFragment profileFragment = new UserProfileFragment(user);
							FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
							ft.add(R.id.main_frame, profileFragment, "UserProfileFragment").addToBackStack("UserProfileFragment");
							ft.commit();
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			// Opens the voter list for this question by its feedId, stacked on main_frame with a
			// back-stack entry.
			holder.layoutVoter.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						VoterFragment voterFragment = new VoterFragment(feed.feedId);
						FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
						ft.add(R.id.main_frame, voterFragment, "VoterFragment").addToBackStack("VoterFragment");
						ft.commit();
					} catch(Exception ex) {
						ex.printStackTrace();
					}	
				}
			});
			
			holder.question.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// When the tap came through a hashtag span, the span has already opened
						// the tag screen, so this handler only clears the flag.
						if(!isTagClicked) {
							SingleQuestionFragment singleFragment = new SingleQuestionFragment(feed.feedId);
							FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
							ft.add(R.id.main_frame, singleFragment, "SingleQuestionFragment").addToBackStack("SingleQuestionFragment");
							ft.commit();
						} else {
							isTagClicked = false;
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}	
				}
			});
			
			holder.layoutComment.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// The comment screen receives the FeedModel object itself, not just its
						// id.
						CommentFragment commentFragment = new CommentFragment(feed);
						FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
						ft.add(R.id.main_frame, commentFragment, "CommentFragment").addToBackStack("CommentFragment");
						ft.commit();						
					} catch(Exception ex) {
						ex.printStackTrace();
					}			
				}
			});
			
			// Renders the question card to a JPEG and offers it with a caption through the system
			// chooser. The card is drawn into a bitmap, padded at the bottom with white, framed
			// with a 1-pixel grey border, and written to a fixed file on external storage. For
			// example, a 1000 × 600 card at density 2 becomes 1000 × 610 and then 1002 × 612.
			holder.layoutShare.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						RelativeLayout sharableLayout = holder.sharableLayout;
			
						// The card is drawn as it currently appears on screen. A card with zero
						// width or height makes createBitmap throw, and the outer catch prints the
						// error.
						Bitmap bmp = Bitmap.createBitmap(sharableLayout.getWidth(), sharableLayout.getHeight(), Bitmap.Config.RGB_565);
						Canvas c1 = new Canvas(bmp);
						sharableLayout.draw(c1);
			
						int spacing5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, fragment.getActivity()
								.getResources().getDisplayMetrics());
			
						// The larger bitmap is filled white first, so the extra 5 dp strip under
						// the card is white rather than black.
						Bitmap bmpWithBottom = Bitmap.createBitmap(sharableLayout.getWidth(), sharableLayout.getHeight() + spacing5, Bitmap.Config.RGB_565);	
						Canvas c2 = new Canvas(bmpWithBottom); 
						c2.drawColor(Color.WHITE);
						c2.drawBitmap(bmp, 0, 0, null);
						
						// Two pixels wider and taller, with the image drawn at (1,1), so the grey
						// fill shows as a 1-pixel frame on every side.
						Bitmap bmpWithBorder = Bitmap.createBitmap(bmpWithBottom.getWidth() + 2, bmpWithBottom.getHeight() + 2, bmpWithBottom.getConfig());
						Canvas c3 = new Canvas(bmpWithBorder);
						c3.drawColor(0xff494949);
						c3.drawBitmap(bmpWithBottom, 1, 1, null);			
			
						// The folder is created on first use. The file name is fixed, so each
						// share overwrites the previous image.
						String file_path = Environment.getExternalStorageDirectory()
								.getAbsolutePath() + "/Votify";
						File dir = new File(file_path);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						File file = new File(dir, "share.jpg");
						// A failed write is only printed; the share intent is still sent with the
						// same file URI.
						try {
							FileOutputStream fOut = new FileOutputStream(file);
			
							bmpWithBorder.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
							fOut.flush();
							fOut.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						String sharedText = "";
						if(feed.userId == SharedVariables.currentUser.userId) {
							sharedText = "I asked: ";
						} else {
							sharedText = "@" + feed.fullname + " asked: ";
						}
						sharedText += feed.question;
						
						if(!feed.tag1.equals("")) {
							sharedText += " " + feed.tag1;
						}
						
						if(!feed.tag2.equals("")) {
							sharedText += " " + feed.tag2;
						}
						
						if(!feed.tag3.equals("")) {
							sharedText += " " + feed.tag3;
						}
						
						sharedText += " via #votify - http://pollshare.example";
					
						Uri uri = Uri.fromFile(file);
						Intent intent = new Intent(Intent.ACTION_SEND);  
						intent.setType("image/*");
						
						intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
						intent.putExtra(Intent.EXTRA_STREAM, uri);  
						// A null title gives the chooser its default heading. The analytics event
						// below is sent only after the chooser has started without error.
						Intent chooser = Intent.createChooser(intent, null); 
						fragment.startActivity(chooser);
						
						// Get tracker.
						Tracker t = ((SVApplication) fragment.getActivity().getApplication()).getTracker(
								TrackerName.APP_TRACKER);
						t.send(new HitBuilders.EventBuilder()
								.setCategory("Questions")
								.setAction("Share")
								.build());
						
					} catch(Exception ex) {
						ex.printStackTrace();
					}	
				}
			});
			
			// Changes the model first and sends the request afterwards; the row is redrawn only
			// when onApiDone calls notifyDataSetChanged. Tapping the option already chosen
			// withdraws the vote. Example: selectedIndex 2, vote1 3, vote2 5, numVotes 8; tapping
			// tick1 gives vote2 4, vote1 4, selectedIndex 1 and numVotes still 8. Tapping tick1
			// again gives vote1 3, selectedIndex -1 and numVotes 7, and then calls doDeleteVote.
			holder.tick1.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					try {
						// update vote counts
						boolean isVoteOn = true;
						// Captured before any count changes, so a failed reply can roll the model
						// back to the choice held before this tap.
						previousIndex = feed.selectedIndex;
						if (feed.selectedIndex == 1) {
							isVoteOn = false;
						} else if (feed.selectedIndex == 2) {
							feed.vote2--;
						} else if (feed.selectedIndex == 3) {
							feed.vote3--;
						} else if (feed.selectedIndex == 4) {
							feed.vote4--;
						}
						// end update vote counts
						
						if (isVoteOn) { // on vote 1
							// The total grows only when moving from no vote to a vote. Switching
							// from one option to another keeps the total and only moves one count.
							if (feed.selectedIndex == -1) {
								feed.numVotes++;
							}
							feed.vote1++;
							feed.selectedIndex = 1;
	
							doCreateVote(feed);
						} else {
							feed.vote1--;
							feed.selectedIndex = -1;
							feed.numVotes--;
	
							doDeleteVote(feed);
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}			
				}
	
			});
	
			// Same scheme as tick1, applied to option 2.
			holder.tick2.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					
					try {
						// update vote counts
						
						boolean isVoteOn = true;
						previousIndex = feed.selectedIndex;
						if (feed.selectedIndex == 1) {
							feed.vote1--;
						} else if (feed.selectedIndex == 2) {
							isVoteOn = false;
						} else if (feed.selectedIndex == 3) {
							feed.vote3--;
						} else if (feed.selectedIndex == 4) {
							feed.vote4--;
						}
						// end update vote counts
						
						if (isVoteOn) { // on vote 2
							if (feed.selectedIndex == -1) {
								feed.numVotes++;
							}
							feed.vote2++;
							feed.selectedIndex = 2;
	
							doCreateVote(feed);
						} else {
							feed.vote2--;
							feed.selectedIndex = -1;
							feed.numVotes--;
	
							doDeleteVote(feed);
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}			
				}
	
			});
	
			// Set only when a third option exists. Same scheme as tick1, applied to option 3.
			if(numImages > 2) {
				holder.tick3.setOnClickListener(new OnClickListener() {
		
					@Override
					public void onClick(View v) {
						
						try {
							// update vote counts
							
							boolean isVoteOn = true;
							previousIndex = feed.selectedIndex;
							if (feed.selectedIndex == 1) {
								feed.vote1--;
							} else if (feed.selectedIndex == 2) {
								feed.vote2--;
							} else if (feed.selectedIndex == 3) {
								isVoteOn = false;
							} else if (feed.selectedIndex == 4) {
								feed.vote4--;
							}
							// end update vote counts
							
							if (isVoteOn) { // on vote 3
								if (feed.selectedIndex == -1) {
									feed.numVotes++;
								}
								feed.vote3++;
								feed.selectedIndex = 3;
		
								doCreateVote(feed);
							} else {
								feed.vote3--;
								feed.selectedIndex = -1;
								feed.numVotes--;
		
								doDeleteVote(feed);
							}
						} catch(Exception ex) {
							ex.printStackTrace();
						}			
					}
		
				});
			}
			
			// Set only when a fourth option exists. Same scheme as tick1, applied to option 4.
			if(numImages > 3) {
				holder.tick4.setOnClickListener(new OnClickListener() {
		
					@Override
					public void onClick(View v) {
						
						try {
							// update vote counts
							
							boolean isVoteOn = true;
							previousIndex = feed.selectedIndex;
							if (feed.selectedIndex == 1) {
								feed.vote1--;
							} else if (feed.selectedIndex == 2) {
								feed.vote2--;
							} else if (feed.selectedIndex == 3) {
								feed.vote3--;
							} else if (feed.selectedIndex == 4) {
								isVoteOn = false;
							}
							// end update vote counts
							
							if (isVoteOn) { // on vote 4
								if (feed.selectedIndex == -1) {
									feed.numVotes++;
								}
								feed.vote4++;
								feed.selectedIndex = 4;
		
								doCreateVote(feed);
							} else {
								feed.vote4--;
								feed.selectedIndex = -1;
								feed.numVotes--;
		
								doDeleteVote(feed);
							}
						} catch(Exception ex) {
							ex.printStackTrace();
						}			
					}
		
				});
			}
			
			holder.buttonAlert.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Passes the whole question to the report screen, stacked on main_frame.
					ReportFragment reportFragment = new ReportFragment(feed);
					FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
					ft.add(R.id.main_frame, reportFragment, "ReportFragment").addToBackStack("ReportFragment");
					ft.commit();						
				}
			});
	
			return convertView;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Reached only when binding threw an exception.
		return null;
	}

	/**
	 * Records the feed for the reply callbacks and builds a non-cancelable dialog that onApiOpen
	 * will show. It then asks the API to vote for feed.selectedIndex, which the tap has already
	 * set, using a new APIWrapper with this adapter as its delegate. The dialog is assigned before
	 * api.vote, so the callbacks find it. Only one request's state is held: a second tap before
	 * the first reply replaces votingFeed, previousIndex and the dialog. A Vote event labelled
	 * with the feed id is sent to analytics.
	 */
	private void doCreateVote(FeedModel feed) {
		votingFeed = feed;
		try {
			APIWrapper api = new APIWrapper(fragment.getActivity(),
					SharedVariables.APIKEY, this);

			progressDialog = new ProgressDialog(fragment.getActivity());
			progressDialog.setMessage("Voting...");
			progressDialog.setCancelable(false);

			api.vote(feed.feedId, feed.selectedIndex);
			
			// Get tracker.
			Tracker t = ((SVApplication) fragment.getActivity().getApplication()).getTracker(
					TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder()
					.setCategory("Questions")
					.setAction("Vote")
					.setLabel(String.valueOf(feed.feedId))
					.build());			

		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same flow as doCreateVote, but it sends only the feed id to unvote and logs an Unvote event.
	 */
	private void doDeleteVote(FeedModel feed) {
		votingFeed = feed;
		try {
			APIWrapper api = new APIWrapper(fragment.getActivity(),
					SharedVariables.APIKEY, this);

			progressDialog = new ProgressDialog(fragment.getActivity());
			progressDialog.setMessage("Unvoting...");
			progressDialog.setCancelable(false);

			api.unvote(feed.feedId);
			
			// Get tracker.
			Tracker t = ((SVApplication) fragment.getActivity().getApplication()).getTracker(
					TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder()
					.setCategory("Questions")
					.setAction("Unvote")
					.setLabel(String.valueOf(feed.feedId))
					.build());			

		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shows the dialog built by the last doCreateVote or doDeleteVote call, so one of them must
	 * have run first.
	 */
	@Override
	public void onApiOpen(APIEndpoint endPoint) {
		progressDialog.show();
	}

	/**
	 * A request that produced no reply: the dialog is dismissed, the tapped question is rolled
	 * back to previousIndex through undoVote, and the error text is logged.
	 */
	@Override
	public void onApiError(APIEndpoint endPoint, String error) {
		progressDialog.dismiss();
		votingFeed.undoVote(previousIndex);
		Log.v("TAG", error);
	}

	/**
	 * Handles vote and unvote replies. error_code 0 redraws the list with the local counts. Any
	 * other code puts the counts back, and 1002 and 1001 also show an alert. A reply that isn't
	 * JSON or has no error_code is caught and printed.
	 */
	@Override
	public void onApiDone(APIEndpoint endPoint, String response) {
		progressDialog.dismiss();
		Log.v("TAG", response);

		try {
			// Vote and unvote replies are handled the same way. For any other endpoint the reply
			// is only logged after the dialog is dismissed.
			if (endPoint == APIEndpoint.API_VOTE) {
				JSONObject obj = new JSONObject(response);
				int errorCode = obj.getInt("error_code");
				// Any non-zero code rolls back first, so the model is already restored before an
				// alert appears.
				if (errorCode != 0) votingFeed.undoVote(previousIndex);

				if (errorCode == 0) {
					// Redraws the rows from the counts the tap already changed. The reply itself
					// is only checked for its error code.
					notifyDataSetChanged();
				} else if (errorCode == 1002) {
					// question deleted
					AlertDialog.Builder errorAlert = new AlertDialog.Builder(
							fragment.getActivity());
					errorAlert.setTitle(R.string.question_deleted);
					errorAlert.setMessage(R.string.question_deleted_message);
					errorAlert.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								// The button only closes the alert; nothing further happens.
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});

					errorAlert
							.setIcon(android.R.drawable.ic_dialog_alert);
					AlertDialog alert = errorAlert.create();
					alert.show();
				} else if (errorCode == 1001) {
					// permission error
					AlertDialog.Builder errorAlert = new AlertDialog.Builder(
							fragment.getActivity());
					errorAlert.setTitle(R.string.permission_error);
					errorAlert.setMessage(R.string.permission_error_message);
					errorAlert.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});

					errorAlert
							.setIcon(android.R.drawable.ic_dialog_alert);
					AlertDialog alert = errorAlert.create();
					alert.show();
				}
			} else if (endPoint == APIEndpoint.API_UNVOTE) {
				JSONObject obj = new JSONObject(response);
				int errorCode = obj.getInt("error_code");
				// Same rollback rule as for votes: any non-zero code restores the previous choice.
				if (errorCode != 0) votingFeed.undoVote(previousIndex);

				if (errorCode == 0) {
					notifyDataSetChanged();
				} else if (errorCode == 1002) {
					// question deleted
					AlertDialog.Builder errorAlert = new AlertDialog.Builder(
							fragment.getActivity());
					errorAlert.setTitle(R.string.question_deleted);
					errorAlert.setMessage(R.string.question_deleted_message);
					errorAlert.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});

					errorAlert
							.setIcon(android.R.drawable.ic_dialog_alert);
					AlertDialog alert = errorAlert.create();
					alert.show();
				} else if (errorCode == 1001) {
					// permission error
					AlertDialog.Builder errorAlert = new AlertDialog.Builder(
							fragment.getActivity());
					errorAlert.setTitle(R.string.permission_error);
					errorAlert.setMessage(R.string.permission_error_message);
					errorAlert.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});

					errorAlert
							.setIcon(android.R.drawable.ic_dialog_alert);
					AlertDialog alert = errorAlert.create();
					alert.show();
				}
			}
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A 401 dismisses the dialog and logs the user out through the host activity, which must be a
	 * BaseActivity for the cast to work. Both steps run only if a dialog was ever created, meaning
	 * this adapter has sent at least one request.
	 */
	@Override
	public void onApi401Error(APIEndpoint endPoint) {		
		if(progressDialog != null) {
			progressDialog.dismiss();
			((BaseActivity) fragment.getActivity()).logout();
		}
	}
}
