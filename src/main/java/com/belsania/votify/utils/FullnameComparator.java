package com.belsania.votify.utils;

import com.belsania.votify.models.UserModel;

import java.util.Comparator;

/**
 * Orders users by full name, ignoring case; a contact with no name comes first.
 */
public class FullnameComparator implements Comparator<UserModel> {
	@Override
	public int compare(UserModel lhs, UserModel rhs) {
		String left = lhs.fullname == null ? "" : lhs.fullname;
		String right = rhs.fullname == null ? "" : rhs.fullname;
		return left.compareToIgnoreCase(right);
	}
}
