package com.tortetor.billing;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.tortetor.seer.R;
import com.tortetor.utils.TorteTor;

/**
 * Merch store screen in its plainest form: a title and a notice that the store cannot be reached
 * from this build.
 */
public class MerchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_screen);
        ((TextView) findViewById(R.id.productTitle)).setText(TorteTor.getLocalizedString(this, "MerchStore"));
        ((TextView) findViewById(R.id.productMessage)).setText(TorteTor.getLocalizedString(this, "MerchUnavailable"));
        findViewById(R.id.closeButton).setOnClickListener(v -> finish());
    }
}
