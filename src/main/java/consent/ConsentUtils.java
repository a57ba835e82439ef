package consent;

import android.content.Context;

import com.google.android.gms.internal.consent_sdk.ConsentComponent;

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
        return ConsentComponent.get(context).getConsentInformation();
    }

    public static void loadConsent(Context context, ConsentInfoCallback consentInfoCallback, FormErrorCallback formErrorCallback) {
        ConsentComponent.get(context).getFormLoader().loadForm(consentInfoCallback, formErrorCallback);
    }

}
