/*
 * Backs a ListView of UserModel rows from a list that the caller owns. The adapter keeps the same
 * ArrayList reference, so changes the fragment makes to it show after notifyDataSetChanged.
 * Subclasses override getAvatarURL to choose the picture source, or return null to hide the
 * picture.
 */
package com.belsania.votify.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.models.UserModel;
import com.belsania.votify.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

/**
 * A row per friend to choose: rounded avatar, name and a tick for isSelected. The hosting
 * fragment's onItemClick toggles the selection, so the row's children take no clicks.
 */
public class SelectFriendAdapter extends BaseAdapter {

	SherlockFragment fragment;
	ArrayList<UserModel> users;
	Typeface customFont;
	/**
	 * One set of options serves every row: rounded corners of radius 100 pixels, placeholders for
	 * loading, an empty address and failure, and caching in memory and on disk.
	 */
	DisplayImageOptions circularOptions;

	public SelectFriendAdapter(SherlockFragment fragment, ArrayList<UserModel> users) {
		this.fragment = fragment;
		this.users = users;
		this.circularOptions = new DisplayImageOptions.Builder()
		.displayer(new RoundedBitmapDisplayer(100))
		.showImageOnLoading(R.drawable.circular)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();
		// Loaded once per adapter from the assets. The fragment must already be attached, since
		// getActivity() is used here.
		this.customFont = Typeface.createFromAsset(fragment.getActivity().getAssets(), "HelveticaNeueLight.otf");
	}

	/**
	 * The picture of a row; null leaves the row without one.
	 */
	protected String getAvatarURL(UserModel user) {
		// By default the stored avatar is passed with 64 to Utils.getAvatarURL.
		return Utils.getAvatarURL(user.avatar, 64);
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
		// The position doubles as the id, so ids do not stay with a user when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, and a reused view keeps its old contents, so every field below is set
		// again.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_select_friend, parent, false);
		}
		UserModel user = users.get(position);
		TextView textFullname = (TextView) convertView.findViewById(R.id.textFullname);
		textFullname.setTypeface(customFont);
		textFullname.setText(user.fullname);
		ImageView imageAvatar = (ImageView) convertView.findViewById(R.id.imageAvatar);
		String avatarURL = getAvatarURL(user);
		// Visibility is reset on every call, because a recycled row may come from a row in the
		// other state.
		imageAvatar.setVisibility(avatarURL == null ? View.GONE : View.VISIBLE);
		if (avatarURL != null) {
			ImageLoader.getInstance().displayImage(avatarURL, imageAvatar, circularOptions);
		}
		((ImageView) convertView.findViewById(R.id.imageTick)).setImageResource(
				user.isSelected ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
		return convertView;
	}
}
