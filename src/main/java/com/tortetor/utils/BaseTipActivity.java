/*
 * Provides an abstract Activity base that queues one-off in-app tips, builds dismissible cards,
 * and manages the orientation lock and a dimming overlay. Tips are not drawn here. showPendingTip
 * and showStartupTips write a message, action text, icon name, image URL and tap action into
 * TorteTor preferences and raise hasGlobalMessage, and showPendingTip does nothing while that flag
 * is set. Each suggestion's remote flag is set with setBooleanAll as soon as it is considered,
 * whether or not the tip is then queued. onResume sets the initial orientation lock from the
 * system auto-rotate setting, which toggleOrientationLock relies on. toggleShader, setShaderState
 * and hideTip share shaderShown to track the overlay view tagged "shader".
 */
package com.tortetor.utils;

import androidx.core.content.ContextCompat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortetor.seer.R;

import com.tortetor.billing.BillingManager;
import com.tortetor.billing.PurchasePopupActivity;

public abstract class BaseTipActivity extends Activity
{
    /**
     * Current lock state used by toggleOrientationLock; onResume sets it to true when system
     * auto-rotate is off.
     */
    Boolean orientationLocked = false;
    /**
     * Mirrors the system auto-rotate setting and is re-read on every onResume.
     */
    boolean autoRotateEnabled = false;
    /**
     * Whether the "shader" overlay is meant to be visible; toggleShader flips it only after the
     * overlay view has been found.
     */
    boolean shaderShown = false;
    /**
     * When true, showStartupTips returns at once, skipping the purchase restore, the map intro and
     * the permission prompt.
     */
    public boolean restoreDisabled = false;
    /**
     * Set once the counter gate in showPendingTip passes, so later calls on this instance return
     * early even if no tip was queued.
     */
    public boolean tipShown = false;
    /**
     * When true, showPendingTip returns before it touches the tip counter.
     */
    boolean suppressTips = false;

    // Queues at most one tip as the global message, checked on every eighth call.
    public void showPendingTip()
    {
        // All three guards return before the counter is read, so calls blocked by a pending
        // message, by suppression or by an earlier tip do not advance tipCounter.
        if(TorteTor.getBooleanPref("hasGlobalMessage",false) == true) return;
        if(suppressTips == true) return;
        if(tipShown == true) return;
        // The stored counter is bumped before the gate, and the gate tests the old value: a stored
        // 0 lets the first call through, 1 to 7 are skipped, and 8 passes again.
        int tipCounter = TorteTor.getIntPref("tipCounter",0);
        TorteTor.setIntPref("tipCounter",tipCounter + 1);
        if(tipCounter % 8 != 0) return;
        // lastTipShown defaults to 0, and each suggestion below compares it with its own
        // threshold.
        int lastTip = TorteTor.getIntPref("lastTipShown",0);

        // This is set before any suggestion is checked, so this instance evaluates the chain at
        // most once.
        tipShown = true;
        // This first suggestion is skipped for the "sls" variant. Its flag is set before the
        // lastTip and package checks, so it is consumed even when nothing is shown.
        if(TorteTor.getRemoteBoolean("shownTikTokSuggestion",false) == false && TorteTor.appVariant.equals("sls") == false)
        {
            TorteTor.setBooleanAll("shownTikTokSuggestion",true);
            // The two package checks are alternatives: the first installed package wins, and if
            // neither is installed, control falls through to the next suggestion.
            if(lastTip <= 2) {
                if (TorteTor.isPackageInstalled("com.ss.android.ugc.trill", getPackageManager())) {

                    // A queued tip is a group of prefs: hasGlobalMessage plus the message, action,
                    // icon name, image URL and tap action. The tap action is stored as a keyword
                    // string.
                    TorteTor.setBooleanPref("hasGlobalMessage", true);
                    TorteTor.setStringPref("globalMessage", TorteTor.getLocalizedString(this, "RecordingForTikTok"));
                    TorteTor.setStringPref("globalAction", TorteTor.getLocalizedString(this, "OtherPlatformNewFeature"));
                    TorteTor.setStringPref("globalIcon", "tiktok");
                    TorteTor.setStringPref("globalImageURL", "");
                    TorteTor.setStringPref("globalTapAction", "layout");
                    return;
                } else if (TorteTor.isPackageInstalled("com.instagram.android", getPackageManager())) {
                    TorteTor.setBooleanPref("hasGlobalMessage", true);
                    TorteTor.setStringPref("globalMessage", TorteTor.getLocalizedString(this, "RecordingForInstaReels"));
                    TorteTor.setStringPref("globalAction", TorteTor.getLocalizedString(this, "OtherPlatformNewFeature"));
                    TorteTor.setStringPref("globalIcon", "instareels");
                    TorteTor.setStringPref("globalImageURL", "");
                    TorteTor.setStringPref("globalTapAction", "layout");
                    return;
                }
            }
        }

         // This suggestion is offered to every variant, but only while lastTipShown is 0 or less.
         if(TorteTor.getRemoteBoolean("shownYouTubeSuggestion",false) == false) {

             TorteTor.setBooleanAll("shownYouTubeSuggestion",true);
             if(lastTip <= 0) {

                 TorteTor.setIntPref("lastTipShown",lastTip);
                 TorteTor.setBooleanPref("hasGlobalMessage", true);
                 TorteTor.setStringPref("globalMessage", TorteTor.getLocalizedString(this, "youtubeNotificationTitle"));
                 TorteTor.setStringPref("globalAction", TorteTor.getLocalizedString(this, "youtubeNotificationAction"));
                 TorteTor.setStringPref("globalIcon", "youtubeicon");
                 TorteTor.setStringPref("globalTapAction", "youtube");
                 TorteTor.setStringPref("globalImageURL", "");
                 return;
             }
         }

        // The next three suggestions apply only to the "vox" variant, each with its own
        // lastTipShown threshold.
        if(TorteTor.getRemoteBoolean("shownHeadphonesSuggestion",false) == false  && TorteTor.appVariant.equals("vox") == true) {
            TorteTor.setBooleanAll("shownHeadphonesSuggestion",true);
            if(lastTip <= 4) {
                TorteTor.setBooleanPref("hasGlobalMessage", true);
                TorteTor.setStringPref("globalMessage", TorteTor.getLocalizedString(this, "UsefulTip"));
                TorteTor.setStringPref("globalAction", TorteTor.getLocalizedString(this, "NewFeatureHeadphones"));
                TorteTor.setStringPref("globalIcon", "baseline_headphones_24");
                TorteTor.setStringPref("globalTapAction", "");
                TorteTor.setStringPref("globalImageURL", "");
                return;
            }
        }

        if(TorteTor.getRemoteBoolean("showVoxVoiceDetectionTip",false) == false  && TorteTor.appVariant.equals("vox") == true) {
            TorteTor.setBooleanAll("showVoxVoiceDetectionTip",true);
            if(lastTip <= 0) {
                TorteTor.setBooleanPref("hasGlobalMessage", true);
                TorteTor.setStringPref("globalIcon", "baseline_record_voice_over_24");
                TorteTor.setStringPref("globalMessage", TorteTor.getLocalizedString(this, "UsefulTip"));
                TorteTor.setStringPref("globalAction", TorteTor.getLocalizedString(this, "VoiceDetectionTip"));
                TorteTor.setStringPref("globalTapAction", "settings");
                TorteTor.setStringPref("globalImageURL", "");
                return;
            }
        }

        if(TorteTor.getRemoteBoolean("showVoxVoiceBatteryTip",false) == false  && TorteTor.appVariant.equals("vox") == true) {
            TorteTor.setBooleanAll("showVoxVoiceBatteryTip",true);
            // This tip requires lastTipShown to equal exactly 5, not to be at or below a bound.
            if(lastTip == 5) {
                TorteTor.setIntPref("lastTipShown",lastTip);
                TorteTor.setBooleanPref("hasGlobalMessage", true);
                TorteTor.setStringPref("globalMessage", TorteTor.getLocalizedString(this, "UsefulTip"));
                TorteTor.setStringPref("globalAction", TorteTor.getLocalizedString(this, "PreserveBatteryTip"));
                TorteTor.setStringPref("globalIcon", "ic_baseline_battery_charging_full_24");
                TorteTor.setStringPref("globalTapAction", "settings");
                TorteTor.setStringPref("globalImageURL", "");
                return;
            }
        }

        // This suggestion applies only to the "sls" variant.
        if(TorteTor.getRemoteBoolean("hasSuggestedSLSFalsePositives",false) == false  && TorteTor.appVariant.equals("sls") == true) {
            TorteTor.setBooleanAll("hasSuggestedSLSFalsePositives",true);
            if(lastTip <= 2) {
                TorteTor.setIntPref("lastTipShown", lastTip);
                TorteTor.setBooleanPref("hasGlobalMessage", true);
                TorteTor.setStringPref("globalIcon", "ic_baseline_saved_search_24");
                TorteTor.setStringPref("globalMessage", TorteTor.getLocalizedString(this, "UsefulTip"));
                TorteTor.setStringPref("globalAction", TorteTor.getLocalizedString(this, "DebunkTipSLS"));
                TorteTor.setStringPref("globalTapAction", "");
                TorteTor.setStringPref("globalImageURL", "");
                return;
            }
        }

         // The four cross-app recommendations share one pattern. In the matching variant the flag
         // is only set. Otherwise the flag is set and a recommendation with a tap action prefixed
         // "link:" is queued, unless the named package is already installed.
         if(TorteTor.getRemoteBoolean("shownORIGINALSuggestion",false) == false) {
             if (TorteTor.appVariant.equals("original") == true ) {
                 TorteTor.setBooleanAll("shownORIGINALSuggestion", true);
             } else {
                 TorteTor.setBooleanAll("shownORIGINALSuggestion", true);
                 // The empty branch means an installed package gets no recommendation, and the
                 // next check runs.
                 if (TorteTor.isPackageInstalled("dev.example.original", getPackageManager())) {

                 } else {
                     TorteTor.setBooleanPref("hasGlobalMessage", true);
                     TorteTor.setStringPref("globalIcon", "ic_baseline_star_outline_24");

                     TorteTor.setStringPref("globalMessage", TorteTor.getLocalizedString(this, "WeHaveMoreApps"));
                     TorteTor.setStringPref("globalAction", TorteTor.getLocalizedString(this, "OriginalRecommendation"));
                     TorteTor.setStringPref("globalTapAction", "link:https://apps.example/promo/original/main");
                     TorteTor.setStringPref("globalImageURL", "");
                     return;
                 }
             }
         }

        if(TorteTor.getRemoteBoolean("shownSLSSuggestion",false) == false) {
            if (TorteTor.appVariant.equals("sls") == true ) {
                TorteTor.setBooleanAll("shownSLSSuggestion", true);
            } else {
                TorteTor.setBooleanAll("shownSLSSuggestion", true);
                if (TorteTor.isPackageInstalled("dev.example.sls", getPackageManager())) {

                } else {
                    TorteTor.setBooleanPref("hasGlobalMessage", true);
                    TorteTor.setStringPref("globalIcon", "ic_baseline_star_outline_24");

                    TorteTor.setStringPref("globalMessage", TorteTor.getLocalizedString(this, "WeHaveMoreApps"));
                    TorteTor.setStringPref("globalAction", TorteTor.getLocalizedString(this, "SLSRecommendation"));
                    TorteTor.setStringPref("globalTapAction", "link:https://apps.example/promo/sls/main");
                    TorteTor.setStringPref("globalImageURL", "");
                    return;
                }
            }
        }

        if(TorteTor.getRemoteBoolean("shownVOXSuggestion",false) == false) {
            if (TorteTor.appVariant.equals("vox") == true ) {
                TorteTor.setBooleanAll("shownVOXSuggestion", true);
            } else {
                TorteTor.setBooleanAll("shownVOXSuggestion", true);
                if (TorteTor.isPackageInstalled("com.tortetor.vox", getPackageManager())) {

                } else {
                    TorteTor.setBooleanPref("hasGlobalMessage", true);
                    TorteTor.setStringPref("globalIcon", "ic_baseline_star_outline_24");

                    TorteTor.setStringPref("globalMessage", TorteTor.getLocalizedString(this, "WeHaveMoreApps"));
                    TorteTor.setStringPref("globalAction", TorteTor.getLocalizedString(this, "VOXRecommendation"));
                    TorteTor.setStringPref("globalTapAction", "link:https://apps.example/promo/vox/main");
                    TorteTor.setStringPref("globalImageURL", "");
                    return;
                }
            }
        }

        // If this last check queues nothing either, the method ends with tipShown true and no
        // global message written.
        if(TorteTor.getRemoteBoolean("shownSEERSuggestion",false) == false) {
            if (TorteTor.appVariant.equals("seer") == true ) {
                TorteTor.setBooleanAll("shownSEERSuggestion", true);
            } else {
                TorteTor.setBooleanAll("shownSEERSuggestion", true);
                if (TorteTor.isPackageInstalled("com.tortetor.seer", getPackageManager())) {

                } else {
                    TorteTor.setBooleanPref("hasGlobalMessage", true);
                    TorteTor.setStringPref("globalIcon", "ic_baseline_star_outline_24");

                    TorteTor.setStringPref("globalMessage", TorteTor.getLocalizedString(this, "WeHaveMoreApps"));
                    TorteTor.setStringPref("globalAction", TorteTor.getLocalizedString(this, "SEERRecommendation"));
                    TorteTor.setStringPref("globalTapAction", "link:https://apps.example/promo/seer/main");
                    TorteTor.setStringPref("globalImageURL", "");
                    return;
                }
            }
        }


    }
    /**
     * Callback for a card's primary action, fired by the action button and, on feature cards, by
     * the image.
     */
    public interface OnPrimaryClickListener {
        void onClick();
    }

    /**
     * Callback for a card's dismiss button.
     */
    public interface OnSecondaryClickListener {
        void onClick();
    }
    /**
     * Inflates a feature card and appends it as the last child of linearLayout, loading the
     * optional image asynchronously. action and dismiss must be non-null, because their onClick
     * runs unconditionally on tap.
     */
    public void addFeatureCard(Context context, LinearLayout linearLayout, final int iconId, final String title, final String description, final String imageUrl, final OnPrimaryClickListener action, final OnSecondaryClickListener dismiss) {
        // Falls back to the default icon when the given one cannot be loaded.
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.defaultCardIcon);
        // Any exception is swallowed, so an invalid iconId never aborts building the card.
        try {
            icon = ContextCompat.getDrawable(this, iconId);
        }catch (Exception ex)
        {

        }

        // attachToRoot is false so the parent's layout params apply without adding the view; the
        // explicit addView at the end does the attaching.
        View v = LayoutInflater.from(context).inflate(R.layout.featureCard, linearLayout,false);
        // Clips the card's children to the view's outline.
        v.setClipToOutline(true);

        ImageView iconView = v.findViewById(R.id.cardIcon);
        iconView.setImageDrawable(icon);

        TextView titleView = v.findViewById(R.id.cardTitle);
        titleView.setText(title);

        TextView descriptionView = v.findViewById(R.id.cardDescription);
        descriptionView.setText(description);




        ImageView imageView = v.findViewById(R.id.cardImage);
        // A null or empty URL hides the image slot entirely and skips loading.
        if(imageUrl == null || imageUrl.equals(""))
        {
            imageView.setVisibility(View.GONE);
        }
        else
        {
            // Every callback goes through runOnUiThread before touching imageView. The image stays
            // hidden while loading and on failure, and becomes visible only once a bitmap arrives.
            TorteTor.loadImageCached(imageUrl, new TorteTor.ImageCallback() {
                @Override
                public void onFailure(int code) {
                    runOnUiThread(()-> {
                        imageView.setVisibility(View.GONE);
                    });
                }

                @Override
                public void onStarted() {
                    runOnUiThread(()-> {
                        imageView.setVisibility(View.GONE);
                    });
                }

                @Override
                public void onLoaded(Bitmap image) {
                    runOnUiThread(()-> {
                        imageView.setImageBitmap(image);
                        imageView.setVisibility(View.VISIBLE);
                    });
                }
            });
        }
        // Tapping the image triggers the same primary action as the action button.
        imageView.setOnClickListener(view -> {
            action.onClick();
        });

        View actionButton = v.findViewById(R.id.cardActionButton);
        actionButton.setOnClickListener(view -> {
            action.onClick();
        });

        View dismissButton = v.findViewById(R.id.cardDismissButton);
        dismissButton.setOnClickListener(view -> {
            dismiss.onClick();
        });




        linearLayout.addView(v);
    }
    /**
     * Builds the same kind of card as addFeatureCard, but without an image. title must be non-null
     * because it is upper-cased.
     */
    public void addInfoCard(Context context, LinearLayout linearLayout, final int iconId, final String title, final String description, final OnPrimaryClickListener action, final OnSecondaryClickListener dismiss) {
        View v = LayoutInflater.from(context).inflate(R.layout.infoCard, linearLayout,false);

        // The match ignores case, so a title such as "Debug info" gets the debug background.
        if(title.toUpperCase().contains("DEBUG"))
            v.findViewById(R.id.cardBackground).setBackground(ContextCompat.getDrawable(this, R.drawable.debugCardBackground));

        ImageView iconView = v.findViewById(R.id.cardIcon);
        // The icon is loaded directly here, so an invalid iconId throws instead of falling back.
        iconView.setImageDrawable(ContextCompat.getDrawable(this, iconId));

        TextView titleView = v.findViewById(R.id.cardTitle);
        titleView.setText(title);

        TextView descriptionView = v.findViewById(R.id.cardDescription);
        descriptionView.setText(description);

        View actionButton = v.findViewById(R.id.cardActionButton);
        actionButton.setOnClickListener(view -> {
            action.onClick();
        });

        View dismissButton = v.findViewById(R.id.cardDismissButton);
        dismissButton.setOnClickListener(view -> {
            dismiss.onClick();
        });

        linearLayout.addView(v);
    }


    public View getRootContentView()
    {
        // Returns the topmost view above the content frame, so tag lookups search the whole
        // hierarchy.
        return findViewById(android.R.id.content).getRootView();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs on every resume, so a change to the system auto-rotate setting made while away takes
     * effect on return.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // Lock the orientation when system auto-rotate is off.
        autoRotateEnabled = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
        // The default of 0 means an unreadable setting counts as auto-rotate off.
        if(autoRotateEnabled == false)
        {
            // SCREEN_ORIENTATION_LOCKED keeps whatever orientation the screen has now.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            orientationLocked = true;
        }
        else
        {
            // SENSOR follows the device sensor; orientationLocked is left as it was.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    /**
     * Opens PurchasePopupActivity with the given title and description; the isDark extra is always
     * true.
     */
    public void showPurchasePopup(String title, String description)
    {
        Intent intent = new Intent(BaseTipActivity.this, PurchasePopupActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("description", description);
        intent.putExtra("isDark", true);
        startActivity(intent);
    }

    /**
     * Runs one-time startup work: a purchase restore after an app upgrade, then either the map
     * feature intro or a single notification permission prompt. The intro and the prompt never
     * both run on one call.
     */
    public void showStartupTips()
    {
        if(restoreDisabled) return;

        int version = 0;
        // If the package lookup throws, version stays 0.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                // getLongVersionCode packs versionCodeMajor into the upper 32 bits, and the int
                // cast keeps only the lower 32, the plain versionCode.
                version = (int) this.getPackageManager().getPackageInfo(this.getPackageName(), 0).getLongVersionCode();
            } else {
                version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            }
        } catch (Exception ex) {}
        // Restore purchases once per newly installed app version.
        int latestRestoreCode = TorteTor.getIntPref("latestRestore", version);
        if(latestRestoreCode < version)
        {
            TorteTor.setIntPref("latestRestore", version);
            // The listener ignores both the result code and completion.
            BillingManager.restorePurchases(new BillingManager.BillingListener(){
                @Override
                public void onResult(int billingResult) {

                }

                @Override
                public void onDone() {

                }
            }, false, true);
        }
        // The map intro writes the global-message prefs without checking hasGlobalMessage.
        if(TorteTor.getRemoteBoolean("hasShownMaps",false) == false)
        {
            TorteTor.setBooleanAll("hasShownMaps",true);
            TorteTor.setBooleanPref("hasGlobalMessage",true);
            TorteTor.setStringPref("globalTapAction", "map");
            TorteTor.setStringPref("globalIcon", "ic_earth_americas_regular");
            TorteTor.setStringPref("globalImageURL", "");
            TorteTor.setStringPref("globalAction", TorteTor.getLocalizedString(this,"MapFeatureIntro"));
            TorteTor.setStringPref("globalMessage", TorteTor.getLocalizedString(this, "NewFeature"));
        }
        else if(TorteTor.getBooleanPref("hasRequestedAllPermissionsJune2023",false) == false)
        {
            // The flag is set before the permission check, so this prompt is considered on one
            // startup only, whether or not the permission is missing.
            TorteTor.setBooleanPref("hasRequestedAllPermissionsJune2023",true);
            if(PermissionUtils.hasNotificationPermission(this) == false)
            {
                // Permissions are requested only from the alert's callback, and
                // requestMissingPermissions also asks for any other missing runtime permission.
                TorteTor.showAlertWithCallback(this, "PermissionsErrorTitle", "PushNotificationsRequest", ()->{
                    PermissionUtils.requestMissingPermissions(this);
                });
            }
        }
    }

    /**
     * Does nothing while system auto-rotate is off, since onResume has already locked the
     * orientation.
     */
    public void toggleOrientationLock() {
        if(autoRotateEnabled == false)
        {
            return;
        }

        orientationLocked = !orientationLocked;
        if(orientationLocked)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }
    // Fades the view tagged "shader" in or out.
    public void toggleShader()
    {
        // With no root or no view tagged "shader", the method returns and shaderShown is left
        // unchanged.
        View root = getRootContentView();
        if(root == null) return;
        View shader = root.findViewWithTag("shader");
        if(shader == null)
        {
            return;
        }
        shaderShown = !shaderShown;
        if(shaderShown == false)
        {
            // Fades out over 200 ms, then hides the view. The delayed task re-reads shaderShown so
            // that a toggle back on within those 200 ms is not undone by setting GONE.
            shader.animate().alpha(0f).setDuration(200);
            new Handler(Looper.getMainLooper()).postDelayed(()->{
                if(shaderShown == false)
                {
                    shader.setVisibility(View.GONE);
                }
            },200);
        }
        else
        {
            // Setting alpha 0 and VISIBLE first makes the 200 ms fade-in run from transparent to
            // 0.9 instead of jumping.
            shader.setAlpha(0f);
            shader.setVisibility(View.VISIBLE);
            shader.animate().alpha(.9f).setDuration(200);
        }

    }
    /**
     * Takes the dimmed "shader" off the screen, e.g. when a recording starts or ends.
     */
    public void hideTip()
    {
        setShaderState(false);
    }
    public void setShaderState(boolean isVisible)
    {
        // Makes calls idempotent: setShaderState(true) while the overlay is shown returns at once.
        // With no shader view, toggleShader leaves the state as it is.
        if(shaderShown == isVisible) return;
        toggleShader();
    }
}
