package com.tortetor.seer.printing;

import androidx.navigation.fragment.NavHostFragment;

import com.tortetor.utils.TorteTor;

/**
 * Alert completion callback; onDone calls n() on what NavHostFragment.k2 returns for the stored
 * fragment.
 */
public final class NavigateUpCallback implements TorteTor.Callback {
    final PrintDesignFragment fragment;
    NavigateUpCallback(PrintDesignFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onDone() {
        NavHostFragment.k2(fragment).n();
    }
}
