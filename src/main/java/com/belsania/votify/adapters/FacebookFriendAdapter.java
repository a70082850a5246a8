package com.belsania.votify.adapters;

import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.models.UserModel;

import java.util.ArrayList;

/**
 * A row per Facebook friend, with the picture that Facebook gives as a full address.
 */
public class FacebookFriendAdapter extends SelectFriendAdapter {

	public FacebookFriendAdapter(SherlockFragment fragment, ArrayList<UserModel> users) {
		super(fragment, users);
	}

	@Override
	protected String getAvatarURL(UserModel user) {
		return user.avatar;
	}
}
