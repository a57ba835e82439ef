/*
 * Handles the reply to clearing a page's draft. On success it shows a success message, drops the
 * draft and its flag from the local page, saves it and reloads the presenter.
 */
package app.pageedit;

import com.tortetor.utils.HttpRequest;

import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

class ClearCallback implements HttpRequest.ResponseListener {
    final PageEditFragment fragment;

    ClearCallback(PageEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(int status, JSONObject result) {
        TorteTor.showMessage(fragment.getContext(), "Success");

        fragment.presenter.page.draft = null;
        fragment.presenter.page.hasDraft = false;
        fragment.presenter.page.save();

        fragment.presenter.reload();
    }

    @Override
    public void onError(String error, int status, JSONObject result) {
        // Any 4xx status, 400 through 499, is reported as not authorised; every other status,
        // including 5xx, is reported as a server error.
        if ((400 <= status) && (status < 500)) {
            TorteTor.showMessage(
                    fragment.getContext(),
                    "NotAuthorised"
            );
        } else {
            TorteTor.showMessage(
                    fragment.getContext(),
                    "ServerError"
            );
        }
    }
}
