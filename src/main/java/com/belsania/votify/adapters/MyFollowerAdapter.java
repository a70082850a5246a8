/*
 * Binds a list of UserModel rows, each showing an avatar, a name and a follow control, and sends
 * follow or unfollow requests through APIWrapper with itself as the delegate. An empty list is
 * drawn as a single placeholder row. Tapping the control flips user.isFollowing at once, remembers
 * that user in pendingUser and builds progressDialog. The delegate callbacks then show and dismiss
 * that dialog, put the flag back when the request fails, and on error_code 0 pass the returned
 * user JSON to the hosting activity. Tapping the name or the avatar opens a profile screen.
 */
package com.belsania.votify.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.activity.BaseActivity;
import com.belsania.votify.activity.MyProfileActivity;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.delegate.UpdateFollowingDelegate;
import com.belsania.votify.fragment.MyProfileFragment;
import com.belsania.votify.fragment.UserProfileFragment;
import com.belsania.votify.models.UserModel;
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

import java.util.ArrayList;

import org.json.JSONObject;

public class MyFollowerAdapter extends BaseAdapter implements APIWrapperDelegate {
	/**
	 * The constructor stores the caller's list as given, so rows read whatever that same list
	 * holds when they are next drawn.
	 */
	ArrayList<UserModel> users;
	DisplayImageOptions circularOptions;
	SherlockFragment fragment;
	/**
	 * Replaced on every follow or unfollow tap, so the callbacks dismiss whichever dialog was
	 * built last. It stays null until the first tap, and onApi401Error relies on that.
	 */
	ProgressDialog progressDialog;
	// The user of the request in flight, whose flag goes back when the request fails.
	UserModel pendingUser;
	Typeface customFont;

	public MyFollowerAdapter(SherlockFragment fragment, ArrayList<UserModel> users) {
		this.fragment = fragment;
		this.users = users;
		
		// One set of options is shared by every avatar load: a rounded display, a placeholder each
		// for loading, for an empty URI and for a failure, and caching in both memory and on disk.
		this.circularOptions = new DisplayImageOptions.Builder()
		.displayer(new RoundedBitmapDisplayer(100))
		.showImageOnLoading(R.drawable.circular)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
		
		// The typeface is loaded from assets once per adapter and then applied to the text views
		// on every bind.
		this.customFont = Typeface.createFromAsset(fragment.getActivity().getAssets(), "HelveticaNeueLight.otf");
	}
	
    @Override
    public int getItemViewType(int position) {
    	// An empty list is reported as type 0 so that a placeholder message shows instead of a
    	// blank list. Any non-empty list uses type 1 at every position.
    	if (users.size() == 0 ) {
			return 0; // no result view type
		}
    	
        return 1; // normal view type
    }

    @Override
    public int getViewTypeCount() {
        // With two types the placeholder view and the item_voter rows go to separate recycle
        // pools. A convertView handed in for a normal row therefore came from a normal row and
        // carries its ViewHolder tag.
        return 2;
    }
	
	@Override
	public int getCount() {
		// For example, no users gives a count of 1 (the placeholder row), and three users give a
		// count of 3.
		if (users.size() == 0 ) return 1;
		
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		
		// Indexes straight into the list, so the placeholder row of an empty list has no item
		// behind it.
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The placeholder is inflated fresh on each call and never tagged, so it never takes the
		// ViewHolder path.
		if (getItemViewType(position) == 0) { // show no result
			LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_no_result, parent, false);
			
			TextView textContent = (TextView) convertView.findViewById(R.id.content);
			textContent.setTypeface(customFont);
			textContent.setText(R.string.my_follower);
			
			return convertView;
		}
		
		ViewHolder viewHolder;
		// A new row looks up its four child views once and caches them in the tag, so recycled
		// rows skip findViewById.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_voter, parent, false);
			
			viewHolder = new ViewHolder();
			
			// avatar
			viewHolder.avatar = (ImageView)convertView.findViewById(R.id.avatar); 
			// fullname
			viewHolder.fullname = (TextView)convertView.findViewById(R.id.fullname);
			// icon follow
			viewHolder.iconFollow = (ImageView)convertView.findViewById(R.id.icon_follow);
			// text follow
			viewHolder.textFollow = (TextView)convertView.findViewById(R.id.text_follow);
			
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		try {
			// All listeners below are attached again on every bind, because a recycled row would
			// otherwise keep closures over the user it showed before. Any exception while binding
			// is printed, and the row is returned partly bound.
			final UserModel user = users.get(position);
			
			// fullname
			viewHolder.fullname.setTypeface(customFont);
			viewHolder.textFollow.setTypeface(customFont);
			
			viewHolder.fullname.setText("@" + user.fullname);
			
			ImageLoader.getInstance().displayImage(Utils.getAvatarURL(user.avatar, 64), viewHolder.avatar, this.circularOptions, new SimpleImageLoadingListener());
			
			// hide button follow for current user
			if (user.userId == SharedVariables.currentUser.userId) {
				viewHolder.textFollow.setVisibility(View.GONE);
				viewHolder.iconFollow.setVisibility(View.GONE);
			}
			else {
				viewHolder.textFollow.setVisibility(View.VISIBLE);
				viewHolder.iconFollow.setVisibility(View.VISIBLE);
			}
			
			// Following and also a follower gives "Friend", following only gives "Following", and
			// not following gives "Follow", whatever isFollower holds.
			if (user.isFollowing) {
				if (user.isFollower) { // friend
					viewHolder.textFollow.setText("Friend");
					viewHolder.textFollow.setTextColor(0xFF48DF96);
					viewHolder.iconFollow.setImageResource(R.drawable.friend_icon_green);
				}
				else { // following
					viewHolder.textFollow.setText("Following");
					viewHolder.textFollow.setTextColor(0xFFEE7969);
					viewHolder.iconFollow.setImageResource(R.drawable.following);
				}
			}
			else { // follow
				viewHolder.textFollow.setText("Follow");
				viewHolder.textFollow.setTextColor(0xFF32B6C6);
				viewHolder.iconFollow.setImageResource(R.drawable.follow);
			}
			
			
			viewHolder.fullname.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// For the current user, the name opens MyProfileActivity for a result. For
						// anyone else, a UserProfileFragment is added over the list in main_frame
						// and put on the back stack, so Back returns to the list.
						if (user.userId == SharedVariables.currentUser.userId) { // my profile
							Intent intentMyProfile = new Intent(fragment.getActivity(), MyProfileActivity.class);
							fragment.getActivity().startActivityForResult(intentMyProfile, 3000);
						}
						else { // other user
							UserProfileFragment profileFragment = new UserProfileFragment(user);
					        FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
					        ft.add(R.id.main_frame, profileFragment, "UserProfileFragment").addToBackStack("UserProfileFragment");
					        ft.commit();
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					
				}
			});
			
			viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// For the current user, the avatar adds MyProfileFragment to main_frame
						// rather than starting the activity that a tap on the name starts.
						if (user.userId == SharedVariables.currentUser.userId) { // my profile
							MyProfileFragment profileFragment = new MyProfileFragment();
					        FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
					        ft.add(R.id.main_frame, profileFragment, "MyProfileFragment").addToBackStack("MyProfileFragment");
					        ft.commit();
						}
						else { // other user
							UserProfileFragment profileFragment = new UserProfileFragment(user);
					        FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
					        ft.add(R.id.main_frame, profileFragment, "UserProfileFragment").addToBackStack("UserProfileFragment");
					        ft.commit();
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					
				}
			});
			
			// text follow
			viewHolder.textFollow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The current flag picks the request, so the same control toggles between
					// unfollow and follow.
					if (user.isFollowing) {
						unfollowUser(user);
					}
					else {
						followUser(user);
					}										
				}
			});
			
			// icon follow
			viewHolder.iconFollow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (user.isFollowing) {
						unfollowUser(user);
					}
					else {
						followUser(user);
					}										
				}
			});
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return convertView;
	}
	
	private class ViewHolder {
		ImageView avatar;
		TextView fullname;
		ImageView iconFollow;
		TextView textFollow;
	}
	
	
	
	private void followUser(UserModel user) {
		try {
			APIWrapper api = new APIWrapper(fragment.getActivity(), SharedVariables.APIKEY, this);
			// The dialog is built before the request starts because every delegate callback uses
			// the field. It cannot be cancelled, so it stays up until a callback dismisses it.
			progressDialog = new ProgressDialog(fragment.getActivity());
			progressDialog.setMessage("Following ...");
			progressDialog.setCancelable(false);
			api.follow(user.userId);
			
			// Set immediately, without waiting for the response. A failed request puts it back.
			user.isFollowing = true;
			pendingUser = user;
			
			// Get tracker.
		    Tracker t = ((SVApplication) (fragment.getActivity().getApplication())).getTracker(
		        SVApplication.TrackerName.APP_TRACKER);

		    // User follow
		    t.send(new HitBuilders.EventBuilder()
		        .setCategory("Users")
		        .setAction("Follow")
		        .setLabel(String.valueOf(user.userId))
		        .build());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void unfollowUser(UserModel user) {
		try {
			// Mirrors followUser with the flag cleared instead of set. pendingUser is overwritten
			// here too, so only the latest tapped user can be put back.
			APIWrapper api = new APIWrapper(fragment.getActivity(), SharedVariables.APIKEY, this);
			progressDialog = new ProgressDialog(fragment.getActivity());
			progressDialog.setMessage("Unfollowing ...");
			progressDialog.setCancelable(false);
			api.unfollow(user.userId);
			
			user.isFollowing = false;
			pendingUser = user;
			
			// Get tracker.
		    Tracker t = ((SVApplication) (fragment.getActivity().getApplication())).getTracker(
		        SVApplication.TrackerName.APP_TRACKER);

		    // User unfollow
		    t.send(new HitBuilders.EventBuilder()
		        .setCategory("Users")
		        .setAction("Unfollow")
		        .setLabel(String.valueOf(user.userId))
		        .build());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// APIWrapper Delegate
	@Override
	public void onApiOpen(APIEndpoint endPoint) {
		// Shows the dialog built by the latest followUser or unfollowUser call.
		progressDialog.show();
	}

	@Override
	public void onApiError(APIEndpoint endPoint, String error) {
		progressDialog.dismiss();
		// The endpoint decides what goes back: a failed unfollow sets the flag back to true, and a
		// failed follow or any other endpoint sets it to false.
		pendingUser.isFollowing = endPoint == APIEndpoint.API_UNFOLLOW;
		
		Log.v("TAG", error);
	}

	@Override
	public void onApiDone(APIEndpoint endPoint, String response) {
		progressDialog.dismiss();
		
		// The raw response is logged before parsing, so it is logged even when the parse below
		// fails.
		Log.v("TAG", response);
		
		try {
			if (endPoint == APIEndpoint.API_FOLLOW) { // on follow
				// parsing 
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				// Only error_code 0 notifies the activity. Any other code puts the flag back. The
				// cast requires the hosting activity to implement UpdateFollowingDelegate; if it
				// does not, the exception is caught and printed.
				if (errorCode == 0) {
					((UpdateFollowingDelegate)fragment.getActivity()).updateFollowingStatus(jResponse.getJSONObject("user"), true);
				} else {
					pendingUser.isFollowing = false;
				}
			}
			else if (endPoint == APIEndpoint.API_UNFOLLOW) {
				// parsing 
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				// Mirror of the follow branch: error_code 0 notifies the activity with false, and
				// any other code sets the flag back to true.
				if (errorCode == 0) {
					((UpdateFollowingDelegate)fragment.getActivity()).updateFollowingStatus(jResponse.getJSONObject("user"), false);
				} else {
					pendingUser.isFollowing = true;
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onApi401Error(APIEndpoint endPoint) {
		// A null dialog means this adapter has started no request, and nothing is done. Otherwise
		// the dialog is dismissed and the host, cast to BaseActivity, logs the user out.
		if (progressDialog != null) {
			progressDialog.dismiss();
			
			((BaseActivity)fragment.getActivity()).logout();
		}		
	}
}
