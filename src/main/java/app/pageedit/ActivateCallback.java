/*
 * Handles the server's reply to a page activation request. On success it marks the presenter's
 * page activated, saves the page and reloads the presenter; on failure it only shows the generic
 * error message.
 */
package app.pageedit;

import com.tortetor.utils.HttpRequest;

import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

class ActivateCallback implements HttpRequest.ResponseListener {
    final PageEditFragment fragment;

    ActivateCallback(PageEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(int status, JSONObject result) {
        fragment.presenter.page.activated = true;
        fragment.presenter.page.save();

        fragment.presenter.reload();
    }

    @Override
    public void onError(String error, int status, JSONObject result) {
        TorteTor.showMessage(fragment.getContext(), "ThereWasAnError");
    }
}
