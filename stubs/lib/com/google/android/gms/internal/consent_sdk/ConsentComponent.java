package com.google.android.gms.internal.consent_sdk;

import android.content.Context;

import consent.ConsentController;
import consent.ConsentLoader;
import consent.ConsentUtils;

/**
 * Stand-in for the User Messaging Platform's internal component (consent SDK, not on Maven Central
 * and needing Google Play services) that consent/ConsentUtils reaches. Consent is not required here:
 * the status is NOT_REQUIRED, a consent request succeeds at once and the form closes with no error.
 */
public final class ConsentComponent {
    private static ConsentComponent instance;

    private ConsentComponent() {}

    public static synchronized ConsentComponent get(Context context) {
        if (instance == null) instance = new ConsentComponent();
        return instance;
    }

    /** The consent information (ConsentInformation). */
    public ConsentController getConsentInformation() {
        return new ConsentController() {
            @Override
            public int getStatus() {
                return ConsentController.ConsentStatus.NOT_REQUIRED.ordinal();
            }

            @Override
            public void requestConsent(android.app.Activity activity, consent.ConsentParams params,
                                       SuccessCallback success, ErrorCallback error) {
                success.onSuccess();
            }
        };
    }

    /** The consent form loader. */
    public FormLoader getFormLoader() {
        return new FormLoader();
    }

    public static final class FormLoader {
        /** Hands over a form that, shown, is dismissed at once with no error. */
        public void loadForm(ConsentUtils.ConsentInfoCallback loaded, ConsentUtils.FormErrorCallback failed) {
            loaded.onConsentLoaded((activity, callback) -> callback.onError(null));
        }
    }
}
