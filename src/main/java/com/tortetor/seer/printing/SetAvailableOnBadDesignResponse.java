/*
 * Alert completion callback; onDone puts the stored PrintDesignFragment back into
 * PreviewState.STATE_AVAILABLE.
 */
package com.tortetor.seer.printing;

import com.tortetor.utils.TorteTor;

public final class SetAvailableOnBadDesignResponse implements TorteTor.Callback {
    final PrintDesignFragment fragment;
    SetAvailableOnBadDesignResponse(PrintDesignFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onDone() {
        fragment.setState(PrintDesignFragment.PreviewState.STATE_AVAILABLE);
    }
}
