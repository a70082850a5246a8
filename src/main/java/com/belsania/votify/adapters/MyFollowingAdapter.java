/*
 * Binds the list of users the current user follows, where every row offers only an unfollow
 * control, and sends unfollow requests through APIWrapper with itself as the delegate. An empty
 * list is drawn as one placeholder row. Tapping the control clears user.isFollowing at once and
 * starts the request. The callbacks show and dismiss progressDialog and, on error_code 0, hand the
 * returned user JSON to the hosting activity. Tapping the name or the avatar opens a
 * UserProfileFragment.
 */
package com.belsania.votify.adapters;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.belsania.votify.activity.BaseActivity;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.delegate.UpdateFollowingDelegate;
import com.belsania.votify.fragment.UserProfileFragment;
import com.belsania.votify.models.UserModel;
import com.belsania.votify.utils.APIEndpoint;
import com.belsania.votify.utils.APIWrapper;
import com.belsania.votify.utils.SharedVariables;
import com.belsania.votify.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class MyFollowingAdapter extends BaseAdapter implements APIWrapperDelegate {
	ArrayList<UserModel> users;
	DisplayImageOptions circularOptions;
	SherlockFragment fragment;
	/**
	 * Replaced on each unfollow tap and null before the first one, which onApi401Error checks.
	 */
	ProgressDialog progressDialog;
	Typeface customFont;

	public MyFollowingAdapter(SherlockFragment fragment, ArrayList<UserModel> users) {
		this.fragment = fragment;
		this.users = users;
		
		this.circularOptions = new DisplayImageOptions.Builder()
		.displayer(new RoundedBitmapDisplayer(100))
		.showImageOnLoading(R.drawable.circular)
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
    	if (users.size() == 0 ) {
			return 0; // no result view type
		}
    	
        return 1; // normal view type
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
	
	@Override
	public int getCount() {
		// As in MyFollowerAdapter, an empty list reports one placeholder row of type 0, so no
		// users gives a count of 1.
		if (users.size() == 0 ) return 1;
		
		return users.size();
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
		
		// The placeholder is inflated fresh on every call and never tagged, so it never reaches
		// the ViewHolder cast below.
		if (getItemViewType(position) == 0) { // show no result
			LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_no_result, parent, false);
			
			TextView textContent = (TextView) convertView.findViewById(R.id.content);
			textContent.setTypeface(customFont);
			textContent.setText(R.string.my_following);
			
			return convertView;
		}
		ViewHolder viewHolder;
		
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
			// Listeners are attached again on every bind so that a recycled row acts on the user
			// it now shows. Exceptions while binding are printed, and the row is returned as it
			// stands.
			final UserModel user = users.get(position);
			
			// fullname
			viewHolder.fullname.setTypeface(customFont);
			viewHolder.textFollow.setTypeface(customFont);
			
			viewHolder.fullname.setText("@" + user.fullname);
			
			ImageLoader.getInstance().displayImage(Utils.getAvatarURL(user.avatar, 64), viewHolder.avatar, this.circularOptions, new SimpleImageLoadingListener());
			
			
			// Every row gets the same label, colour and icon whatever isFollowing holds, so a row
			// looks the same before and after a tap.
			viewHolder.textFollow.setText("Unfollow");
			viewHolder.textFollow.setTextColor(0xFF494949);
			viewHolder.iconFollow.setImageResource(R.drawable.unfollow);
			
			
			
			viewHolder.fullname.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// There is no check for the current user here: the fragment is added over
						// the list in main_frame and kept on the back stack.
						UserProfileFragment profileFragment = new UserProfileFragment(user);
				        FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
				        ft.add(R.id.main_frame, profileFragment, "UserProfileFragment").addToBackStack("UserProfileFragment");
				        ft.commit();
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
						UserProfileFragment profileFragment = new UserProfileFragment(user);
				        FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
				        ft.add(R.id.main_frame, profileFragment, "UserProfileFragment").addToBackStack("UserProfileFragment");
				        ft.commit();
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					
				}
			});
			
			// unfollow
			viewHolder.textFollow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Each tap sends an unfollow request, with no toggle back to follow.
					unfollowUser(user);					
				}
			});
			
			// unfollow
			viewHolder.iconFollow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					unfollowUser(user);					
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
	
	private void unfollowUser(UserModel user) {
		APIWrapper api = new APIWrapper(fragment.getActivity(), SharedVariables.APIKEY, this);
		// The dialog is built before the request because the callbacks show and dismiss it. It
		// cannot be cancelled, so it stays until a callback dismisses it.
		progressDialog = new ProgressDialog(fragment.getActivity());
		progressDialog.setMessage("Unfollowing ...");
		progressDialog.setCancelable(false);
		api.unfollow(user.userId);		
		
		// Cleared as soon as the request starts. No callback in this adapter changes it
		// afterwards.
		user.isFollowing = false;
	}
	
	// APIWrapper Delegate
	@Override
	public void onApiOpen(APIEndpoint endPoint) {
		progressDialog.show();
	}

	@Override
	public void onApiError(APIEndpoint endPoint, String error) {
		// Dismisses the dialog and logs the error. Unlike MyFollowerAdapter, no flag is restored
		// here.
		progressDialog.dismiss();
		
		Log.v("TAG", error);
	}

	@Override
	public void onApiDone(APIEndpoint endPoint, String response) {
		progressDialog.dismiss();
		
		Log.v("TAG", response);
		
		try {
			// Both endpoints are handled the same way. With error_code 0 the host activity is cast
			// to UpdateFollowingDelegate and given the user JSON, with true for follow or false
			// for unfollow. A parse or cast failure is caught and printed.
			if (endPoint == APIEndpoint.API_FOLLOW) { // on follow
				// parsing 
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if (errorCode == 0) {
					((UpdateFollowingDelegate)fragment.getActivity()).updateFollowingStatus(jResponse.getJSONObject("user"), true);
				}
			}
			else if (endPoint == APIEndpoint.API_UNFOLLOW) {
				// parsing 
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if (errorCode == 0) {
					((UpdateFollowingDelegate)fragment.getActivity()).updateFollowingStatus(jResponse.getJSONObject("user"), false);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onApi401Error(APIEndpoint endPoint) {
		// A null dialog means no request has been started by this adapter. Otherwise the dialog is
		// dismissed and the host, cast to BaseActivity, logs the user out.
		if (progressDialog != null) {
			progressDialog.dismiss();
			
			((BaseActivity)fragment.getActivity()).logout();
		}		
	}
}
