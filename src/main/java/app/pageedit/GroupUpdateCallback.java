/*
 * Applies a group change to the local page once the server answers 200: it stores the group, saves
 * the page and refreshes the hosting BottomNavigationActivity. Other success statuses only thank
 * the user. Errors show the verification dialog on 405, or the generic message.
 */
package app.pageedit;

import com.tortetor.utils.HttpRequest;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

class GroupUpdateCallback implements HttpRequest.ResponseListener {
    final PageEditFragment fragment;
    final String group;

    GroupUpdateCallback(PageEditFragment fragment, String group) {
        this.fragment = fragment;
        this.group = group;
    }

    @Override
    public void onSuccess(int status, JSONObject result) {
        if (status == 200) {
            fragment.presenter.page.group = group;

            // An empty group is cleared to null instead of being stored as "".
            if (group.equals("")) fragment.presenter.page.group = null;

            fragment.presenter.page.save();

            // The refresh needs an attached fragment; the page is saved either way.
            if (fragment.getContext() != null) {
                ((BottomNavigationActivity) fragment.getContext()).refreshContent();
            }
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
