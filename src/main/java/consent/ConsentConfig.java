package consent;

import android.content.Context;

import com.google.android.gms.internal.consent_sdk.EmulatorCheck;
import com.google.android.gms.internal.consent_sdk.TestDeviceId;

import java.util.ArrayList;
import java.util.List;

public class ConsentConfig {

    private final boolean debugMode;
    private final int consentStatus;

    public int getConsentStatus() {
        return consentStatus;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    private ConsentConfig(boolean debugMode, Builder builder) {
        this.debugMode = debugMode;
        consentStatus = builder.consentStatus;
    }

    public static class Builder {
        private final Context appContext;
        private boolean forceDebug;
        private final List testDeviceIds = new ArrayList<>();
        private int consentStatus = 0;

        public Builder(Context appContext) {
            this.appContext = appContext.getApplicationContext();
        }

        public ConsentConfig build() {
            boolean debugMode = EmulatorCheck.isEmulator(true)
                    || testDeviceIds.contains(TestDeviceId.hashedId(appContext))
                    || forceDebug;
            return new ConsentConfig(debugMode, this);
        }
    }

}
