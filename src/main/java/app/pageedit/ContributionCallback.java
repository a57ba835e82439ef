/*
 * Handles the reply to a contribution sent through a PageEditFragment.ContributeAction, reaching
 * the fragment and its presenter through that action. A 202 thanks the user; any other success
 * status, such as 200, reloads the presenter instead.
 */
package app.pageedit;

import com.tortetor.utils.HttpRequest;

import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

class ContributionCallback implements HttpRequest.ResponseListener {
    /**
     * The action that sent the request. Its fragment supplies the context for messages and the
     * presenter to reload.
     */
    final PageEditFragment.ContributeAction action;

    ContributionCallback(PageEditFragment.ContributeAction action) {
        this.action = action;
    }

    @Override
    public void onSuccess(int status, JSONObject result) {
        if (status == 202) { // Accepted user contribution
            TorteTor.showMessage(action.fragment.getContext(), "ThanksForContribution");
        } else {
            action.fragment.presenter.reload();
        }
    }

    @Override
    public void onError(String error, int status, JSONObject result) {
        // A 405 shows the email verification dialog; any other error the generic message.
        if (status == 405) {  // Email not verified
            TorteTor.showErrorDialog(action.fragment.getContext(), "VerifyEmailNagTitle", "EmailVerificationError");
        } else {
            TorteTor.showMessage(action.fragment.getContext(), "ThereWasAnError");
        }
    }
}
