/*
 * Handles the server reply to a mockup request. A reply counts as success only when it has no
 * error message, status 200 and a JSON body; its "mockup" URL is then downloaded through
 * ImageDownloadCallback. Every other reply, for example status 201 with a body, shows the
 * mockup-failure alert. Dismissing either alert resets the design fragment to STATE_AVAILABLE.
 */
package com.tortetor.seer.printing;

import com.tortetor.utils.HttpRequest;

import android.util.Log;

import com.tortetor.utils.TorteTor;

import org.json.JSONException;
import org.json.JSONObject;

public final class MockupResponseCallback implements HttpRequest.JsonResponseListener {
    final PrintDesignFragment fragment;
   final PrintProductManager.PrintVariant variant;
   final String designId;
   final PrintProductManager.PrintProduct product;

   MockupResponseCallback(PrintDesignFragment fragment, PrintProductManager.PrintVariant variant, String designId, PrintProductManager.PrintProduct product) {
        this.fragment = fragment;
        this.variant = variant;
        this.designId = designId;
        this.product = product;
    }

   @Override
    public void onResult(String errorMsg, int statusCode, JSONObject mockup) {
        try {
            if (errorMsg == null && statusCode == 200 && mockup != null) {
                // A missing or null "mockup" gives no URL, which shows the missing-URL alert.
                String mockupUrl = mockup.isNull("mockup") ? null : mockup.getString("mockup");
                if (mockupUrl == null) {
                    TorteTor.showLocalizedAlert(this.fragment.getContext(), "ErrorGeneratingDesign-MockupURL", new SetAvailableOnMissingMockupUrl(this.fragment));
                    return;
                }
                Log.e("Download image", "Fetching mockup: " + mockupUrl);
                TorteTor.downloadImage(mockupUrl, new ImageDownloadCallback(fragment, variant, designId, mockupUrl, product));
                return;
            }

            // requireContext throws IllegalStateException when the fragment is detached, so the
            // catch below skips both the alert and the state reset.
            try {
                TorteTor.showLocalizedAlert(
                        this.fragment.requireContext(),
                        "ErrorGeneratingDesign-TorteTorMockup",
                        new SetAvailableOnMockupFailure(this.fragment)
                );

            } catch (IllegalStateException exception) {
                // Ignored when no context is available
            }
        } catch (JSONException exception) {
            // The JSONException is rethrown unchanged and undeclared; the throw keyword only
            // satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(exception);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so this cast does no check at run time.
        throw (T) thrown;
    }
}
