/*
 * Turns a JSON array of notifications into list rows for the hosting fragment: a follow row for
 * notification_type 1 and a question row for the other types, each filled from the matching JSON
 * object. Follow rows can start a follow or unfollow request through APIWrapper with this adapter
 * as the delegate, so replies come back to the onApi callbacks at the end. Those callbacks share
 * one progressDialog field, which followUser or unfollowUser sets before the request starts. On
 * success the hosting activity, cast to UpdateFollowingDelegate, gets the returned user and the
 * new status. Row clicks, and the logout after a 401 error, also cast the activity, to
 * BaseActivity.
 */
package com.belsania.votify.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.activity.BaseActivity;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.delegate.UpdateFollowingDelegate;
import com.belsania.votify.fragment.NotificationFragment;
import com.belsania.votify.fragment.SingleQuestionFragment;
import com.belsania.votify.fragment.UserProfileFragment;
import com.belsania.votify.models.UserModel;
import com.belsania.votify.utils.APIEndpoint;
import com.belsania.votify.utils.APIWrapper;
import com.belsania.votify.utils.SharedVariables;
import com.belsania.votify.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationAdapter extends BaseAdapter implements APIWrapperDelegate {

	/**
	 * Caches one row's subviews. iconFollow, textFollow and layoutFollow are looked up only for
	 * the follow layout and imageView only for the question layout, so the other fields stay null
	 * in each holder.
	 */
	private class ViewHolder {
		ImageView imageAvatar;
		ImageView iconFollow;
		ImageView imageView;
		TextView textContent;
		TextView textFollow;
		LinearLayout layoutFollow;
	}
	
	/**
	 * Each element is read by notification_type; every type reads "avatar" except type 5, follow
	 * rows read "fullname", "user_id", "is_following" and "is_follower", and question rows read
	 * "fullname", "question" and "feed_id" as needed.
	 */
	JSONArray notifications;
	NotificationFragment fragment;
	/**
	 * Null until the first follow or unfollow; each request replaces it, and the callbacks below
	 * act on the latest one.
	 */
	ProgressDialog progressDialog;
    /**
     * Used for question thumbnails, decoded as RGB_565 and cached in memory and on disk.
     */
    DisplayImageOptions options;
    /**
     * Used for avatars, drawn with rounded corners by RoundedBitmapDisplayer.
     */
    DisplayImageOptions circularOptions;
	Typeface customFont;
	
	/**
	 * The fragment must already be attached, since getActivity() is used here to load the font and
	 * later for inflating, resources and navigation.
	 */
	public NotificationAdapter(NotificationFragment fragment,
			JSONArray notifications) {
		this.notifications = notifications;
		this.fragment = fragment;
        this.options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.ic_stub)
        .showImageForEmptyUri(R.drawable.ic_empty)
        .showImageOnFail(R.drawable.ic_error)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .build();
        
        this.circularOptions = new DisplayImageOptions.Builder()
        .displayer(new RoundedBitmapDisplayer(100))
        .showImageOnLoading(R.drawable.circular)
        .showImageForEmptyUri(R.drawable.ic_empty)
        .showImageOnFail(R.drawable.ic_error)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .build();
        
        customFont = Typeface.createFromAsset(fragment.getActivity().getAssets(), "HelveticaNeueLight.otf");
	}
	
	/**
	 * Only swaps the array reference; it doesn't notify the list, so rows change only once the
	 * list redraws.
	 */
	public void setDataSource(JSONArray notifications) {
		this.notifications = notifications;
	}
	
	/**
	 * Type 0 is for the follow layout (notification_type 1) and type 1 is for the question layout.
	 * It must match the inflate choice in getView, since the list only hands back a convertView
	 * built for the same type. If a row can't be read, it falls back to 0.
	 */
	@Override
	public int getItemViewType(int position) {
	    int type = 0;
	    try {
	    	int notificationType = notifications.getJSONObject(position).getInt("notification_type");
	    	if (notificationType != 1)
	    		type = 1;
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }
	    return type;
	}
	
	/**
	 * Two types match the two values getItemViewType can return.
	 */
	@Override
	public int getViewTypeCount() {
	    return 2;
	}
	
	@Override
	public int getCount() {
		return notifications.length();
	}

	/**
	 * Returns the JSONObject, or null if the position can't be read.
	 */
	@Override
	public Object getItem(int position) {
		Object obj = null;
		try {
			obj = notifications.getJSONObject(position);
		} catch (Exception ex) {
			
		}
		return obj;
	}

	/**
	 * Uses the notification's "id" field, or 0 if it is missing or the position can't be read.
	 */
	@Override
	public long getItemId(int position) {
		long id = 0;
		try {
			id = notifications.getJSONObject(position).getInt("id");
		} catch (Exception ex) {
			
		}
		return id;
	}

	/**
	 * Builds or reuses a row, then fills avatar, text and thumbnail by notification_type and binds
	 * click handlers that capture this row's JSON object. Any exception, such as a missing key, is
	 * printed, and the view is returned in whatever state it reached.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
            final JSONObject notification = notifications.getJSONObject(position);
            int notificationType = notification.getInt("notification_type");
            ViewHolder viewHolder = null;
            
            // A new view is inflated only when none is recycled; the holder is then built once and
            // stored as the view's tag.
            if (convertView == null)
            {
	    		LayoutInflater li = (LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		if (notificationType == 1)
	    			convertView = li.inflate(R.layout.item_notification_follow, parent, false);
	    		else
	    			convertView = li.inflate(R.layout.item_notification_question, parent, false);
	    		
            	viewHolder = new ViewHolder();
            	viewHolder.imageAvatar = (ImageView)convertView.findViewById(R.id.avatar);
            	
            	viewHolder.textContent = (TextView)convertView.findViewById(R.id.content);
            	viewHolder.textContent.setTypeface(customFont);
            	
            	if (notificationType == 1) {
            		viewHolder.iconFollow = (ImageView)convertView.findViewById(R.id.iconFollow);
            		viewHolder.textFollow = (TextView)convertView.findViewById(R.id.textFollow);
            		viewHolder.textFollow.setTypeface(customFont);
            		viewHolder.layoutFollow = (LinearLayout)convertView.findViewById(R.id.layoutFollow);
            	}
            	else {
                	viewHolder.imageView = (ImageView)convertView.findViewById(R.id.imageView);
            	}
            	
            	convertView.setTag(viewHolder);
            }
            else {
            	// A recycled view has the same view type, so its holder has the fields this type
            	// uses.
            	viewHolder = (ViewHolder)convertView.getTag();
            }

        	// VISIBLE is set again because a recycled row may have been hidden by an earlier
        	// type-5 row. Type 5 text names no other user and shows no avatar.
        	if (notificationType != 5) {
        		viewHolder.imageAvatar.setVisibility(View.VISIBLE);

        		String avatarString = notification.getString("avatar");
            	ImageLoader.getInstance().displayImage(Utils.getAvatarURL(avatarString, 64), viewHolder.imageAvatar, circularOptions, new SimpleImageLoadingListener());
        	}
        	else
        		viewHolder.imageAvatar.setVisibility(View.GONE);
            
            // The label has three states: is_following and is_follower gives "Friend",
            // is_following alone gives "Following", and otherwise "Follow". is_follower is read
            // only when is_following is true.
            if (notificationType == 1)
            {
            	boolean isFollowing = notification.getBoolean("is_following");
            	
            	if (isFollowing) {
            		boolean isFollower = notification.getBoolean("is_follower");
            		if (isFollower == true) {
                		viewHolder.textFollow.setText("Friend");
                		viewHolder.textFollow.setTextColor(0xFF48DF96);
                		viewHolder.iconFollow.setImageDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.friend_icon_green));
            		}
            		else {
                		viewHolder.textFollow.setText("Following");
                		viewHolder.textFollow.setTextColor(0xFFEE7969);
                		viewHolder.iconFollow.setImageDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.following));
            		}
            	}
            	else {
            		viewHolder.textFollow.setText("Follow");
            		viewHolder.textFollow.setTextColor(0xFF32B6C6);
            		viewHolder.iconFollow.setImageDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.follow));
            	}
            	
            	// Html.fromHtml turns the font tags into colored spans in the TextView.
            	String content = "<font color=#32B6C6>@" + notification.getString("fullname") + "</font>" + " <font color=#646464>has followed you</font>";
            	viewHolder.textContent.setText(Html.fromHtml(content));
            } else if (notificationType == 6) {
            	String content = "<font color=#32B6C6>@" + notification.getString("fullname") + "</font>" + " <font color=#646464>has voted on \"" + notification.getString("question") + "\"</font>";
            	viewHolder.textContent.setText(Html.fromHtml(content));
            	
                int questionID = notification.getInt("feed_id");
            	ImageLoader.getInstance().displayImage(Utils.getQuestionThumbURL(questionID), viewHolder.imageView, options, new SimpleImageLoadingListener());
            }
            else if (notificationType == 2)
            {
            	String content = "<font color=#32B6C6>@" + notification.getString("fullname") + "</font>" + " <font color=#646464>has commented on \"" + notification.getString("question") + "\"</font>";
            	viewHolder.textContent.setText(Html.fromHtml(content));
            	
                int questionID = notification.getInt("feed_id");
            	ImageLoader.getInstance().displayImage(Utils.getQuestionThumbURL(questionID), viewHolder.imageView, options, new SimpleImageLoadingListener());
            }
            else if (notificationType == 4)
            {
            	String content = "<font color=#32B6C6>@" + notification.getString("fullname") + "</font>" + " <font color=#646464>has created new question \"" + notification.getString("question") + "\"</font>";
            	viewHolder.textContent.setText(Html.fromHtml(content));
            	
                int questionID = notification.getInt("feed_id");
            	ImageLoader.getInstance().displayImage(Utils.getQuestionThumbURL(questionID), viewHolder.imageView, options, new SimpleImageLoadingListener());
            }
            else if (notificationType == 5) {
            	String content = "<font color=#646464>Your question \"" + notification.getString("question") + "\" has just expired</font>";
            	viewHolder.textContent.setText(Html.fromHtml(content));
            	
                int questionID = notification.getInt("feed_id");
            	ImageLoader.getInstance().displayImage(Utils.getQuestionThumbURL(questionID), viewHolder.imageView, options, new SimpleImageLoadingListener());
            }
            
            // Listeners are set again on every call so they capture this row's notification and
            // replace those left on a recycled view.
            if (notificationType == 1) {
            	viewHolder.textContent.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				try {
	        				BaseActivity activity = (BaseActivity)fragment.getActivity();
	        				SlidingMenu menu = activity.getSlidingMenu();
	        				// The activity's sliding menu is toggled before the profile fragment
	        				// is pushed.
	        				menu.toggle();
	        				
	        				// The profile fragment is built from the notification's own user
	        				// fields, without another lookup.
	        				UserModel userModel = new UserModel();
	        				userModel.userId = notification.getInt("user_id");
	        				userModel.fullname = notification.getString("fullname");
	        				userModel.avatar = notification.getString("avatar");
	        				UserProfileFragment userFragment = new UserProfileFragment(userModel);
	        				
	        				FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
	        				// The fragment is added on top in main_frame and put on the back
	        				// stack, so Back removes it.
	        				ft.add(R.id.main_frame, userFragment, "UserProfileFragment").addToBackStack("UserProfileFragment");
	        				ft.commit();
        				} catch (Exception ex) {
        					ex.printStackTrace();
        				}
        			}
        		});
            	
            	viewHolder.layoutFollow.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				try {
        					// The choice uses the is_following flag stored in this row's JSON,
        					// which this adapter doesn't change after a request.
        					boolean isFollowing = notification.getBoolean("is_following");
        					if (isFollowing == true) {
        						unfollowUser(notification.getInt("user_id"));
        					}
        					else
        						followUser(notification.getInt("user_id"));
	        			} catch (Exception ex) {
	        				ex.printStackTrace();
		    			}
        			}
        		});
            }
            else if (viewHolder.textContent.getParent() instanceof RelativeLayout) {
	            RelativeLayout layoutParent = (RelativeLayout)viewHolder.textContent.getParent();
	            layoutParent.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				try {
	        				BaseActivity activity = (BaseActivity)fragment.getActivity();
	        				SlidingMenu menu = activity.getSlidingMenu();
	        				menu.toggle();
	        				
	        				SingleQuestionFragment singleQuestionFragment = new SingleQuestionFragment(notification.getInt("feed_id"));

            				FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
            				ft.add(R.id.main_frame, singleQuestionFragment, "SingleQuestionFragment").addToBackStack("SingleQuestionFragment");
            				ft.commit();
	    				} catch (Exception ex) {
		    				ex.printStackTrace();
			    		}
	    			}
	    		});
            }
        } catch (Exception ex) {
			ex.printStackTrace();
		}

		return convertView;
	}
	
	//
	// Follow a specific user
	//
	private void followUser(int userID)
	{
		// Any failure, such as a missing activity, is printed, and then no request or event is
		// sent.
		try {
			APIWrapper api = new APIWrapper(fragment.getActivity(), SharedVariables.APIKEY, this);
			// The dialog must be assigned before api.follow, because onApiOpen shows whatever
			// progressDialog holds at that moment. setCancelable(false) keeps it up until a
			// callback dismisses it.
			progressDialog = new ProgressDialog(fragment.getActivity());
			progressDialog.setMessage("Following ...");
			progressDialog.setCancelable(false);
			api.follow(userID);
			
	    	// The analytics event is sent once the request has been issued, whatever its result,
	    	// with the user ID as label.
	    	Tracker t = ((SVApplication)fragment.getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
	    	t.send(new HitBuilders.EventBuilder().setCategory("Users").setAction("Follow").setLabel(String.valueOf(userID)).build());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	//
	// UnFollow a specific user
	//
	private void unfollowUser(int userID)
	{
		// Same order as followUser: the dialog is created before the request so onApiOpen can show
		// it.
		try {
			APIWrapper api = new APIWrapper(fragment.getActivity(), SharedVariables.APIKEY, this);
			progressDialog = new ProgressDialog(fragment.getActivity());
			progressDialog.setMessage("Unfollowing ...");
			progressDialog.setCancelable(false);
			api.unfollow(userID);
			
	    	// Sends an "Unfollow" event, labeled with the user ID, right after the request is
	    	// issued.
	    	Tracker t = ((SVApplication)fragment.getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
	    	t.send(new HitBuilders.EventBuilder().setCategory("Users").setAction("Unfollow").setLabel(String.valueOf(userID)).build());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Shows the dialog prepared by followUser or unfollowUser; a null field only leads to a
	 * printed exception.
	 */
	@Override
	public void onApiOpen(APIEndpoint endPoint) {
		try {
			progressDialog.show();
	    } catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Closes the dialog and logs the error text under "TAG"; the row and the hosting activity are
	 * left unchanged.
	 */
	@Override
	public void onApiError(APIEndpoint endPoint, String error) {
		try {
			progressDialog.dismiss();
			Log.v("TAG", error);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Every reply closes the dialog and is logged. Only follow and unfollow replies are parsed;
	 * other endpoints stop there.
	 */
	@Override
	public void onApiDone(APIEndpoint endPoint, String response) {
		try {
            progressDialog.dismiss();
            
            Log.v("TAG", response);
            
            if (endPoint == APIEndpoint.API_FOLLOW)
            {
            	JSONObject jResponse = new JSONObject(response);
	            // error_code 0 is the only success; any other code leaves the following status as
	            // it was.
	            int errorCode = jResponse.getInt("error_code");
	            if (errorCode == 0) {
	            	// The activity must implement UpdateFollowingDelegate, and it gets the reply's
	            	// "user" object with true for follow or false for unfollow.
	            	UpdateFollowingDelegate delegate = (UpdateFollowingDelegate)fragment.getActivity();		
	          		delegate.updateFollowingStatus(jResponse.getJSONObject("user"), true);
	            }
            }
            else if (endPoint == APIEndpoint.API_UNFOLLOW) 
            {
            	JSONObject jResponse = new JSONObject(response);
	            int errorCode = jResponse.getInt("error_code");
	            if (errorCode == 0) {
	            	UpdateFollowingDelegate delegate = (UpdateFollowingDelegate)fragment.getActivity();		
	          		delegate.updateFollowingStatus(jResponse.getJSONObject("user"), false);
	            }
            }
        } catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	/**
	 * Acts only if this adapter has started a request; it then closes the dialog and logs out
	 * through BaseActivity.
	 */
	@Override
	public void onApi401Error(APIEndpoint endPoint) {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				BaseActivity activity = (BaseActivity)fragment.getActivity();
				activity.logout();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
