/*
 * Callback that reports an upload's progress as a whole-number percent.
 */
package com.belsania.votify.delegate;

public interface UploadProgressDelegate {
	public void onProgressUpdate(int currentPercent);
}
