/*
 * Records a note edit in the local page after a 200 reply, saves the page and refreshes the
 * hosting BottomNavigationActivity. Any other success status only shows the thank-you message and
 * leaves the note unchanged. Errors show the verification dialog on 405 and the generic message
 * otherwise.
 */
package app.pageedit;

import com.tortetor.utils.HttpRequest;

import android.content.Context;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

class NoteUpdateCallback implements HttpRequest.ResponseListener {
    final PageEditFragment fragment;
    final String note;

    NoteUpdateCallback(PageEditFragment fragment, String note) {
        this.fragment = fragment;
        this.note = note;
    }

    @Override
    public void onSuccess(int status, JSONObject result) {
        if (status == 200) {
            fragment.presenter.page.note = note;

            // "" is turned into null before saving, while "Draft" is kept. A null note would make
            // equals throw.
            if (note.equals("")) fragment.presenter.page.note = null;

            fragment.presenter.page.save();

            Context context = fragment.getContext();

            // With no context the refresh is skipped, but the note is already saved.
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
