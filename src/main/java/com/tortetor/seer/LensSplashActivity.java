/*
 * Splash screen for a lens product. It shows one of three image sets, chosen at random once per
 * instance, each with a night, landscape and portrait form. When the remote flag "hasLens" is
 * false it swaps buy, continue and settings for a coming-soon notice and a notify button. onClick
 * routes by view id: buy opens the purchase screen for "GTLENS1", continue moves to
 * LensWarningActivity, and settings opens ARSettingsActivity. Notify posts the SKU, push token
 * and, when logged in, the email to "/product/notify". It then shows a thanks message and closes
 * whether the request succeeded or failed.
 */
package com.tortetor.seer;

import com.tortetor.utils.HttpRequest;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.tortetor.billing.ShopifyPurchaseActivity;
import com.tortetor.ui.LocalizedLabel;
import com.tortetor.utils.TorteTor;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.Random;

import org.json.JSONObject;

public class LensSplashActivity extends Activity {

    ImageView splashImage;
    Button buyButton;
    Button continueButton;
    Button notifyButton;
    ImageButton settingsButton;
    LocalizedLabel headlineLabel;
    LocalizedLabel descriptionLabel;
    LocalizedLabel comingSoonLabel;
    boolean nightMode = false;
    /**
     * The two draws are independent and made when the instance is built. variantFlag == 1 (a one
     * in two chance) picks set 1. Otherwise variantIndex == 1 (one in three of the remaining half,
     * so 1/6 overall) picks set 2. Anything else gives the default set (1/3 overall). A recreated
     * activity draws again, but updateSplashImage reuses the same draws.
     */
    final int variantFlag = new Random().nextInt(2);
    final int variantIndex = new Random().nextInt(3);
    boolean landscape = false;

    void updateSplashImage() {
        int rotation;
        // Activity.getDisplay exists from API 30; older releases go through the WindowManager's
        // default display.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            rotation = getDisplay().getRotation();
        } else {
            rotation = getWindowManager().getDefaultDisplay().getRotation();
        }
        // Only 90 and 270 degrees count as landscape; 0 and 180 both fall into the portrait image.
        landscape = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);

        if (variantFlag == 1) {
            // Night mode is tested first, so at night the image is the same in either orientation.
            if (nightMode) {
                splashImage.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.splash_variant1_night));
            } else if (landscape) {
                splashImage.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.splash_variant1_landscape));
            } else {
                splashImage.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.splash_variant1_portrait));
            }
        } else {
            if (variantIndex == 1) {
                // Second alternate image
                if (nightMode) {
                    splashImage.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.splash_variant2_night));
                } else if (landscape) {
                    splashImage.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.splash_variant2_landscape));
                } else {
                    splashImage.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.splash_variant2_portrait));
                }
            } else {
                // Default image
                if (nightMode) {
                    splashImage.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.splash_default_night));
                } else if (landscape) {
                    splashImage.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.splash_default_landscape));
                } else {
                    splashImage.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.splash_default_portrait));
                }
            }
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.buyButton) {
            Intent intent = new Intent(this, ShopifyPurchaseActivity.class);
            intent.putExtra("sku", "GTLENS1");
            startActivity(intent);
        } else if (v.getId() == R.id.continueButton) {
            // Continue
            Intent intent = new Intent(this, LensWarningActivity.class);
            // Continue replaces this screen in the flow, so Back from the warning does not return
            // to the splash.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            startActivity(intent);
            finish();
        } else if (v.getId() == R.id.closeButton) {
            finish();
        } else if (v.getId() == R.id.settingsButton) {
            Intent intent = new Intent(this, ARSettingsActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.notifyButton) {
            // Notify me
            notifyButton.setVisibility(View.INVISIBLE);
            JSONObject params = new JSONObject();
            // Any failure while filling the JSON is swallowed, so the request still goes out with
            // whatever fields were added before it.
            try {
                params.put("SKU", "GTLENS1");
                params.put("token", TorteTor.getPushToken());
                if (TorteTor.isLoggedIn() && TorteTor.getEmail() != null) {
                    params.put("email", TorteTor.getEmail());
                }
            } catch (Exception ignored) { }
            TorteTor.sendPost("/product/notify", params, null, this, new HttpRequest.ResponseListener() {
                private void finishActivity() {
                    LensSplashActivity.this.finish();
                }
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    try {
                        // The callback closes the screen once the thanks message is dismissed. If
                        // showing the message throws, the screen closes at once instead.
                        TorteTor.showMessageWithCallback(LensSplashActivity.this, "ThanksProductNotification", this::finishActivity);
                    } catch (Exception e) {
                        LensSplashActivity.this.finish();
                    }
                }
                @Override
                public void onError(String responseString, int statusCode, JSONObject errorResponse) {
                    // Errors take the success path with code 0 and no body, so the user sees the
                    // same thanks and close on failure.
                    this.onSuccess(0, null);
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateSplashImage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lens_splash);
        getWindow().setNavigationBarColor(getColor(R.color.navigation_bar));
        try {
            // The night flag comes from a boolean resource, so it follows whichever resource
            // qualifier applies; a missing value falls back to day images.
            nightMode =
                    TorteTor.getInstance().getResources().getBoolean(R.bool.night_mode);
        } catch (Exception e) {
            nightMode = false;
        }
        splashImage = findViewById(R.id.splashImage);
        buyButton = findViewById(R.id.buyButton);
        continueButton = findViewById(R.id.continueButton);
        notifyButton = findViewById(R.id.notifyButton);
        settingsButton = findViewById(R.id.settingsButton);
        headlineLabel = findViewById(R.id.headlineLabel);
        descriptionLabel = findViewById(R.id.descriptionLabel);
        comingSoonLabel = findViewById(R.id.comingSoonLabel);
        // Needs splashImage from the lookups above; called again from onConfigurationChanged to
        // pick the image for the new rotation.
        updateSplashImage();
        // The remote value defaults to false, so while the flag is unknown the coming-soon form is
        // shown.
        if (!TorteTor.getRemoteBoolean("hasLens", false)) {
            continueButton.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
            buyButton.setVisibility(View.GONE);
            comingSoonLabel.setText(TorteTor.getLocalizedString(this, "ComingSoon"));
            descriptionLabel.setText(TorteTor.getLocalizedString(this, "LensComingSoon"));
            headlineLabel.setVisibility(View.GONE);
        } else {
            notifyButton.setVisibility(View.GONE);
        }
    }
}
