/*
 * Stores a confirmed subtitle in the local page when the reply status is 200, saves the page and
 * refreshes the hosting activity. Other success statuses only thank the user. Errors show the
 * verification dialog on 405, else the generic message.
 */
package app.pageedit;

import com.tortetor.utils.HttpRequest;

import android.content.Context;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

class SubtitleUpdateCallback implements HttpRequest.ResponseListener {
    final PageEditFragment fragment;
    final String subtitle;

    SubtitleUpdateCallback(PageEditFragment fragment, String subtitle) {
        this.fragment = fragment;
        this.subtitle = subtitle;
    }

    @Override
    public void onSuccess(int status, JSONObject result) {
        if (status == 200) {
            // The subtitle is stored exactly as sent, so an empty string stays "" rather than
            // becoming null as the caption or footer would.
            fragment.presenter.page.subtitle = subtitle;
            fragment.presenter.page.save();

            Context context = fragment.getContext();

            // A detached fragment skips only the refresh, because the save has already run.
            if (context == null) return;

            ((BottomNavigationActivity) context).refreshContent();
        } else {
            TorteTor.showMessage(fragment.getContext(), "ThanksForContribution");
        }
    }

    @Override
    public void onError(String error, int status, JSONObject result) {
        if (status == 405) { // Email not verified
            TorteTor.showErrorDialog(fragment.getContext(), "VerifyEmailNagTitle", "EmailVerificationError");
        } else {
            TorteTor.showMessage(fragment.getContext(), "ThereWasAnError");
        }
    }
}
