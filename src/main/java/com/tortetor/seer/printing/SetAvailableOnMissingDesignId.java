/*
 * Alert completion callback; onDone sets the stored PrintDesignFragment's preview state to
 * STATE_AVAILABLE.
 */
package com.tortetor.seer.printing;

import com.tortetor.utils.TorteTor;

public final class SetAvailableOnMissingDesignId implements TorteTor.Callback {
    final PrintDesignFragment fragment;
    SetAvailableOnMissingDesignId(PrintDesignFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onDone() {
        fragment.setState(PrintDesignFragment.PreviewState.STATE_AVAILABLE);
    }
}
