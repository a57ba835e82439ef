/*
 * Reset for the alert ImageDownloadCallback shows on a failed download; onDone sets the stored
 * fragment to STATE_AVAILABLE.
 */
package com.tortetor.seer.printing;

import com.tortetor.utils.TorteTor;

public final class SetAvailableOnImageError implements TorteTor.Callback {
    final PrintDesignFragment fragment;
    SetAvailableOnImageError(PrintDesignFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onDone() {
        fragment.setState(PrintDesignFragment.PreviewState.STATE_AVAILABLE);
    }
}
