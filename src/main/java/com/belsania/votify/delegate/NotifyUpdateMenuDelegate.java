/*
 * Callback that fragments call from onDetach so the activity can update its menu.
 */
package com.belsania.votify.delegate;

public interface NotifyUpdateMenuDelegate {
	void notifyUpdateMenu();
}
