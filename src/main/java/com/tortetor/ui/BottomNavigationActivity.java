package com.tortetor.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tortetor.community.MapsFragment;
import com.tortetor.seer.R;
import com.tortetor.utils.TorteTor;
import com.tortetor.videolibrary.LibraryFragment;

import app.pageedit.PageEditFragment;

/**
 * The library, the community map and the notifications, one tab each (the map only with the
 * remote flag hasCommunityTab), with a top bar (for the library: Edit = delete mode, All = select
 * all) and a stack of pushed screens. Extras: "page" (a
 * community page id), "notifications" or "launchMap" (true) pick the first screen; none: the library.
 */
public class BottomNavigationActivity extends AppCompatActivity {
    public View topBar;
    private TextView titleLabel;
    private String tabTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bottom_navigation);
        topBar = findViewById(R.id.topBar);
        titleLabel = findViewById(R.id.titleLabel);
        findViewById(R.id.backButton).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.libraryTab).setOnClickListener(v -> showTab(new LibraryFragment(), "Library"));
        findViewById(R.id.mapTab).setOnClickListener(v -> showTab(new MapsFragment(), ""));
        findViewById(R.id.notificationsTab).setOnClickListener(v -> showTab(new NotificationsFragment(), "Notifications"));
        findViewById(R.id.editButton).setOnClickListener(v -> {
            LibraryFragment library = (LibraryFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            library.setSelectAllActive(!library.isSelectAllActive());
        });
        findViewById(R.id.selectAllTopButton).setOnClickListener(v ->
                ((LibraryFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).refreshSelectAllState());
        findViewById(R.id.mapTab).setVisibility(TorteTor.getRemoteBoolean("hasCommunityTab", false) ? View.VISIBLE : View.GONE);
        getSupportFragmentManager().addOnBackStackChangedListener(this::showTitle);
        if (savedInstanceState != null) return;

        if (getIntent().hasExtra("page")) {
            PageEditFragment page = new PageEditFragment();
            page.pageId = getIntent().getIntExtra("page", 0);
            showTab(page, "");
        } else if (getIntent().getBooleanExtra("notifications", false)) {
            showTab(new NotificationsFragment(), "Notifications");
        } else if (getIntent().getBooleanExtra("launchMap", false)) {
            showTab(new MapsFragment(), "");
        } else {
            showTab(new LibraryFragment(), "Library");
        }
    }

    private void showTab(Fragment fragment, String title) {
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        tabTitle = TorteTor.getLocalizedString(this, title);
        findViewById(R.id.libraryActions).setVisibility(fragment instanceof LibraryFragment ? View.VISIBLE : View.GONE);
        pushFragment(fragment, false, tabTitle, false);
    }

    private void showTitle() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        titleLabel.setText(count == 0 ? tabTitle : fm.getBackStackEntryAt(count - 1).getName());
    }

    /** Shows the fragment in the content area; with addToBackStack, back returns to the one before. */
    public void pushFragment(Fragment fragment, boolean addToBackStack, String title, boolean animated) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animated) transaction.setCustomAnimations(R.anim.transition, 0, 0, R.anim.transition);
        transaction.replace(R.id.fragmentContainer, fragment);
        if (addToBackStack) transaction.addToBackStack(title);
        transaction.commit();
        titleLabel.setText(title);
    }

    /** The map hides the top bar: its navigation button goes back as the top bar's button does. */
    public void openNavigation() {
        onBackPressed();
    }

    /** Builds the shown screen's view again from its current state. */
    public void refreshContent() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (shown == null) return;
        getSupportFragmentManager().beginTransaction().detach(shown).commitNowAllowingStateLoss();
        getSupportFragmentManager().beginTransaction().attach(shown).commitNowAllowingStateLoss();
    }
}
