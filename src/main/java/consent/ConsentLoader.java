package consent;

import android.app.Activity;

public interface ConsentLoader {

    void load(
            Activity activity,
            ConsentLoader.LoadCallback loadCallback
    );

    public interface LoadCallback {
        void onError(FormError formError);
    }

}
