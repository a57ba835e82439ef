package com.tortetor.seer.printing;

import androidx.navigation.fragment.NavHostFragment;

import com.tortetor.utils.TorteTor;

/**
 * Same body as NavigateUpCallback: onDone navigates up from the stored fragment.
 */
public final class NavigateUpFallbackCallback implements TorteTor.Callback {
    final PrintDesignFragment fragment;
    NavigateUpFallbackCallback(PrintDesignFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onDone() {
        NavHostFragment.findNavController(fragment).navigateUp();
    }
}
