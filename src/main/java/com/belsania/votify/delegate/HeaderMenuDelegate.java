/*
 * Callback that sets up the action bar header for the current screen.
 */
package com.belsania.votify.delegate;

public interface HeaderMenuDelegate {
	void updateHeaderMenu();
}
