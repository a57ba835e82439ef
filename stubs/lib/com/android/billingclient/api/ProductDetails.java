/*
 * Stand-in for Google Play Billing's com.android.billingclient.api.ProductDetails
 * (artifact com.android.billingclient:billing, served only by Google's Maven repository, which the
 * build cannot reach). It holds a product id and one formatted price, read through the chain
 * HalloweenView uses; it grants nothing: owning or paying is never decided here.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final List<SubscriptionOfferDetails> offers;

    public ProductDetails(String productId, String formattedPrice) {
        this.productId = productId;
        this.offers = Collections.singletonList(new SubscriptionOfferDetails(new PricingPhases(
                Collections.singletonList(new PricingPhase(formattedPrice)))));
    }

    public String getProductId() { return productId; }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }

    public static final class SubscriptionOfferDetails {
        private final PricingPhases pricingPhases;
        SubscriptionOfferDetails(PricingPhases pricingPhases) { this.pricingPhases = pricingPhases; }
        public PricingPhases getPricingPhases() { return pricingPhases; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;
        PricingPhases(List<PricingPhase> list) { this.list = list; }
        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    public static final class PricingPhase {
        private final String formattedPrice;
        PricingPhase(String formattedPrice) { this.formattedPrice = formattedPrice; }
        public String getFormattedPrice() { return formattedPrice; }
    }
}
