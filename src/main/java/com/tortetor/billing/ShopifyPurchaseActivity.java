package com.tortetor.billing;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.tortetor.seer.R;
import com.tortetor.utils.TorteTor;

/**
 * Web-store purchase of a physical product (extra "sku", e.g. GTLENS1). The store cannot be reached
 * from this build, so the screen names the product and says it cannot be bought here.
 */
public class ShopifyPurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_screen);
        String sku = getIntent().getStringExtra("sku");
        ((TextView) findViewById(R.id.productTitle)).setText(TorteTor.getLocalizedString(this, sku));
        ((TextView) findViewById(R.id.productMessage)).setText(TorteTor.getLocalizedString(this, "ProductUnavailable"));
        findViewById(R.id.closeButton).setOnClickListener(v -> finish());
    }
}
