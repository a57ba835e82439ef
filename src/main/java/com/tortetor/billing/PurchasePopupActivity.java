/*
 * Shows a subscription offer whose title and description arrive as localization keys in the
 * intent, in a dark or light scheme, and starts the billing flow for the app's own subscription.
 * Opening the screen calls connect, so the subscription details may still be loading when the
 * button is pressed. launchPurchase then reports SERVICE_UNAVAILABLE, which shows the
 * not-completed status. A completed purchase closes the screen; an error keeps it open with the
 * status line visible.
 */
package com.tortetor.billing;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tortetor.seer.R;
import com.tortetor.utils.TorteTor;

/**
 * The subscription offer a gate opens: shows the localized title and description it is given
 * (extras title, description, isDark) and offers the app's subscription through BillingManager.
 */
public class PurchasePopupActivity extends Activity implements BillingManager.BillingListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_popup);
        boolean dark = getIntent().getBooleanExtra("isDark", false);
        findViewById(R.id.purchasePopupRoot).setBackgroundColor(dark ? Color.rgb(32, 32, 32) : Color.WHITE);
        int textColor = dark ? Color.WHITE : Color.BLACK;
        TextView title = findViewById(R.id.purchaseTitle);
        TextView description = findViewById(R.id.purchaseDescription);
        // A missing extra shows as empty text instead of being looked up.
        title.setText(localized(getIntent().getStringExtra("title")));
        description.setText(localized(getIntent().getStringExtra("description")));
        title.setTextColor(textColor);
        description.setTextColor(textColor);
        Button subscribe = findViewById(R.id.purchaseSubscribeButton);
        subscribe.setText(TorteTor.getLocalizedString(this, "Subscribe"));
        subscribe.setOnClickListener(v -> subscribe());
        Button close = findViewById(R.id.purchaseCloseButton);
        close.setText(TorteTor.getLocalizedString(this, "Close"));
        close.setOnClickListener(v -> finish());
        BillingManager.getInstance().connect(getApplicationContext());
    }

    private String localized(String key) {
        return key == null ? "" : TorteTor.getLocalizedString(this, key);
    }

    private void subscribe() {
        // The product is whatever details connect has loaded, possibly null, and no offer token is
        // passed.
        BillingManager.launchPurchase(this, BillingManager.getInstance().subscriptionDetails, null, this);
    }

    @Override
    public void onPurchaseError(int responseCode) {
        // Changes a view, so it is posted to the UI thread whichever thread delivered the error.
        runOnUiThread(() -> {
            TextView status = findViewById(R.id.purchaseStatus);
            status.setText(TorteTor.getLocalizedString(this, "PurchaseNotCompleted"));
            status.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onPurchaseComplete() {
        runOnUiThread(this::finish);
    }
}
