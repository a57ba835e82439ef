/*
 * Builds a two-part overlay control: an app switcher column (appList) and a column of
 * caller-supplied menu buttons (menuContainer) whose last child is the menu toggle. setup orders
 * APPS with the running variant first and inflates one entry per app. setMenuButtons then inserts
 * one row per MenuItem ahead of the toggle, so child i of menuContainer stays paired with
 * menuItems entry i. Changes to the open, mini, show-hidden, language and icon state end in
 * updateVisibility, which recomputes each row and fades the column when nothing is shown. Opening
 * either panel closes the other and dims the host activity through setActivityChrome.
 */
package com.tortetor.ui;

import com.tortetor.seer.R;

import androidx.core.content.ContextCompat;

import app.language.Language;
import app.language.LanguageAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortetor.utils.AppInstallerActivity;
import com.tortetor.utils.BaseTipActivity;
import com.tortetor.utils.TorteTor;

import java.util.ArrayList;

public class GTMenu extends LinearLayout implements View.OnClickListener {
    /**
     * One app switcher entry. label is the text beside the icon, key is compared with
     * TorteTor.appVariant to find the running app, packageName becomes the entry view's tag, and
     * iconRes is the button image.
     */
    public static class AppInfo {
        public final String label;
        public final String key;
        public final String packageName;
        public final int iconRes;

        AppInfo(String label, String key, String pkg, int iconRes) {
            this.label = label;
            this.key = key;
            this.iconRes = iconRes;
            packageName = pkg;
        }
    }

    /**
     * Keys must match TorteTor.appVariant values and the cases in setup and onClick. This order
     * also sets the order of the non-current entries.
     */
    public static final AppInfo[] APPS = new AppInfo[]{
            new AppInfo("SpectreApp Original", "original", "sampledev.spectreapp", R.drawable.originalIcon),
            new AppInfo("SpectreApp SLS", "sls", "sampledev.spectreappsls", R.drawable.slsIcon),
            new AppInfo("SpectreApp VOX", "vox", "com.spectreapp.vox", R.drawable.voxIcon),
            new AppInfo("SpectreApp SEER", "seer", "com.spectreapp.seer", R.drawable.seerIcon),
    };

    /**
     * APPS reordered by setup with the running variant first. Entry i is child i of appList, which
     * lets closeAppList keep only index 0, the running app, on screen.
     */
    final ArrayList<AppInfo> appEntries = new ArrayList<>();

    /**
     * One menu row, read by updateVisibility. visibleWhenOpen rows show only while the menu is
     * open and count toward activeCount. visibleWhenMini rows stay in mini mode. hiddenWhenShowAll
     * rows show only while showHiddenItems is set. iconToggled picks iconOn over iconOff, and
     * iconChanged asks the next updateVisibility to redraw that icon once.
     */
    public static class MenuItem {
        public final String label;
        public final int iconOn, iconOff, viewId;

        final boolean visibleWhenOpen, visibleWhenMini, hiddenWhenShowAll, isToggle;
        final View.OnClickListener clickListener;
        boolean iconToggled;
        boolean iconChanged = false;

        public MenuItem(
                String label, int viewId,
                int iconOn, int iconOff,
                boolean visibleWhenOpen, boolean visibleWhenMini, boolean hiddenWhenShowAll,
                boolean toggled,
                View.OnClickListener clickListener
        ) {
            this.label = label;
            this.iconOn = iconOn;
            this.iconOff = iconOff;
            this.visibleWhenOpen = visibleWhenOpen;
            this.visibleWhenMini = visibleWhenMini;
            this.hiddenWhenShowAll = hiddenWhenShowAll;
            this.iconToggled = toggled;
            this.clickListener = clickListener;
            // This constructor sets isToggle to false, so items built through it take the
            // plain-button branch of rebuildMenu.
            this.isToggle = false;
            // viewId replaces the row button's id in rebuildMenu, and updateVisibility later finds
            // the button by it.
            this.viewId = viewId;
        }
    }

    LinearLayout appList, menuContainer;
    /**
     * Number of items with visibleWhenOpen, counted by setMenuButtons. At zero the toggle button
     * is hidden.
     */
    public int activeCount = 0;
    final ArrayList<MenuItem> menuItems = new ArrayList<>();

    Language language = LanguageAdapter.languages[0];
    /**
     * backgroundDirty is set by setLanguage and cleared once updateVisibility has redrawn a toggle
     * row's flag.
     */
    boolean backgroundDirty = false, miniMode = false, showHiddenItems = false, menuOpen = false, appListOpen = false;

    public GTMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    /**
     * Fades the whole button column out while nothing in it is shown and back in otherwise,
     * without changing any child's visibility.
     */
    private void applyAlpha(int count) {
        menuContainer.setAlpha(count > 0 ? 1f : 0f);
    }

    /**
     * Collapses the switcher to entry 0, which setup made the running app. Hides every label and
     * the footer, undims the activity and brings the menu column back.
     */
    public void closeAppList() {
        appListOpen = false;
        for (int i = 0; i < appEntries.size(); i++) {
            View icon = appList.getChildAt(i);
            icon.findViewById(R.id.appLabel).setVisibility(GONE);

            if (i > 0) icon.setVisibility(GONE);
        }

        appList.findViewById(R.id.appListFooter).setVisibility(GONE);
        setActivityChrome(false);
        menuContainer.setVisibility(VISIBLE);
        updateVisibility();
    }

    public void closeMenu() {
        // The guard keeps a closed menu from undimming the activity or resetting its background
        // again.
        if (!menuOpen) return;

        menuOpen = false;
        updateVisibility();
        setActivityChrome(false);
        // openMenu made the background transparent; this puts the drawable back.
        menuContainer.setBackground(null);
        menuContainer.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.menuBackground));
    }

    public void collapseAll() {
        // Each close runs only for the panel that is open, because closeAppList itself has no
        // guard and would undim and refresh anyway.
        if (menuOpen) closeMenu();
        if (appListOpen) closeAppList();
    }

    /**
     * Walks down the ContextWrapper chain to the first Activity and casts it. When the result is
     * not a BaseTipActivity, the ClassCastException is caught and null is returned, which
     * setActivityChrome checks for.
     */
    public BaseTipActivity getActivity() {
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper)
            context = ((ContextWrapper) context).getBaseContext();

        try {
            return (BaseTipActivity) context;
        }
        catch (Exception e) {
            return null;
        }
    }

    public void rebuildMenu() {
        // Removes every child but the last, the toggle from the layout, so each rebuild starts
        // from the toggle alone. New rows are inserted at index i, which keeps row i paired with
        // menuItems entry i and the toggle last. With three items the children become row0, row1,
        // row2, toggle.
        while (menuContainer.getChildCount() > 1)
            menuContainer.removeViewAt(0);

        for (int i = 0; i < menuItems.size(); i++) {
            if (menuItems.get(i).isToggle) {
                View item = LayoutInflater.from(getContext())
                        .inflate(R.layout.menuToggleItem, menuContainer, false);

                // A toggle row only gets its listener and id; updateVisibility fills in its
                // languageFlag.
                item
                        .findViewById(R.id.menuItemButton)
                        .setOnClickListener(menuItems.get(i).clickListener);
                item
                        .findViewById(R.id.menuItemButton)
                        .setId(menuItems.get(i).viewId);

                menuContainer.addView(item, i);
            }
            else {
                View item = LayoutInflater.from(getContext())
                        .inflate(R.layout.menuItem, menuContainer, false);

                // Labels start hidden; updateVisibility shows them only while the menu is open in
                // portrait.
                item
                        .findViewById(R.id.menuItemLabel)
                        .setVisibility(GONE);

                ((TextView) item
                        .findViewById(R.id.menuItemLabel))
                        .setText(menuItems.get(i).label);

                // The label gets the same listener as the button, so a tap on either runs the
                // item's action.
                item
                        .findViewById(R.id.menuItemLabel)
                        .setOnClickListener(menuItems.get(i).clickListener);

                ((ImageButton) item
                        .findViewById(R.id.menuItemButton))
                        .setImageDrawable(ContextCompat.getDrawable(getContext(), menuItems.get(i).iconToggled ? menuItems.get(i).iconOn : menuItems.get(i).iconOff));

                item
                        .findViewById(R.id.menuItemButton)
                        .setOnClickListener(menuItems.get(i).clickListener);

                // The id change must come after every lookup by R.id.menuItemButton, because the
                // button no longer answers to that id afterwards.
                item
                        .findViewById(R.id.menuItemButton)
                        .setId(menuItems.get(i).viewId);

                menuContainer.addView(item, i);
            }
        }

        // Gives the fresh rows their visibility, labels and icon state from the current flags.
        updateVisibility();
    }

    /**
     * Dispatch order matters. The menu toggle and the list's close button are checked first, then
     * presses on the running app's entry, which only open or close the list. Any other app button
     * closes the list and launches that app or offers to install it.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.menuToggle) {
            if (menuOpen) {
                closeMenu();
                return;
            } else {
                openMenu();
                return;
            }
        } else if (v.getId() == R.id.appListClose) {
            closeAppList();
            return;
        } else if (appList.getChildAt(0).findViewById(R.id.appButton) == v) {
            toggleAppList();
            return;
        } else if ((v.getId() == R.id.originalApp && TorteTor.appVariant.equals("original")) ||
                ( v.getId() == R.id.slsApp && TorteTor.appVariant.equals("sls")) ||
                ( v.getId() == R.id.voxApp && TorteTor.appVariant.equals("vox")) ||
                ( v.getId() == R.id.seerApp && TorteTor.appVariant.equals("seer"))) {
            toggleAppList();
            return;
        } else
            closeAppList();

        // Maps the pressed entry's id to a package. slsApp, voxApp and seerApp each have their own
        // package, and originalApp, like any other id, keeps the default.
        String target = v.getId() == R.id.slsApp ? "sampledev.spectreappsls" : "sampledev.spectreapp";

        if (v.getId() == R.id.voxApp)
            target = "com.spectreapp.vox";

        if (v.getId() == R.id.seerApp)
            target = "com.spectreapp.seer";

        // Launch the installed app, or offer to install it
        try {
            Intent launchIntent = getContext().getPackageManager()
                    .getLaunchIntentForPackage(target);
            getContext().startActivity(launchIntent);
        } catch (Exception e) {
            // Reached when the lookup or the launch throws; the installer screen gets the package
            // name under the "app" extra.
            Intent intent = new Intent(getContext(), AppInstallerActivity.class);
            intent.putExtra(
                    "app",
                    target
            );
            getContext().startActivity(intent);
        }
    }

    public void toggleAppList() {
        // An open list closes. In mini mode the list cannot be opened.
        if (appListOpen) {
            closeAppList();
            return;
        } else if (miniMode)
            return;

        // Closing the menu first keeps at most one panel open. closeMenu undims the activity, so
        // dimming is applied again at the end.
        closeMenu();
        appListOpen = true;

        // Every entry, including the running one at index 0, is shown with its label.
        for (int i = 0; i < appEntries.size(); i++) {
            View icon = appList.getChildAt(i);
            icon.findViewById(R.id.appLabel).setVisibility(VISIBLE);
            icon.setVisibility(VISIBLE);
        }

        appList.findViewById(R.id.appListFooter).setVisibility(VISIBLE);
        // The menu column stays hidden while the list is open; closeAppList shows it again.
        menuContainer.setVisibility(GONE);
        setActivityChrome(true);
    }

    public void openMenu() {
        if (menuOpen)
            return;

        // closeAppList undims the activity and refreshes, so the open state and the dimming are
        // set after it.
        closeAppList();
        menuOpen = true;
        updateVisibility();
        setActivityChrome(true);
        // The background stays transparent while the menu is open; closeMenu restores the
        // drawable.
        menuContainer.setBackgroundColor(Color.TRANSPARENT);
    }

    public void updateVisibility() {
        // shownCount starts at the row count plus the toggle. It drops by one for each hidden row
        // and for a hidden toggle, and applyAlpha fades the column when it reaches 0.
        int shownCount = menuItems.size() + 1;

        for (int i = 0; i < menuItems.size(); i++) {
            boolean isVisible = true;

            MenuItem item = menuItems.get(i);
            // forceShow wins over forceHide: a hiddenWhenShowAll row shows whenever
            // showHiddenItems is set, even in mini mode with the menu closed. Otherwise a row
            // hides if it is hiddenWhenShowAll, lacks visibleWhenMini during mini mode, or has
            // visibleWhenOpen while the menu is closed. Example: visibleWhenOpen and
            // visibleWhenMini true, menu closed, not mini, gives GONE and one less in shownCount.
            boolean forceShow = item.hiddenWhenShowAll && showHiddenItems;
            boolean forceHide = (item.hiddenWhenShowAll && !showHiddenItems) ||
                    (!item.visibleWhenMini && miniMode) ||
                    (item.visibleWhenOpen && !menuOpen);

            if (forceShow) {
                menuContainer.getChildAt(i).setVisibility(VISIBLE);
            }
            else if (forceHide) {
                menuContainer.getChildAt(i).setVisibility(GONE);
                isVisible = false;
            } else if (item.visibleWhenOpen && menuOpen) {
                menuContainer.getChildAt(i).setVisibility(VISIBLE);
            }
            else
                menuContainer.getChildAt(i).setVisibility(VISIBLE);

            if (!isVisible)
                --shownCount;

            // Clearing backgroundDirty here means only the first toggle row's flag is redrawn with
            // the new language.
            if (menuItems.get(i).isToggle && backgroundDirty) {
                menuContainer.getChildAt(i)
                        .findViewById(R.id.languageFlag)
                        .setBackground(ContextCompat.getDrawable(getContext(), language.getFlagIcon()));

                backgroundDirty = false;
            }

            // A pending icon change draws iconOn or iconOff, finding the button by viewId because
            // rebuildMenu renamed it, and is cleared so it is drawn only once.
            if (menuItems.get(i).iconChanged) {
                ((ImageButton) menuContainer.getChildAt(i).findViewById(menuItems.get(i).viewId))
                        .setImageDrawable(ContextCompat.getDrawable(getContext(), menuItems.get(i).iconToggled ? menuItems.get(i).iconOn : menuItems.get(i).iconOff));

                menuItems.get(i).iconChanged = false;
            }
            else if (menuOpen && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                menuContainer.getChildAt(i)
                        .findViewById(R.id.menuItemLabel)
                        .setVisibility(VISIBLE);
            }
            else {
                menuContainer.getChildAt(i)
                        .findViewById(R.id.menuItemLabel)
                        .setVisibility(GONE);
            }
        }

        // The last child is the menu toggle button
        if (miniMode) {
            menuContainer.getChildAt(
                    menuContainer.getChildCount() - 1
            ).setVisibility(GONE);

            --shownCount;
        } else {
            menuContainer.getChildAt(
                    menuContainer.getChildCount() - 1
            ).setVisibility(activeCount > 0 ? VISIBLE : GONE);

            if (activeCount == 0) --shownCount;
        }

        ((ImageButton) menuContainer.findViewById(R.id.menuToggle)).setImageDrawable(
                ContextCompat.getDrawable(getContext(), menuOpen ? R.drawable.menuOpenIcon : R.drawable.menuClosedIcon)
        );

        // The running app's entry label follows the same open-and-portrait rule as the menu
        // labels.
        if (menuOpen && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            appList.getChildAt(0)
                .findViewById(R.id.appLabel)
                .setVisibility(VISIBLE);
        }
        else {
            appList.getChildAt(0)
                .findViewById(R.id.appLabel)
                .setVisibility(GONE);
        }

        // Copied into a final local for the lambda. The alpha change is handed to the host
        // activity's UI thread.
        final int visibleCount = shownCount;
        getActivity().runOnUiThread(() -> {
            applyAlpha(visibleCount);
        });
    }

    /**
     * Stores the language and marks the flag dirty so that this refresh redraws it.
     */
    public void setLanguage(Language language) {
        this.language = language;
        backgroundDirty = true;
        updateVisibility();
    }

    /**
     * Copies the given items, so later adds or removes in the caller's list do not reach the menu.
     * Counts visibleWhenOpen items into activeCount and rebuilds the rows. Example: three items,
     * two of them with visibleWhenOpen, give activeCount 2.
     */
    public void setMenuButtons(ArrayList<MenuItem> menuItems) {
        this.menuItems.clear();
        this.menuItems.addAll(menuItems);

        activeCount = 0;

        for (int i = 0; i < this.menuItems.size(); i++) {
            if (this.menuItems.get(i).visibleWhenOpen)
                ++activeCount;
        }

        rebuildMenu();
    }

    public void setup(Context context) {
        // Inflates the layout into this view, then drops appList's first layout child before the
        // entries are added at the front.
        View.inflate(context, R.layout.gtMenu, this);

        appList = (LinearLayout) findViewById(R.id.appList);
        appList.removeViewAt(0);
        appEntries.clear();

        // Current app first, then the others
        for (AppInfo app : APPS)
            if (app.key.equals(TorteTor.appVariant))
                appEntries.add(app);

        // If no key equals appVariant, all four entries follow APPS order and each one is hidden
        // below.
        for (AppInfo app : APPS)
            if (!app.key.equals(TorteTor.appVariant))
                appEntries.add(app);

        for (int i = 0; i < appEntries.size(); i++) {
            View icon = LayoutInflater.from(context).inflate(
                    R.layout.appListItem, appList, false
            );

            icon.setTag(appEntries.get(i).packageName);

            ((TextView) icon.findViewById(R.id.appLabel))
                    .setText(appEntries.get(i).label);

            icon.findViewById(R.id.appLabel).setVisibility(GONE);

            ((ImageButton) icon
                    .findViewById(R.id.appButton))
                    .setImageDrawable(ContextCompat.getDrawable(getContext(), appEntries.get(i).iconRes));

            // Held before the id change below, so the label's listener still reaches this button.
            final View button = icon.findViewById(R.id.appButton);
            icon.findViewById(R.id.appButton).setOnClickListener(this);

            // The button's id tells onClick which entry was pressed; "original" and any unknown
            // key share originalApp.
            switch (appEntries.get(i).key) {
                case "sls":
                    icon.findViewById(R.id.appButton).setId(R.id.slsApp);
                    break;

                case "vox":
                    icon.findViewById(R.id.appButton).setId(R.id.voxApp);
                    break;

                case "seer":
                    icon.findViewById(R.id.appButton).setId(R.id.seerApp);
                    break;

                default:
                    icon.findViewById(R.id.appButton).setId(R.id.originalApp);
            }

            // A label acts as its entry's button.
            icon.findViewById(R.id.appLabel).setOnClickListener(label -> onClick(button));
            // Inserting at i keeps the entries in appEntries order, ahead of the layout's
            // remaining children.
            appList.addView(icon, i);

            // Only the running app's entry starts visible.
            if (!appEntries.get(i).key.equals(TorteTor.appVariant))
                icon.setVisibility(GONE);
        }

        // The footer starts hidden. The still-empty item list leaves only the toggle, which
        // updateVisibility hides while activeCount is 0.
        appList.findViewById(R.id.appListFooter).setVisibility(GONE);
        appList.findViewById(R.id.appListClose).setOnClickListener(this);
        menuContainer = (LinearLayout) findViewById(R.id.menuContainer);
        rebuildMenu();
        menuContainer.findViewById(R.id.menuToggle).setOnClickListener(this);
    }

    /**
     * index must be a valid position in menuItems. The next updateVisibility draws the other icon
     * and clears iconChanged.
     */
    public void toggleItem(int index, Activity activity) {
        // The flip happens at once. The redraw is posted to the activity's UI thread.
        menuItems.get(index).iconToggled = !menuItems.get(index).iconToggled;
        menuItems.get(index).iconChanged = true;

        activity.runOnUiThread(() -> {
            updateVisibility();
        });
    }

    public void setShowHiddenItems(boolean showHiddenItems) {
        this.showHiddenItems = showHiddenItems;

        getActivity().runOnUiThread(() -> {
            updateVisibility();
        });
    }

    /**
     * Mini mode hides the toggle and every row without visibleWhenMini, and stops toggleAppList
     * from opening the list.
     */
    public void setRecording(boolean miniMode) {
        this.miniMode = miniMode;

        getActivity().runOnUiThread(() -> {
            updateVisibility();
        });
    }

    /**
     * Dims or undims the host through setShaderState; does nothing when getActivity finds no
     * BaseTipActivity.
     */
    public void setActivityChrome(boolean dimmed) {
        BaseTipActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.setShaderState(dimmed);
    }
}
