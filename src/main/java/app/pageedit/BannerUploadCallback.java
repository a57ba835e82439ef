/*
 * Handles the reply to a banner upload. A 202 only thanks the user. Any other success caches the
 * sent bitmap, marks the page's banner as present and no longer pending, and saves the page. Both
 * success paths then refresh the hosting activity. Errors may also show a dialog or clear the
 * banner flag.
 */
package app.pageedit;

import com.tortetor.utils.HttpRequest;

import android.content.Context;
import android.graphics.Bitmap;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

class BannerUploadCallback implements HttpRequest.ResponseListener {
    final PageEditFragment fragment;
    /**
     * The bitmap that was uploaded, kept so it can go into the image cache once the upload
     * succeeds.
     */
    final Bitmap bitmap;

    BannerUploadCallback(PageEditFragment fragment, Bitmap bitmap) {
        this.fragment = fragment;
        this.bitmap = bitmap;
    }

    @Override
    public void onSuccess(int status, JSONObject result) {
        if (status == 202) { // Accepted user contribution
            TorteTor.showMessage(fragment.getContext(), "ThanksForContribution");
        } else {
            // The cache key is built from the page id, so id 42 gives "/page/42/banner".
            TorteTor.getInstance().imageCache.put("/page/" + fragment.presenter.page.id + "/banner", bitmap);
            fragment.presenter.page.hasBanner = true;
            fragment.presenter.page.bannerPending = false;
            fragment.presenter.page.save();
        }

        Context context = fragment.getContext();

        if (context == null) return;

        ((BottomNavigationActivity) context).refreshContent();

    }

    @Override
    public void onError(String error, int status, JSONObject result) {
        TorteTor.showMessage(fragment.getContext(), "ThereWasAnError");

        // The generic message above is shown for every error, so a 405 shows both it and this
        // dialog.
        if(status == 405) { // Email not verified
            TorteTor.showErrorDialog(
                    fragment.getContext(),
                    "VerifyEmailNagTitle",
                    "EmailVerificationError"
            );
        } else if(status == 404) {
            fragment.presenter.page.hasBanner = false;
            fragment.presenter.page.save();
        }
    }
}
