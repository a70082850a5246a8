/*
 * Callbacks that pass a photo as three bitmaps and ask for the avatar view to be redrawn.
 */
package com.belsania.votify.delegate;

import android.graphics.Bitmap;

public interface UpdateAvatarDelegate {
	void updateAvatar(Bitmap photo, Bitmap circlePhoto, Bitmap smallPhoto);
	void updateAvatarView();
}
