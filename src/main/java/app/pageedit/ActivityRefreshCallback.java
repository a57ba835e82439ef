/*
 * On success, asks the hosting BottomNavigationActivity to refresh its content; on error, shows
 * the generic error message. Page state is never changed.
 */
package app.pageedit;

import com.tortetor.utils.HttpRequest;

import android.content.Context;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

class ActivityRefreshCallback implements HttpRequest.ResponseListener {
    final PageEditFragment fragment;

    ActivityRefreshCallback(PageEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(int status, JSONObject result) {
        Context context = fragment.getContext();

        // A detached fragment has no context, so the refresh is skipped; a non-null context must
        // be a BottomNavigationActivity or the cast throws.
        if (context == null) return;

        ((BottomNavigationActivity) context).refreshContent();
    }

    @Override
    public void onError(String error, int status, JSONObject result) {
        TorteTor.showMessage(fragment.getContext(), "ThereWasAnError");
    }
}
