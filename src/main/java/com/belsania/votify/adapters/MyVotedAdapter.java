/*
 * Adapts a list of questions the user has voted on into list rows, each showing a thumbnail, the
 * question text, and its vote and comment counts. An empty list is shown as one placeholder row
 * with a message, and a separate view type keeps it apart from recycled question rows. Tapping a
 * row's thumbnail or text opens that question's detail fragment.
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

public class MyVotedAdapter extends BaseAdapter {
	SherlockFragment fragment;
	Typeface customFont;
	ProgressDialog progressDialog;
	ArrayList<FeedModel> questions;
	DisplayImageOptions options;

	/**
	 * getActivity() must be non-null here, since the font asset is loaded from the attached
	 * activity. The list is held by reference, not copied.
	 */
	public MyVotedAdapter(SherlockFragment fragment, ArrayList<FeedModel> questions) {
		this.fragment = fragment;
		this.questions = questions;
		
		// A stub shows while loading, with separate drawables for an empty URI and a failed load.
		// Memory and disk caching avoid reloading thumbnails while scrolling.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
		
		customFont = Typeface.createFromAsset(fragment.getActivity().getAssets(), "HelveticaNeueLight.otf");
	}

	/**
	 * The placeholder uses type 0 and question rows use type 1. Recycling therefore never hands a
	 * tagless placeholder view into the ViewHolder path.
	 */
	public int getItemViewType(int position) {
        return (questions.size() == 0 ? 0 : 1);
    }

    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        // Returns 1 for an empty list so the placeholder message is drawn. Otherwise it returns
        // the real size, for example 5 for five questions.
        return questions.size() == 0 ? 1 : questions.size();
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
    	
    	// Each call inflates the placeholder afresh and shows the voted-questions message in place
    	// of question content.
    	if(questions.size() == 0) {
    		LayoutInflater inflater = (LayoutInflater)this.fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	convertView = inflater.inflate(R.layout.item_no_result, parent, false);
	    	TextView textContent = (TextView)convertView.findViewById(R.id.content);
	    	textContent.setTypeface(customFont);
	    	textContent.setText(R.string.my_voted);
    	}
		else {
		    final ViewHolder viewHolder;
			
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)this.fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	// These rows use the plain mini-question layout, which has no delete button,
		    	// unlike the user's-own-questions list.
		    	convertView = inflater.inflate(R.layout.item_mini_question, parent, false);
		    	
		    	viewHolder = new ViewHolder();
		    	viewHolder.imageQuestion = (ImageView)convertView.findViewById(R.id.imageQuestion);
		    	viewHolder.textQuestion = (TextView)convertView.findViewById(R.id.textQuestion);
		    	viewHolder.textNumVotes = (TextView)convertView.findViewById(R.id.textMiniVotes);
		    	viewHolder.textNumComments = (TextView)convertView.findViewById(R.id.textMiniComments);
		    	// Tagging the view with its holder lets a recycled convertView skip the child
		    	// lookups.
		    	convertView.setTag(viewHolder);
		     }
			else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
	    	
	    	// Errors during binding are only printed, and the row may then keep the text and
	    	// listeners from its earlier position.
	    	try {
		    	final FeedModel question = questions.get(position);
		    	viewHolder.textQuestion.setText(question.question);
		    	viewHolder.textNumVotes.setText(Integer.toString(question.numVotes));
		    	viewHolder.textNumComments.setText(Integer.toString(question.numComments));
		    	viewHolder.textQuestion.setTypeface(customFont);
		    	viewHolder.textNumVotes.setTypeface(customFont);
		    	viewHolder.textNumComments.setTypeface(customFont);
		    	ImageLoader.getInstance().displayImage(Utils.getQuestionThumbURL(question.feedId), viewHolder.imageQuestion, options, new SimpleImageLoadingListener());
		    	// Click listeners are rebound on each call so that a recycled row always opens the
		    	// question now at this position.
		    	viewHolder.imageQuestion.setOnClickListener( new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	SingleQuestionFragment singleFragment = new SingleQuestionFragment(question.feedId);
		            	
		            	FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
		    	        // Adding the detail fragment to main_frame together with a back-stack
		    	        // entry lets Back pop it and return to this list.
		    	        ft.add(R.id.main_frame, singleFragment, "SingleQuestionFragment").addToBackStack("SingleQuestionFragment");
		    	        ft.commit();
		            }
				});
		    	
		    	viewHolder.textQuestion.setOnClickListener( new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	SingleQuestionFragment singleFragment = new SingleQuestionFragment(question.feedId);
		            	
		            	FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
		    	        ft.add(R.id.main_frame, singleFragment, "SingleQuestionFragment").addToBackStack("SingleQuestionFragment");
		    	        ft.commit();
		            }
				});
	    	}
	    	catch(Exception ex) {
	    		ex.printStackTrace();
	    	}
		}
	    
        return convertView;
    }
    
    private class ViewHolder{
    	ImageView imageQuestion;
    	TextView textQuestion;
    	TextView textNumVotes;
    	TextView textNumComments;
    }
}
