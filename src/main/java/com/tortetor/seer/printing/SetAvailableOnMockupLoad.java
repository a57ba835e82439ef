package com.tortetor.seer.printing;

import com.tortetor.utils.TorteTor;

/**
 * Sets the preview to STATE_AVAILABLE when onDone fires, whatever happened before it.
 */
public final class SetAvailableOnMockupLoad implements TorteTor.Callback {
    final PrintDesignFragment fragment;
    SetAvailableOnMockupLoad(PrintDesignFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onDone() {
        fragment.setState(PrintDesignFragment.PreviewState.STATE_AVAILABLE);
    }
}
