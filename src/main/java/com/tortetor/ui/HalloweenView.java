/*
 * Shows a subscription offer, fills its price and countdown text from the billing product and
 * today's date, and runs the purchase through BillingManager with itself as the listener.
 * startPurchase switches to the spinner. The billing callbacks bring the purchase area back: an
 * error with the message label, a completed purchase with a thank-you message and the purchase
 * button hidden.
 */
package com.tortetor.ui;

import com.tortetor.seer.R;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;
import com.tortetor.billing.BillingManager;
import com.tortetor.utils.TorteTor;

import java.util.Calendar;
import java.util.Date;

/**
 * Subscription offer screen. showProgress shows the spinner. showPurchaseArea and showFallback hide
 * it and show the purchase area, and showFallback also shows the message label.
 */
public class HalloweenView extends Activity implements BillingManager.BillingListener {
    /**
     * If no activity can handle the view intent, the exception is swallowed and the tap does
     * nothing.
     */
    private void openTerms(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://spectreapp.example/terms")));
        } catch (Exception ignored) {}
    }

    private void closeScreen(View v) {
        finish();
    }

    /**
     * The spinner goes up before the product check. Missing product details bring the purchase
     * area back with the message label.
     */
    private void startPurchase(View v) {
        showProgress();
        ProductDetails product = BillingManager.getInstance().subscriptionDetails;

        if (product == null) {
            showFallback();
            return;
        }

        // Passing this as the listener routes the result to onPurchaseError or onPurchaseComplete.
        BillingManager.launchPurchase(this, product, null, this);
    }

    @Override
    public void onPurchaseError(int responseCode) {
        showFallback();
    }

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.halloweenScreen);
        getWindow().setNavigationBarColor(getColor(R.color.navigationBar));
        // The message label and spinner start hidden; purchaseContainer keeps the state the layout
        // gives it.
        findViewById(R.id.messageLabel).setVisibility(View.GONE);
        findViewById(R.id.progressView).setVisibility(View.GONE);

        // Without billing the screen shows the fallback and skips the listeners and price text
        // below.
        if (!BillingManager.isAvailable()) {
            showFallback();
            return;
        }

        findViewById(R.id.termsLink).setClickable(true);
        findViewById(R.id.termsLink).setOnClickListener((view) -> openTerms(view));
        findViewById(R.id.doneButton).setOnClickListener((view) -> closeScreen(view));
        findViewById(R.id.purchaseButton).setOnClickListener((view) -> startPurchase(view));

        // Replace the placeholder prices with the store's formatted price
        if (BillingManager.getShared().subscriptionDetails != null) {
            try {
                // Both placeholder amounts get the same formatted price, from the first pricing
                // phase of the first offer. A NullPointerException anywhere in that chain leaves
                // costDescription as the layout set it.
                String text = TorteTor.getLocalizedString(this, "HalloweenCostDescription")
                        .replace("8.99", BillingManager.getShared().subscriptionDetails
                                .getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice())
                        .replace("11.99", BillingManager.getShared().subscriptionDetails
                                .getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                ((TextView) findViewById(R.id.costDescription)).setText(text);
            } catch (NullPointerException ignore) {}
        }

        // Countdown based on the current day of the month
        Calendar date = Calendar.getInstance();
        date.setTime(new Date());
        // Counts down from the day of the month: the 1st gives 31, the 20th gives 12 and the 31st
        // gives 1, which switches to the single-day string below. The number replaces "30" in the
        // localized text.
        int day = 32 - date.get(Calendar.DAY_OF_MONTH);

        String text = TorteTor.getLocalizedString(this, "30DaysLeft")
                .replace("30", Integer.toString(day));

        if (day <= 1) {
            text = TorteTor.getLocalizedString(this, "1DayLeft");
        }

        ((TextView) findViewById(R.id.daysLeftLabel)).setText(text);
    }

    /**
     * showFallback and showThankYou build on this; it leaves messageLabel alone.
     */
    public void showPurchaseArea() {
        runOnUiThread(() -> {
            findViewById(R.id.progressView).setVisibility(View.GONE);
            findViewById(R.id.purchaseContainer).setVisibility(View.VISIBLE);
        });
    }

    /**
     * Also reveals messageLabel, which onCreate hid.
     */
    public void showFallback() {
        runOnUiThread(() -> {
            showPurchaseArea();
            findViewById(R.id.messageLabel).setVisibility(View.VISIBLE);
            findViewById(R.id.progressView).setVisibility(View.GONE);
            findViewById(R.id.purchaseContainer).setVisibility(View.VISIBLE);
        });
    }

    public void showProgress() {
        runOnUiThread(() -> {
            findViewById(R.id.progressView).setVisibility(View.VISIBLE);
            findViewById(R.id.purchaseContainer).setVisibility(View.GONE);
        });
    }

    /**
     * Touches views directly, so it must run on the UI thread; onPurchaseComplete posts it there.
     */
    private void showThankYou() {
        showPurchaseArea();
        findViewById(R.id.messageLabel).setVisibility(View.VISIBLE);
        findViewById(R.id.purchaseButton).setVisibility(View.GONE);
        ((LocalizedLabel) findViewById(R.id.messageLabel)).setLocalizedText("ThankYouSubscription");
        ((LocalizedButton) findViewById(R.id.doneButton)).setLocalizedText("Done");
    }

    @Override
    public void onPurchaseComplete() {
        // showFallback runs or is queued first, so the thank-you step runs after it. That step
        // then hides the purchase button and sets the message and done-button text.
        showFallback();
        runOnUiThread(this::showThankYou);
    }
}
