/*
 * Reacts to the mockup image download that MockupResponseCallback starts. A failure status or a
 * null bitmap shows a localized alert, and dismissing it puts the design fragment back into
 * STATE_AVAILABLE. A loaded bitmap instead triggers navigation, on the UI thread, to the
 * edit-photo screen. The navigation bundle carries the values captured at construction plus the
 * fragment's product and variant selections, read when navigation runs.
 */
package com.tortetor.seer.printing;

import com.tortetor.seer.R;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import androidx.navigation.fragment.NavHostFragment;

import com.tortetor.utils.TorteTor;

public final class ImageDownloadCallback implements TorteTor.ImageCallback {
    final PrintDesignFragment fragment;
   final PrintProductManager.PrintVariant variant;
   final String designId;
   final String mockupUrl;
   final PrintProductManager.PrintProduct product;

    ImageDownloadCallback(PrintDesignFragment fragment, PrintProductManager.PrintVariant variant, String designId, String mockupUrl, PrintProductManager.PrintProduct product) {
        this.fragment = fragment;
        this.variant = variant;
        this.designId = designId;
        this.mockupUrl = mockupUrl;
        this.product = product;
    }

    /**
     * Fills the bundle for FragmentEditPhotoScreen. The downloaded bitmap is not put in it, so the
     * next screen receives only mockupUrl.
     */
    private static final void navigateToMockup(Bundle bundle, PrintProductManager.PrintVariant variant, String designId, PrintDesignFragment fragment, String mockupUrl, PrintProductManager.PrintProduct product) {
        Intrinsics.checkNotNullParameter(bundle, "$bundle");
        Intrinsics.checkNotNullParameter(variant, "$currentVariant");
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        Intrinsics.checkNotNullParameter(product, "$currentProduct");
        bundle.putString("sku", variant.getSku());
        bundle.putString("designId", designId);
        bundle.putString("shopifyProductId", variant.getShopifyVariantId());
        bundle.putInt("product", fragment.getSelectedProductIndex());
        // A null selected variant index makes the checkNotNull below throw, so a variant must be
        // selected before the download completes.
        Integer variantIndex = fragment.getSelectedVariantIndex();
        Intrinsics.checkNotNull(variantIndex);
        bundle.putInt("currentVariant", variantIndex.intValue());
        bundle.putString("mockupUrl", mockupUrl);
        bundle.putBoolean("suppressVariant", true);
        bundle.putBoolean("allowBulkPurchases", product.getAllowsBulkPurchases());
        NavHostFragment.findNavController(fragment).navigate(R.id.FragmentEditPhotoScreen, bundle);
    }

    @Override
    public void onFailure(int statusCode) {
        // statusCode is the status the downloader reported; the preview is reset through
        // SetAvailableOnImageError.
        Log.e("Download image", "BAd status from server: " + statusCode);
        TorteTor.showLocalizedAlert(this.fragment.getContext(), "ErrorGeneratingDesign-Image", new SetAvailableOnImageError(this.fragment));
    }

    @Override
    public void onLoaded(Bitmap bitmap) {
        // A null bitmap is reported like a failure but with its own reset callback, and it returns
        // before the bundle is built.
        if (bitmap == null) {
            Log.e("Download image", "Image is null");
            TorteTor.showLocalizedAlert(this.fragment.getContext(), "ErrorGeneratingDesign-Image", new SetAvailableOnNullBitmap(this.fragment));
            return;
        }
        Bundle bundle = new Bundle();
        // When the fragment is detached, getActivity is null and nothing follows: there is no
        // navigation and no state reset.
        Activity activity = this.fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> navigateToMockup(bundle, this.variant, this.designId, this.fragment, this.mockupUrl, this.product));
        }
    }

    /**
     * Nothing needs to happen when the download begins.
     */
    @Override
    public void onStarted() {
    }

}
