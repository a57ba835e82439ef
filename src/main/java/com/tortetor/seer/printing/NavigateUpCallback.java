package com.tortetor.seer.printing;

import androidx.navigation.fragment.NavHostFragment;

import com.tortetor.utils.TorteTor;

/**
 * Alert completion callback; onDone navigates up from the stored fragment.
 */
public final class NavigateUpCallback implements TorteTor.Callback {
    final PrintDesignFragment fragment;
    NavigateUpCallback(PrintDesignFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onDone() {
        NavHostFragment.findNavController(fragment).navigateUp();
    }
}
