package com.belsania.votify.adapters;

import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.models.UserModel;

import java.util.ArrayList;

/**
 * A row per device contact, by name, with its tick; contacts have no picture.
 */
public class SMSAdapter extends SelectFriendAdapter {

	public SMSAdapter(SherlockFragment fragment, ArrayList<UserModel> users) {
		super(fragment, users);
	}

	@Override
	protected String getAvatarURL(UserModel user) {
		return null;
	}
}
