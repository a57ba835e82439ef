/*
 * Reset for MockupResponseCallback's alert on an unsuccessful reply; onDone returns the stored
 * fragment to PreviewState.STATE_AVAILABLE.
 */
package com.tortetor.seer.printing;

import com.tortetor.utils.TorteTor;

public final class SetAvailableOnMockupFailure implements TorteTor.Callback {
    final PrintDesignFragment fragment;
    SetAvailableOnMockupFailure(PrintDesignFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onDone() {
        fragment.setState(PrintDesignFragment.PreviewState.STATE_AVAILABLE);
    }
}
