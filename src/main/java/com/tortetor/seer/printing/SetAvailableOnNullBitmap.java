/*
 * Reset for the alert ImageDownloadCallback shows when the downloaded bitmap is null; onDone
 * returns the fragment to STATE_AVAILABLE.
 */
package com.tortetor.seer.printing;

import com.tortetor.utils.TorteTor;

public final class SetAvailableOnNullBitmap implements TorteTor.Callback {
    final PrintDesignFragment fragment;
    SetAvailableOnNullBitmap(PrintDesignFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onDone() {
        fragment.setState(PrintDesignFragment.PreviewState.STATE_AVAILABLE);
    }
}
