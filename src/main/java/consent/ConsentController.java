package consent;

import android.app.Activity;

public interface ConsentController {

    int getStatus();

    void requestConsent(
            Activity activity,
            ConsentParams params,
            SuccessCallback success,
            ErrorCallback error
    );

    interface SuccessCallback{
        void onSuccess();
    }
    interface ErrorCallback {
        void onError(FormError error);
    }

    enum ConsentStatus{
        UNKNOWN,
        NOT_REQUIRED,
        REQUIRED
    }
}
