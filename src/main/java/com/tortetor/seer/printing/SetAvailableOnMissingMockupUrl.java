/*
 * Reset for the alert MockupResponseCallback shows when the reply has no mockup URL; onDone sets
 * the fragment to STATE_AVAILABLE.
 */
package com.tortetor.seer.printing;

import com.tortetor.utils.TorteTor;

public final class SetAvailableOnMissingMockupUrl implements TorteTor.Callback {
    final PrintDesignFragment fragment;
    SetAvailableOnMissingMockupUrl(PrintDesignFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onDone() {
        fragment.setState(PrintDesignFragment.PreviewState.STATE_AVAILABLE);
    }
}
