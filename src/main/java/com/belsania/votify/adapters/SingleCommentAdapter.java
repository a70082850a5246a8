/*
 * Shows a feed's comments in a short list. Once the feed has more than three comments, it shows a
 * "View All Comments" row followed by three comment rows. feed.numComments decides the row count,
 * the view types and the index shift between rows and the comments list, so these methods must
 * agree on the same threshold. Each comment row shows a "@name" highlight from a <user> tag,
 * clickable hashtag spans, the avatar, and report and reply buttons. These, like the show-all row,
 * open new fragments in main_frame on the back stack.
 */
package com.belsania.votify.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.fragment.CommentFragment;
import com.belsania.votify.fragment.ReplyFragment;
import com.belsania.votify.fragment.ReportFragment;
import com.belsania.votify.models.CommentModel;
import com.belsania.votify.models.FeedModel;
import com.belsania.votify.utils.HashtagClickableSpan;
import com.belsania.votify.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class SingleCommentAdapter extends BaseAdapter {

	/**
	 * Used only for item_comment rows; the show-all row keeps no holder.
	 */
	private class ViewHolder {
		ImageView imageAvatar;
		ImageView buttonReply;
		ImageView buttonAlert;
		TextView textFullname;
		TextView textCreatedAt;
		TextView textContent;
	}
	
	/**
	 * When feed.numComments is above 3, this must hold at least three comments, since rows 1 to 3
	 * read indexes 0 to 2.
	 */
	ArrayList<CommentModel> comments;
	SherlockFragment fragment;
	ProgressDialog progressDialog;
	/**
	 * Its numComments picks between the short layout and the full list; the feed is also passed to
	 * the comment and reply fragments.
	 */
	FeedModel feed;
	DisplayImageOptions circularOptions;
	Typeface customFont;
	
	/**
	 * The fragment must be attached, since the constructor loads the font through getActivity().
	 */
	public SingleCommentAdapter(SherlockFragment fragment, ArrayList<CommentModel> comments, FeedModel feed) {
		this.fragment = fragment;
		this.comments = comments;
		this.feed = feed;
        this.circularOptions = new DisplayImageOptions.Builder()
        .displayer(new RoundedBitmapDisplayer(100))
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
	 * With more than three comments, row 0 (show-all) is type 0 and the comment rows are type 1.
	 * Otherwise every row is type 0, so the list never hands a show-all view to a comment row.
	 */
	@Override
	public int getItemViewType(int position) {
	    return (feed.numComments > 3 && position != 0) ? 1 : 0;
	}
	
	@Override
	public int getViewTypeCount() {
	    return (feed.numComments > 3) ? 2 : 1;
	}
	
	/**
	 * For example, numComments 10 gives 4 rows, one show-all and three comments, while numComments
	 * 2 gives comments.size() rows.
	 */
	@Override
	public int getCount() {
		return (feed.numComments > 3) ? 4 : comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	/**
	 * The row position doubles as the ID, since comments carry no ID here.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The show-all row is inflated fresh on every call, and any recycled convertView is
		// ignored.
		if (feed.numComments > 3 && position == 0)
		{
			LayoutInflater li = (LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.item_show_all, parent, false);
			
			TextView textContent = (TextView)convertView.findViewById(R.id.content);
			textContent.setTypeface(customFont);
			
			textContent.setText("View All Comments (" + feed.numComments + ")");
			
			// Opens CommentFragment for the whole feed, faded in and put on the back stack.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CommentFragment commentFragment = new CommentFragment(feed);
					FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.add(R.id.main_frame, commentFragment, "CommentFragment").addToBackStack("CommentFragment");
					ft.commit();
				}
			});
		}
		else
		{
			ViewHolder viewHolder = null;
			
	        // Comment rows reuse a recycled item_comment view and its holder when one is given.
	        if (convertView == null)
	        {
	    		LayoutInflater li = (LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		convertView = li.inflate(R.layout.item_comment, parent, false);
	    		
            	viewHolder = new ViewHolder();
            	viewHolder.imageAvatar = (ImageView)convertView.findViewById(R.id.imageAvatar);
            	viewHolder.textFullname = (TextView)convertView.findViewById(R.id.textFullname);
            	viewHolder.textCreatedAt = (TextView)convertView.findViewById(R.id.textCreatedAt);
            	viewHolder.textContent = (TextView)convertView.findViewById(R.id.textContent);
            	viewHolder.buttonAlert = (ImageView)convertView.findViewById(R.id.buttonAlert);
            	viewHolder.buttonReply = (ImageView)convertView.findViewById(R.id.buttonReply);
            	
            	convertView.setTag(viewHolder);
	        }
	        else
	        	viewHolder = (ViewHolder)convertView.getTag();
			
	        try {
	        	// Rows shift by one past the show-all row: with numComments 10, position 1 reads
	        	// comments[0] and position 3 reads comments[2].
	        	final CommentModel model = (feed.numComments > 3) ? comments.get(position - 1) : comments.get(position);

	        	viewHolder.textFullname.setText("@" + model.fullname);
	        	viewHolder.textCreatedAt.setText(model.createdAt);
	        	
	        	//
	        	// Setup the content of comment
	        	//
	        	String text = model.content;
	        	// Only the first <user> tag is highlighted. For "<user>Ann</user> hi" the name is
	        	// "Ann", the text becomes "@Ann  hi", and chars 0 to 4 ("@Ann") are colored.
	        	// posBegin stays valid because nothing before the tag changes. Without a closing tag
	        	// the text is shown as it is.
	        	int posBegin = text.indexOf("<user>");
	        	if (text.indexOf("</user>", posBegin) < 0) posBegin = -1;
	        	String userfullname = "";
	        	if (posBegin > -1) {
	        		int posEnd = text.indexOf("</user>");
	        		userfullname = text.substring(posBegin + 6, posEnd);
	        		text = text.replace("<user>" + userfullname + "</user>", "@" + userfullname + " ");
	        	}
	        	// The span must be built after the tag is replaced, because its offsets refer to
	        	// the final text.
	        	SpannableString ss = new SpannableString(text);
	        	if (posBegin > -1)
	        		ss.setSpan(new ForegroundColorSpan(0xFF32B6C6), posBegin, posBegin + userfullname.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        	
	    		// Each hashtag runs from '#' to the next space or to the end. For "#a #b", the
	    		// first pass marks 0 to 2 ("#a") and jumps to the '#' at 3. There no space
	    		// follows, so 3 to 5 ("#b") is marked and the loop ends.
	    		int posSharp = text.indexOf("#");
	    		while (posSharp > -1) {
	    			int posSpace = text.indexOf(" ", posSharp);
	            	// A '#' directly followed by a space has nothing after it and gets no span.
	            	if (posSpace > -1 && posSpace > posSharp + 1)
	            	{
	            		String hashtag = text.substring(posSharp, posSpace);
	            		ss.setSpan(new HashtagClickableSpan(hashtag) {

	                        @Override
	                        public void onClick(View textView) {
	                            Log.v("TAG", "Clicked: " + getString());
	                        }
	                    }, posSharp, posSpace, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	            	}
	            	// A tag at the end of the text needs at least one char after '#'; a lone
	            	// trailing '#' is skipped.
	            	if (posSpace == -1 && posSharp < text.length() -1)
	            	{
	            		String hashtag = text.substring(posSharp, text.length());
	            		ss.setSpan(new HashtagClickableSpan(hashtag) {

	                        @Override
	                        public void onClick(View textView) {
	                            Log.v("TAG", "Clicked: " + getString());
	                        }
	                    }, posSharp, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	            	}
	                
	                // The search goes on from the space, so a tag's own text is never scanned
	                // twice.
	                if (posSpace > -1)
	                	posSharp = text.indexOf("#", posSpace);
	                else
	                	posSharp = -1;
	    		}
	        	viewHolder.textContent.setText(ss);
	        	// LinkMovementMethod is needed so taps reach the clickable hashtag spans.
	        	viewHolder.textContent.setMovementMethod(LinkMovementMethod.getInstance());
	        	
	        	viewHolder.textFullname.setTypeface(customFont);
	        	viewHolder.textCreatedAt.setTypeface(customFont);
	        	viewHolder.textContent.setTypeface(customFont);

	        	// The avatar is loaded at size 64 with rounded corners.
	        	ImageLoader.getInstance().displayImage(Utils.getAvatarURL(model.avatar, 64), viewHolder.imageAvatar, circularOptions, new SimpleImageLoadingListener());
			
				// Handlers are set on every bind so they capture this row's comment and replace
				// those from a recycled view.
				viewHolder.buttonAlert.setOnClickListener(new View.OnClickListener() {
				
					@Override
				    public void onClick(View v) {
						try {
							// The report screen is given this row's comment.
							ReportFragment reportFragment = new ReportFragment(model);
							FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
							ft.add(R.id.main_frame, reportFragment, "ReportFragment").addToBackStack("ReportFragment");
							ft.commit();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			
				viewHolder.buttonReply.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
						try {
							// The reply screen gets both the feed and the comment being answered.
							ReplyFragment replyFragment = new ReplyFragment(feed, model);
							FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
							ft.add(R.id.main_frame, replyFragment, "ReplyFragment").addToBackStack("ReplyFragment");
							ft.commit();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
	        } catch (Exception ex) {
	        	// Errors such as a missing comment index are printed, and the row keeps whatever
	        	// was set before the failure.
	        	ex.printStackTrace();
	        }
		}
		return convertView;
	}
}
