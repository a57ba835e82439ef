package com.tortetor.seer.printing;

import com.tortetor.utils.TorteTor;

/**
 * onDone only returns the fragment's preview to STATE_AVAILABLE; no other state is held.
 */
public final class SetAvailableOnProductLoad implements TorteTor.Callback {
    final PrintDesignFragment fragment;
    SetAvailableOnProductLoad(PrintDesignFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onDone() {
        fragment.setState(PrintDesignFragment.PreviewState.STATE_AVAILABLE);
    }
}
