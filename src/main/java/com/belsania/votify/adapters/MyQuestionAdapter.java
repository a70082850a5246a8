/*
 * Adapts a list of the user's own questions into list rows, each showing a thumbnail, the question
 * text, and its vote and comment counts. When the list is empty, a single placeholder row with a
 * message is shown instead, and a second view type keeps that placeholder apart from recycled
 * question rows. Tapping the thumbnail or the text opens the question's detail fragment. The
 * delete button opens a confirmation dialog whose YES hands the question's id to the hosting
 * profile fragment.
 */
package com.belsania.votify.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.belsania.votify.fragment.MyProfileFragment;
import com.belsania.votify.fragment.SingleQuestionFragment;
import com.belsania.votify.models.FeedModel;
import com.belsania.votify.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class MyQuestionAdapter extends BaseAdapter {
	SherlockFragment fragment;
	Typeface customFont;
	ProgressDialog progressDialog;
	ArrayList<FeedModel> questions;
	DisplayImageOptions options;

	/**
	 * The fragment must already be attached to an activity, because both the font asset and later
	 * the inflater and fragment manager come from getActivity(). The list is kept by reference, so
	 * changes to it show up after the owner calls notifyDataSetChanged().
	 */
	public MyQuestionAdapter(SherlockFragment fragment, ArrayList<FeedModel> questions) {
		this.fragment = fragment;
		this.questions = questions;
		
		// Rows show a stub while loading, an empty-image drawable for a missing URI and an error
		// drawable on failure. Thumbnails are cached in memory and on disk so scrolling back does
		// not refetch them.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
		
		// The typeface is created once per adapter rather than once per row, since loading from
		// assets each time getView runs would be costly.
		customFont = Typeface.createFromAsset(fragment.getActivity().getAssets(), "HelveticaNeueLight.otf");
	}

	/**
	 * Type 0 is the placeholder row and type 1 is a question row. Keeping them separate stops the
	 * ListView from passing a placeholder view, which has no ViewHolder tag, into the question
	 * branch as convertView.
	 */
	public int getItemViewType(int position) {
        return (questions.size() == 0 ? 0 : 1);
    }

    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        // With zero questions this reports one row, so the placeholder gets drawn. For example, an
        // empty list gives 1 and three questions give 3.
        return questions.size() == 0 ? 1 : questions.size();
    }

    @Override
    public Object getItem(int position) {
        return questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	// The placeholder row ignores convertView and inflates a fresh layout on each call.
    	if(questions.size() == 0) {
    		LayoutInflater inflater = (LayoutInflater)this.fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	convertView = inflater.inflate(R.layout.item_no_result, parent, false);
	    	TextView textContent = (TextView)convertView.findViewById(R.id.content);
	    	textContent.setTypeface(customFont);
	    	textContent.setText(R.string.my_posted);
    	}
		else {
		    final ViewHolder viewHolder;
			
			// A new row is inflated and its child views are looked up once, then cached in a
			// ViewHolder on the view's tag. Recycled rows reuse that holder and skip findViewById.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)this.fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	convertView = inflater.inflate(R.layout.item_my_mini_question, parent, false);
		    	
		    	viewHolder = new ViewHolder();
		    	viewHolder.imageQuestion = (ImageView)convertView.findViewById(R.id.imageQuestion);
		    	viewHolder.textQuestion = (TextView)convertView.findViewById(R.id.textQuestion);
		    	viewHolder.textNumVotes = (TextView)convertView.findViewById(R.id.textMiniVotes);
		    	viewHolder.textNumComments = (TextView)convertView.findViewById(R.id.textMiniComments);
                viewHolder.buttonDelete = (ImageView)convertView.findViewById(R.id.buttonDelete);
		    	convertView.setTag(viewHolder);
		     }
			else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
	    	
	    	// Any failure while binding is printed and swallowed, so the row is still returned,
	    	// possibly with stale content from its previous use.
	    	try {
		    	final FeedModel question = questions.get(position);
		    	viewHolder.textQuestion.setText(question.question);
		    	viewHolder.textNumVotes.setText(Integer.toString(question.numVotes));
		    	viewHolder.textNumComments.setText(Integer.toString(question.numComments));
		    	viewHolder.textQuestion.setTypeface(customFont);
		    	viewHolder.textNumVotes.setTypeface(customFont);
		    	viewHolder.textNumComments.setTypeface(customFont);
		    	ImageLoader.getInstance().displayImage(Utils.getQuestionThumbURL(question.feedId), viewHolder.imageQuestion, options, new SimpleImageLoadingListener());
		    	// Listeners are set again on every bind because rows are recycled. Each one
		    	// captures this position's question, so a reused view never opens the wrong item.
		    	viewHolder.imageQuestion.setOnClickListener( new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	SingleQuestionFragment singleFragment = new SingleQuestionFragment(question.feedId);
		            	
		            	FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
		    	        // The detail fragment is added on top of main_frame, not swapped in, and
		    	        // the transaction is put on the back stack so Back returns to this list.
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

                // The dialog is built only when the button is tapped. Tapping NO just dismisses
                // it.
                viewHolder.buttonDelete.setOnClickListener( new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                            builder.setTitle("Delete Question");
                            builder.setMessage("Are you sure you want to delete this question?");
                            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                // The host fragment is cast to MyProfileFragment here, so
                                // confirming a delete works only when that fragment owns this
                                // adapter. The actual removal is left to its deleteQuestion.
                                public void onClick(DialogInterface dialog, int which) {
                                    ((MyProfileFragment)fragment).deleteQuestion(question.feedId);
                                }
                            });
                            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }catch(Exception ex) {
                            ex.printStackTrace();
                        }
		            }
				});
	    	}
	    	catch(Exception ex) {
	    		ex.printStackTrace();
	    	}
		}
	    
        return convertView;
    }
    
    /**
     * Holds the child views of one inflated question row so rebinding does not need to search the
     * view tree again.
     */
    private class ViewHolder{
    	ImageView imageQuestion;
    	TextView textQuestion;
    	TextView textNumVotes;
    	TextView textNumComments;
        ImageView buttonDelete;
    }
}
