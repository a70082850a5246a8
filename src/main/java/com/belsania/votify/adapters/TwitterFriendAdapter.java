/*
 * Feeds a list of Twitter users into a ListView. Each row shows the user's avatar, drawn with
 * rounded corners by the image loader, the name prefixed with "@", and an invite button. The
 * constructor builds the image options and loads the font from assets once for all rows. getView
 * reuses rows through a holder kept in the row's tag and binds one user per call. Tapping invite
 * passes that user's socialId back to the hosting fragment's inviteFriend.
 */
package com.belsania.votify.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.fragment.InviteTwitterFragment;
import com.belsania.votify.models.UserModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class TwitterFriendAdapter extends BaseAdapter {
	
	/**
	 * Must be an InviteTwitterFragment attached to its activity, because the constructor and
	 * getView call getActivity and the invite button casts it.
	 */
	SherlockFragment fragment;
	ArrayList<UserModel> users;
	Typeface customFont;
	DisplayImageOptions circularOptions;
	
	public TwitterFriendAdapter(SherlockFragment fragment, ArrayList<UserModel> users){
		this.fragment = fragment;
		this.users = users;
		
		// Every row shares these options. The 100 given to RoundedBitmapDisplayer is the corner
		// radius, and memory and disk caching let rows scrolled back into view load from cache.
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
	
	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order rather than any user field.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		// A null convertView means there is no recycled row, so a new one is inflated and its
		// child views are looked up once and stored in the tag. Recycled rows get those views back
		// from the tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_friend_twitter, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.imageAvatar = (ImageView) convertView.findViewById(R.id.imageAvatar);
			viewHolder.textFullname = (TextView) convertView.findViewById(R.id.textFullname);
			viewHolder.buttonInvite = (Button) convertView.findViewById(R.id.buttonInvite);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Any exception while binding is only printed, and the row is still returned, so a
		// recycled row may keep showing an earlier user's data.
		try {
			
			final UserModel user = users.get(position);
						
			viewHolder.textFullname.setTypeface(customFont);
			viewHolder.textFullname.setText("@" + user.fullname);
			viewHolder.buttonInvite.setTypeface(customFont);
			
			ImageLoader.getInstance().displayImage(user.avatar, viewHolder.imageAvatar, 
					circularOptions, new SimpleImageLoadingListener());
			
			// A fresh listener is set on every bind, so a recycled button always invites the user
			// now at this position.
			viewHolder.buttonInvite.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((InviteTwitterFragment) fragment).inviteFriend(user.socialId);
				}
			});
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return convertView;
	}

	private class ViewHolder {
		ImageView imageAvatar;
		TextView textFullname;
		Button buttonInvite;
	}
}
