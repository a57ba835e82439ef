/*
 * Wraps the caller's FileCallback for a SeerVisualView download: a loaded file is added to data
 * usage and passed on, failure 409 schedules a retry on the main thread after 10 seconds, and any
 * other failure is passed on and clears the view's busy flag.
 */
package com.tortetor.seer;

import android.os.Handler;
import android.os.Looper;

import com.tortetor.utils.TorteTor;

import java.io.File;

public final class RetryCallback implements TorteTor.FileCallback {
	final TorteTor.FileCallback callback;
	final SeerVisualView view;
	RetryCallback(final TorteTor.FileCallback callback, final SeerVisualView view) {
		this.callback = callback;
		this.view = view;
	}

	@Override
	public void onStarted() {
		// Don't need to do anything here
	}

	@Override
	public void onLoaded(final File file) {
		TorteTor.addDataUsage(Math.toIntExact(file.length()));
		this.callback.onLoaded(file);
	}

	@Override
	public void onFailure(final int responseCode) {
		if (responseCode == 409) {
			// retry after 10 seconds
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(() -> retryRequest(this.view, this.callback), 10000);
		} else {
			this.callback.onFailure(responseCode);
			this.view.setBusy(false);
		}
	}

	private static void retryRequest(final SeerVisualView view, final TorteTor.FileCallback callback) {
		// Cleared first because requestWordVideo ignores calls while busy; each retry counts as
		// another attempt there.
		view.setBusy(false);
		view.requestWordVideo(SeerVisualView.getWordIndex(view), SeerVisualView.getWord(view), callback);
	}
}
