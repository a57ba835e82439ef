/*
 * Alert completion callback whose onDone returns the stored PrintDesignFragment to
 * PreviewState.STATE_AVAILABLE.
 */
package com.tortetor.seer.printing;

import com.tortetor.utils.TorteTor;

public final class SetAvailableOnDesignUploadError implements TorteTor.Callback {
    final PrintDesignFragment fragment;
    SetAvailableOnDesignUploadError(PrintDesignFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onDone() {
        fragment.setState(PrintDesignFragment.PreviewState.STATE_AVAILABLE);
    }
}
