/*
 * On a successful publish, marks the local page published, saves it and updates the presenter's
 * view. Then, if the fragment still has a context, it refreshes the activity and shows a success
 * message. Errors show the generic message.
 */
package app.pageedit;

import com.tortetor.utils.HttpRequest;

import android.content.Context;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

class PublishCallback implements HttpRequest.ResponseListener {
    final PageEditFragment fragment;

    PublishCallback(PageEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(int status, JSONObject result) {
        fragment.presenter.page.published = true;
        fragment.presenter.page.save();

        fragment.presenter.updateView();

        Context context = fragment.getContext();

        if (context == null) return;

        ((BottomNavigationActivity) context).runOnUiThread(() -> {
            ((BottomNavigationActivity) context).refreshContent();

            TorteTor.showMessage(context, "Success");
        });
    }

    @Override
    public void onError(String error, int status, JSONObject result) {
        TorteTor.showMessage(fragment.getContext(), "ThereWasAnError");
    }
}
