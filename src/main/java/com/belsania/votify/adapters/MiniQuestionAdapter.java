/*
 * Lists question feeds as small rows (thumbnail, question text, vote and comment counts), or one
 * placeholder row when the list is empty. An empty list is reported as a single item of view type
 * 0 whose text depends on mode, so the ListView never reuses a question row for it. A non-empty
 * list uses type 1 rows whose child views are cached in a ViewHolder. Tapping a row's image or
 * text pushes a SingleQuestionFragment for that feed id onto the back stack.
 */
package com.belsania.votify.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.fragment.SingleQuestionFragment;
import com.belsania.votify.models.FeedModel;
import com.belsania.votify.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class MiniQuestionAdapter extends BaseAdapter {
	ArrayList<FeedModel> questions;
	SherlockFragment fragment;
	ProgressDialog progressDialog;
	DisplayImageOptions options;
	Typeface customFont;
	
	/**
	 * Picks the empty-list message: 0 means no questions, 1 nothing posted, 2 nothing voted. Any
	 * other value keeps the layout's own text. The two-argument constructor uses 0.
	 */
	private int mode;

	public MiniQuestionAdapter(SherlockFragment fragment, ArrayList<FeedModel> questions) {
		this.fragment = fragment;
		this.questions = questions;
		this.mode = 0;
		
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
		
		// getActivity() supplies the assets, so the fragment must already be attached when the
		// adapter is built.
		this.customFont = Typeface.createFromAsset(fragment.getActivity().getAssets(), "HelveticaNeueLight.otf");
	}
	
	public MiniQuestionAdapter(SherlockFragment fragment, ArrayList<FeedModel> questions, int mode) {
		this.fragment = fragment;
		this.questions = questions;
		this.mode = mode;
		
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
		
		this.customFont = Typeface.createFromAsset(fragment.getActivity().getAssets(), "HelveticaNeueLight.otf");
	}
	
	@Override
	public int getItemViewType(int position) {
		// The type depends on the whole list, not the position: 0 for the placeholder and 1 for
		// every question row, matching the two types from getViewTypeCount.
		return this.questions.size() == 0 ? 0 : 1;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {
		// An empty list still reports one row so that the placeholder gets drawn.
		return this.questions.size() == 0 ? 1 : this.questions.size();
	}

	@Override
	public Object getItem(int position) {
		return questions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The placeholder always inflates a new view and ignores convertView.
		if (this.questions.size() == 0) {
			convertView = ((LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
			.inflate(R.layout.item_no_result, parent, false);
			
			TextView textContent = (TextView) convertView.findViewById(R.id.content);
			textContent.setTypeface(customFont); 
			if (this.mode == 0) {
				textContent.setText(R.string.no_question);
			} else if(this.mode == 1) {
				textContent.setText(R.string.no_posted);
			}
			if (this.mode == 2) {
				textContent.setText(R.string.no_voted);
			}
			
		} else {
			final ViewHolder viewHolder;
			// Inflate the row and look up its child views only when no recycled row is given. A
			// recycled row carries its ViewHolder in its tag.
			if (convertView == null) {
				convertView = ((LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.item_mini_question, parent, false);
	
				viewHolder = new ViewHolder();
				viewHolder.imageQuestion = (ImageView) convertView.findViewById(R.id.imageQuestion);
				viewHolder.textQuestion = (TextView) convertView.findViewById(R.id.textQuestion);
				viewHolder.textNumVotes = (TextView) convertView.findViewById(R.id.textMiniVotes);
				viewHolder.textNumComments = (TextView) convertView.findViewById(R.id.textMiniComments);			
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
	
			try {
				// The feed is final so the click listeners below capture it. They are set again on
				// every bind, so a recycled row opens the feed it now shows rather than the one it
				// showed before.
				final FeedModel question = questions.get(position);
				viewHolder.textQuestion.setText(question.question);
				viewHolder.textNumVotes.setText(Integer.toString(question.numVotes));
				viewHolder.textNumComments.setText(Integer.toString(question.numComments));
				
				viewHolder.textQuestion.setTypeface(customFont); 
				viewHolder.textNumVotes.setTypeface(customFont); 
				viewHolder.textNumComments.setTypeface(customFont); 
				
				ImageLoader.getInstance().displayImage(Utils.getQuestionThumbURL(question.feedId), viewHolder.imageQuestion, options, new SimpleImageLoadingListener());
	
				viewHolder.imageQuestion.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SingleQuestionFragment singleFragment = new SingleQuestionFragment(question.feedId);
						FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
						// add rather than replace keeps the list fragment underneath in
						// main_frame, and the back-stack entry lets Back pop the single-question
						// view.
						ft.add(R.id.main_frame, singleFragment, "SingleQuestionFragment").addToBackStack("SingleQuestionFragment");
						ft.commit();
					}
				});
				
				viewHolder.textQuestion.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SingleQuestionFragment singleFragment = new SingleQuestionFragment(question.feedId);
						FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
						ft.add(R.id.main_frame, singleFragment, "SingleQuestionFragment").addToBackStack("SingleQuestionFragment");
						ft.commit();
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return convertView;
	}

	private class ViewHolder {
		ImageView imageQuestion;
		TextView textQuestion;
		TextView textNumVotes;
		TextView textNumComments;
	}
}
