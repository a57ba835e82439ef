/*
 * On a successful unpublish, clears the local page's published flag, saves the page and updates
 * the presenter's view. If the fragment still has a context, refreshAndNotify then runs on the
 * activity's UI thread. Errors show the generic message.
 */
package app.pageedit;

import com.tortetor.utils.HttpRequest;

import android.content.Context;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

class UnpublishCallback implements HttpRequest.ResponseListener {
    final PageEditFragment fragment;

    UnpublishCallback(PageEditFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Refreshes the activity and shows the success message. It reads the fragment's context again
     * when it runs, so the fragment must still be attached to a BottomNavigationActivity at that
     * point.
     */
    private void refreshAndNotify() {
        ((BottomNavigationActivity) fragment.getContext()).refreshContent();

        TorteTor.showMessage(fragment.getContext(), "Success");
    }

    @Override
    public void onSuccess(int status, JSONObject result) {
        fragment.presenter.page.published = false;
        fragment.presenter.page.save();

        fragment.presenter.updateView();

        Context context = fragment.getContext();

        if(context == null) return;

        ((BottomNavigationActivity) context).runOnUiThread(this::refreshAndNotify);
    }

    @Override
    public void onError(String error, int status, JSONObject result) {
        TorteTor.showMessage(fragment.getContext(), "ThereWasAnError");
    }
}
