/*
 * Reports a download's outcome to a SeerVisualView.ResultCallback: success reports true and then
 * hands the file to the view's startFileProcessing, and failure reports false.
 */
package com.tortetor.seer;

import com.tortetor.utils.TorteTor;

import java.io.File;

public final class WordFileCallback implements TorteTor.FileCallback {
	final SeerVisualView.ResultCallback callback;
	final SeerVisualView view;
	WordFileCallback(final SeerVisualView.ResultCallback callback, final SeerVisualView view) {
		this.callback = callback;
		this.view = view;
	}

	@Override
	public void onStarted() {
		// Not doing anything here
	}

	@Override
	public void onLoaded(final File file) {
		this.callback.onResult(true);
		this.view.startFileProcessing(file);
	}

	@Override
	public void onFailure(final int statusCode) {
		this.callback.onResult(false);
	}
}
