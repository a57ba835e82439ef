/*
 * Shows a promotional screen: the buy button opens the purchase activity with a fixed "sku" extra,
 * and the close button finishes the activity.
 */
package com.tortetor.seer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tortetor.billing.ShopifyPurchaseActivity;

public class GanzfeldPromoActivity extends Activity {
    Button buyButton;
    Button closeButton;

    /**
     * Chooses the action by view id; any other id does nothing.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.buyButton) {
            Intent intent = new Intent(this, ShopifyPurchaseActivity.class);
            intent.putExtra("sku", "GTLENS1");
            this.startActivity(intent);
        } else if (v.getId() == R.id.closeButton) {
            this.finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activityGanzfeldPromo);
        getWindow().setNavigationBarColor(this.getColor(R.color.navigationBar));

        buyButton = findViewById(R.id.buyButton);
        closeButton = findViewById(R.id.closeButton);

    }
}
