package consent;

import android.content.Context;

import U2.a_2;

public abstract class ConsentUtils {

    /** Receives the loaded {@link ConsentLoader}. */
    public interface ConsentInfoCallback {
        void onConsentLoaded(ConsentLoader consentLoader);
    }

    /** Receives a {@link FormError}. */
    public interface FormErrorCallback {
        void onFormError(FormError formError);
    }

    public static ConsentController getConsentInformation(Context context) {
        return a_2.a(context).b();
    }

    public static void loadConsent(Context context, ConsentInfoCallback consentInfoCallback, FormErrorCallback formErrorCallback) {
        a_2.a(context).c().b(consentInfoCallback, formErrorCallback);
    }

}
