/*
 * Binds a list of comments to list rows, one comment per row, showing avatar, name, date and
 * content with a coloured reply name and tappable hashtags. Rows are inflated once and then reused
 * through a holder kept in the view's tag, so each bind resets every visibility and click
 * listener. The host fragment supplies the activity used for inflation, fonts and fragment
 * transactions, and it receives delete requests. Report and reply open new fragments over the main
 * frame.
 */
package com.belsania.votify.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.delegate.DeleteCommentDelegate;
import com.belsania.votify.fragment.ReplyFragment;
import com.belsania.votify.fragment.ReportFragment;
import com.belsania.votify.models.CommentModel;
import com.belsania.votify.models.FeedModel;
import com.belsania.votify.utils.HashtagClickableSpan;
import com.belsania.votify.utils.SharedVariables;
import com.belsania.votify.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter
{
	/**
	 * Host fragment. Its activity must be available at construction and while rows are bound, and
	 * it must implement DeleteCommentDelegate for the delete confirmation to work.
	 */
	SherlockFragment fragment;
	/**
	 * Backing list held by reference; every count and item lookup reads it directly.
	 */
	ArrayList<CommentModel> comments;
	ProgressDialog progressDialog;
	/**
	 * Feed the comments belong to, passed on to the reply screen.
	 */
	FeedModel feed;
	
	Typeface customFont;
	/**
	 * Avatar options shared by all rows: rounded corners, placeholder images for loading, an empty
	 * address and failure, and both memory and disk caching.
	 */
	DisplayImageOptions circularOptions;
	public CommentAdapter(SherlockFragment fragment, ArrayList<CommentModel> comments, FeedModel feed)
	{
		this.fragment = fragment;
		this.comments = comments;
		this.feed = feed;
		
		circularOptions = new DisplayImageOptions.Builder()
	    .displayer(new RoundedBitmapDisplayer(100))
		.showImageOnLoading(R.drawable.circular)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
		
		// Loaded once here rather than for each row. The fragment must already be attached, since
		// this reads the activity's assets.
		customFont = Typeface.createFromAsset(fragment.getActivity().getAssets(), "HelveticaNeueLight.otf");
	}
	

	@Override
	public int getCount()
	{
		return comments.size();
	}

	@Override
	public Object getItem(int position)
	{
		return comments.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids do not stay stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;
		// A row is inflated only when no recycled view is offered; its child views are looked up
		// once and kept in a holder on the tag.
		if ( convertView == null )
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
			viewHolder.buttonDelete = (ImageView)convertView.findViewById(R.id.buttonDelete);
			viewHolder.layoutButtons = (LinearLayout)convertView.findViewById(R.id.layoutButtons);

			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		try
		{
			final CommentModel comment = comments.get(position);
			viewHolder.textFullname.setText("@"+comment.fullname);
			viewHolder.textCreatedAt.setText(comment.createdAt);
			String content = comment.content;
			
			//add reply user color
			int posBegin = content.indexOf("<user>");
			// Without a closing tag the content is shown as it is.
			if (content.indexOf("</user>", posBegin) < 0) posBegin = -1;
			String fullname = "";
			if(posBegin > -1)
			{
				// For "<user>ann</user>hi", posBegin is 0, posEnd is 9 and fullname is "ann". The
				// content becomes "@ann hi", where the added space separates the name from the
				// text. Every identical tag pair is replaced, but only the first is coloured.
				int posEnd = content.indexOf("</user>");
				// The 6 skips the "<user>" tag.
				fullname = content.substring(posBegin+6,posEnd);
				content = content.replace("<user>" + fullname +"</user>", "@" + fullname + " ");
			}
			
			//add color reply user name
			SpannableString ss = new SpannableString(content);
			// The span runs from the tag's old start over the "@" and the name, so in the example
			// above it colours characters 0 to 4, "@ann".
			if(posBegin > -1)
				ss.setSpan(new ForegroundColorSpan(0xFF32B6C6), posBegin, posBegin + fullname.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			//add hashtag
			int posSharp = content.indexOf("#");
			// Each hashtag runs from "#" up to the next space or, for the last one, to the end of
			// the text. A "#" followed directly by a space, or at the very end, gets no span. For
			// "go #red now" the span covers 3 to 7, "#red". The search resumes at that space, so a
			// "#" inside a tag does not start a new one.
			while(posSharp > -1)
			{
				int posSpace = content.indexOf(" ", posSharp);
				if(posSpace > -1 && posSpace > posSharp+1)
				{
					final String hashtag = content.substring(posSharp,posSpace);
					ss.setSpan(new HashtagClickableSpan(hashtag) {
				         @Override
				         public void onClick(View textView) {
				           // Tapping a hashtag only logs it.
				           Log.v("TAG", "Clicked: " + this.getString());
				         }
					 }, posSharp, posSpace, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}	
				if(posSpace == -1 && posSharp < content.length()-1)
				{
					final String hashtag = content.substring(posSharp,content.length());
					ss.setSpan(new HashtagClickableSpan(hashtag) {
				         @Override
				         public void onClick(View textView) {
				           Log.v("TAG", "Clicked: " + this.getString());
				           
				         }
					 }, posSharp, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if(posSpace > -1)
					posSharp = content.indexOf("#",posSpace);
				else
					posSharp = -1;
			}			
			viewHolder.textContent.setText(ss);
			// Without this movement method the clickable hashtag spans would not receive taps.
			viewHolder.textContent.setMovementMethod(LinkMovementMethod.getInstance());
			
			viewHolder.textFullname.setTypeface(customFont);
			viewHolder.textCreatedAt.setTypeface(customFont);
			viewHolder.textContent.setTypeface(customFont);
			// The avatar loads asynchronously with the shared rounded options, and the loading
			// placeholder shows until the image arrives.
			ImageLoader.getInstance().displayImage(Utils.getAvatarURL(comment.avatar, 64), viewHolder.imageAvatar, circularOptions, new SimpleImageLoadingListener());
			
			// Own comments show only the delete button; other users' comments show the report and
			// reply buttons instead. Both branches set both views because a recycled row may still
			// carry the other state.
			if(comment.userId == SharedVariables.currentUser.userId)
			{
				viewHolder.layoutButtons.setVisibility(View.GONE);
				viewHolder.buttonDelete.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.layoutButtons.setVisibility(View.VISIBLE);
				viewHolder.buttonDelete.setVisibility(View.GONE);
			}
			
			// Listeners are set again on every bind, so a recycled row acts on its current
			// comment, which is captured as final above.
			viewHolder.buttonAlert.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						ReportFragment reportFragment = new ReportFragment(comment);
						FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
						// Added over the main frame rather than replacing it, and put on the back
						// stack so Back removes it.
						ft.add(R.id.main_frame, reportFragment, "ReportFragment").addToBackStack("ReportFragment");
						ft.commit();
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
			viewHolder.buttonReply.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// The reply screen receives both the feed and the comment being answered.
						ReplyFragment replyFragment = new ReplyFragment(feed, comment);
						FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
						ft.add(R.id.main_frame, replyFragment, "ReplyFragment").addToBackStack("ReplyFragment");
						ft.commit();
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
			viewHolder.buttonDelete.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						//show confirmation when press delete
						AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
						builder.setTitle("Delete Comment");
						builder.setMessage("Are you sure you want to delete this comment?");
						// Deletion is left to the host fragment through DeleteCommentDelegate. The
						// cast runs only when YES is tapped, after the surrounding try has already
						// finished.
						builder.setPositiveButton("YES", new DialogInterface.OnClickListener()
						{
					    	public void onClick(DialogInterface dialog, int which)
					    	{
					    		((DeleteCommentDelegate)fragment).deleteComment(comment.commentId);
					    	}
						});
						builder.setNegativeButton("NO", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
				
		}
		catch(Exception ex)
		{
			// Any failure while binding is printed and the row is returned anyway, possibly still
			// showing parts of an earlier bind.
			ex.printStackTrace();
		}

		return convertView;
	}


	/**
	 * Keeps a row's child views so that recycled rows skip repeated lookups.
	 */
	private class ViewHolder
	{
		ImageView imageAvatar;
		TextView textFullname;
		TextView textCreatedAt;
		TextView textContent;
		ImageView buttonAlert;
		ImageView buttonReply;
		ImageView buttonDelete;
		LinearLayout layoutButtons;
		
	}

}
