/*
 * Lists users for a fragment and lets the current user follow or unfollow them from each row. An
 * empty list is shown as a single message row chosen by mode. getView binds the name, the avatar
 * and a follow label derived from isFollowing and isFollower, and wires taps either to open
 * profiles or to followUser and unfollowUser. Those methods send the request through APIWrapper
 * with this adapter as delegate, flip the user's flag at once and remember the user in
 * pendingUser. The onApi callbacks then show and dismiss the progress dialog, report success to
 * the hosting activity, or restore the flag.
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

public class UserAdapter extends BaseAdapter implements APIWrapperDelegate {
	
	SherlockFragment fragment;
	ArrayList<UserModel> users;
	Typeface customFont;
	DisplayImageOptions circularOptions;
	private int mode; // 0: Users, 1: Following, 2: Followers
	/**
	 * A new dialog is created for each follow or unfollow and shown by onApiOpen. Because it is
	 * not cancelable, the back key cannot dismiss it while the request runs.
	 */
	ProgressDialog progressDialog;
	// The user of the request in flight, whose flag goes back when the request fails.
	UserModel pendingUser;
	
	/**
	 * Fixes mode at 0, so an empty list shows the no-user message. It differs from the
	 * three-argument constructor only in mode and the loading placeholder drawable.
	 */
	public UserAdapter(SherlockFragment fragment, ArrayList<UserModel> users){
		this.fragment = fragment;
		this.users = users;
		
		this.mode = 0;
		
		this.circularOptions = new DisplayImageOptions.Builder()
		.displayer(new RoundedBitmapDisplayer(100))
		.showImageOnLoading(R.drawable.circular)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory(true)
		.cacheOnDisk(true)			
		.considerExifParams(true)
		.build();
		
		this.customFont = Typeface.createFromAsset(fragment.getActivity().getAssets(), 
				"HelveticaNeueLight.otf");
	}
	
	public UserAdapter(SherlockFragment fragment, ArrayList<UserModel> users, int mode){
		this.fragment = fragment;
		this.users = users;
		
		this.mode = mode;
		
		this.circularOptions = new DisplayImageOptions.Builder()
		.displayer(new RoundedBitmapDisplayer(100))
		.showImageOnLoading(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory(true)
		.cacheOnDisk(true)			
		.considerExifParams(true)
		.build();
		
		this.customFont = Typeface.createFromAsset(fragment.getActivity().getAssets(), 
				"HelveticaNeueLight.otf");
	}
		

	@Override
	public int getItemViewType(int position) {
		// Every position gets the same type: 0 when the list is empty, which draws the placeholder
		// row, and 1 otherwise.
		return (users.size() == 0 ? 0 : 1);
	}

	@Override
	public int getViewTypeCount() {
		// Two types let the ListView keep recycled placeholder rows apart from user rows.
		return 2;
	}

	@Override
	public int getCount() {
		// An empty list still reports one row, for the placeholder. For example, 0 users gives a
		// count of 1, and 3 users gives 3.
		return (users.size() == 0 ? 1 : users.size());
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The placeholder row is inflated fresh on each call and ignores convertView. Its text
		// follows mode, and a mode other than 0, 1 or 2 leaves the layout's own text.
		if (getItemViewType(position) == 0) {
			LayoutInflater inflater = (LayoutInflater) fragment.getActivity().
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_no_result, parent, false);
			
			TextView textContent = (TextView) convertView.findViewById(R.id.content);
			textContent.setTypeface(customFont);
			
			if (mode == 0){
				textContent.setText(R.string.no_user);
			} else if (mode == 1){
				textContent.setText(R.string.no_following);
			} else if (mode == 2){
				textContent.setText(R.string.no_follower);
			}
		} else {
			ViewHolder viewHolder;

			// User rows reuse convertView, with the child views cached in a holder stored in the
			// tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) fragment.getActivity().
						getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_voter, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				viewHolder.fullname = (TextView) convertView.findViewById(R.id.fullname);
				viewHolder.iconFollow = (ImageView) convertView.findViewById(R.id.icon_follow);
				viewHolder.textFollow = (TextView) convertView.findViewById(R.id.text_follow);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			try {

				final UserModel user = users.get(position);


				viewHolder.fullname.setTypeface(customFont);
				viewHolder.textFollow.setTypeface(customFont);

				viewHolder.fullname.setText("@" + user.fullname);
				
				
				ImageLoader.getInstance().displayImage(Utils.getAvatarURL(user.avatar, 64), 
						viewHolder.avatar, circularOptions, new SimpleImageLoadingListener());
				
				// Rows for the signed-in user hide both follow controls. The else branch must set
				// them visible again, because a recycled row may have hidden them.
				if (user.userId == SharedVariables.currentUser.userId) {
					viewHolder.textFollow.setVisibility(View.GONE);
					viewHolder.iconFollow.setVisibility(View.GONE);
				} else {
					viewHolder.textFollow.setVisibility(View.VISIBLE);
					viewHolder.iconFollow.setVisibility(View.VISIBLE);
				}

				// isFollowing picks the label, and isFollower matters only when following. Both
				// true shows Friend, following alone shows Following, and not following shows
				// Follow whatever isFollower holds.
				if (user.isFollowing == true) {
					if (user.isFollower == true) {
						viewHolder.textFollow.setText("Friend");
						viewHolder.textFollow.setTextColor(0xFF48DF96);
						viewHolder.iconFollow.setImageResource(R.drawable.friend_icon_green);
					} else {
						viewHolder.textFollow.setText("Following");
						viewHolder.textFollow.setTextColor(0xFFEE7969);
						viewHolder.iconFollow.setImageResource(R.drawable.following);
					}
				} else {
					viewHolder.textFollow.setText("Follow");
					viewHolder.textFollow.setTextColor(0xFF32B6C6);
					viewHolder.iconFollow.setImageResource(R.drawable.follow);
				}

				viewHolder.fullname.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							
							// Tapping your own name starts MyProfileActivity for a result with
							// request code 3000. Other users get a UserProfileFragment added over
							// main_frame and pushed on the back stack, so Back returns to this
							// list.
							if (user.userId == SharedVariables.currentUser.userId){
								Intent intentMyProfile = new Intent(fragment.getActivity(), MyProfileActivity.class);
								fragment.getActivity().startActivityForResult(intentMyProfile, 3000);
							} else {
								UserProfileFragment profileFragment = new UserProfileFragment(user);
								FragmentTransaction ft = fragment.getActivity().
										getSupportFragmentManager().beginTransaction();
								ft.add(R.id.main_frame, profileFragment, 
										"UserProfileFragment").addToBackStack("UserProfileFragment");
								ft.commit();
							}
							
																					
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
				
				viewHolder.avatar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							
							// The avatar tap differs for your own row: it adds a MyProfileFragment
							// over main_frame instead of starting the activity.
							if (user.userId == SharedVariables.currentUser.userId){
								MyProfileFragment profileFragment = new MyProfileFragment();
								FragmentTransaction ft = fragment.getActivity().
										getSupportFragmentManager().beginTransaction();
								ft.add(R.id.main_frame, profileFragment, 
										"MyProfileFragment").addToBackStack("MyProfileFragment");
								ft.commit();
							} else {
								UserProfileFragment profileFragment = new UserProfileFragment(user);
								FragmentTransaction ft = fragment.getActivity().
										getSupportFragmentManager().beginTransaction();
								ft.add(R.id.main_frame, profileFragment, 
										"UserProfileFragment").addToBackStack("UserProfileFragment");
								ft.commit();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});

				viewHolder.textFollow.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The choice depends on the local flag. followUser and unfollowUser flip
						// that flag as soon as the request is sent, and a failed request flips it
						// back, so repeated taps alternate between follow and unfollow.
						if (user.isFollowing == true){

							unfollowUser(user);

						} else {

							followUser(user);

						}
					}
				});

				// Same toggle as the label, so either control follows or unfollows.
				viewHolder.iconFollow.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (user.isFollowing == true){

							unfollowUser(user);

						} else {

							followUser(user);

						}
					}
				});

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView avatar;
		TextView fullname;
		ImageView iconFollow;
		TextView textFollow;
	}

	
	// API Actions
	private void followUser(UserModel user) {
		// The dialog is only built here, and onApiOpen shows it. After the request is sent, the
		// flag is set to true and pendingUser records the user, so onApiError or a non-zero
		// error_code in onApiDone can undo it. Only one pending user is held, so a second tap
		// before the first response replaces it.
		try {
			
			APIWrapper api = new APIWrapper(fragment.getActivity(), SharedVariables.APIKEY, this);
			progressDialog = new ProgressDialog(fragment.getActivity());
			progressDialog.setMessage("Following ...");
			progressDialog.setCancelable(false);
			api.follow(user.userId);
			user.isFollowing = true;
			pendingUser = user;
			
			// Analytics records the action under the category Users, labelled with the target's
			// userId.
			Tracker t = ((SVApplication) fragment.getActivity().getApplication())
					.getTracker(SVApplication.TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder()
		            .setCategory("Users")
		            .setAction("Follow")
		            .setLabel(String.valueOf(user.userId))
		            .build());
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Mirrors followUser: it sets the flag to false, and the callbacks put it back to true on
	 * failure.
	 */
	private void unfollowUser(UserModel user) {
		try {
			
			APIWrapper api = new APIWrapper(fragment.getActivity(), SharedVariables.APIKEY, this);
			progressDialog = new ProgressDialog(fragment.getActivity());
			progressDialog.setMessage("Unfollowing ...");
			progressDialog.setCancelable(false);
			api.unfollow(user.userId);
			user.isFollowing = false;
			pendingUser = user;
			
			Tracker t = ((SVApplication) fragment.getActivity().getApplication())
					.getTracker(SVApplication.TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder()
		            .setCategory("Users")
		            .setAction("Unfollow")
		            .setLabel(String.valueOf(user.userId))
		            .build());
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// API
	
	@Override
	public void onApiOpen(APIEndpoint endPoint) {
		// Relies on followUser or unfollowUser having created the dialog before the request opens.
		progressDialog.show();
	}

	@Override
	public void onApiError(APIEndpoint endPoint, String error) {
		progressDialog.dismiss();
		// Restores the flag from the endpoint. A failed unfollow sets it back to true, and any
		// other endpoint, such as a failed follow, sets it to false.
		pendingUser.isFollowing = endPoint == APIEndpoint.API_UNFOLLOW;
		Log.v("TAG", error);
	}

	@Override
	public void onApiDone(APIEndpoint endPoint, String response) {
		progressDialog.dismiss();
		Log.v("TAG", response);
		
		// If the response is not JSON or lacks error_code or user, the catch only prints the
		// exception, and the flag keeps the value set when the request was sent.
		try {
			if (endPoint == APIEndpoint.API_FOLLOW){
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				// An error_code of 0 means success. Only then does the hosting activity, which
				// must implement UpdateFollowingDelegate, receive the returned "user" object along
				// with true. Any other code puts the flag back.
				if (errorCode == 0){
					((UpdateFollowingDelegate) fragment.getActivity()).
						updateFollowingStatus(jResponse.getJSONObject("user"), true);
				} else {
					pendingUser.isFollowing = false;
				}
			} else if (endPoint == APIEndpoint.API_UNFOLLOW){
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				// On success an unfollow sends false with the returned user. Any other code sets
				// the flag back to true.
				if (errorCode == 0){
					((UpdateFollowingDelegate) fragment.getActivity()).
							updateFollowingStatus(jResponse.getJSONObject("user"), false);
				} else {
					pendingUser.isFollowing = true;
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onApi401Error(APIEndpoint endPoint) {
		try {

			// Dismissal and logout happen only when a dialog exists, that is, after at least one
			// follow or unfollow on this adapter. The host activity must be a BaseActivity for the
			// cast to succeed.
			if (progressDialog != null) {
				progressDialog.dismiss();
				((BaseActivity) fragment.getActivity()).logout();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
