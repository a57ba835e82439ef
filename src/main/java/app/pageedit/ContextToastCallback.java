/*
 * Shows a success message when the request succeeds and the generic error message when it fails;
 * no page state is touched.
 */
package app.pageedit;

import com.tortetor.utils.HttpRequest;

import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

class ContextToastCallback implements HttpRequest.ResponseListener {
    final PageEditFragment fragment;

    ContextToastCallback(PageEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(int status, JSONObject result) {
        // With no context the fragment is detached, so nothing is shown.
        if (fragment.getContext() == null) return;
        TorteTor.showMessage(fragment.getContext(), "Success");
    }

    @Override
    public void onError(String error, int status, JSONObject result) {
        TorteTor.showMessage(fragment.getContext(), "ThereWasAnError");
    }
}
