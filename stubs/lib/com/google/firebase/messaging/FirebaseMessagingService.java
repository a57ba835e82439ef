// Stand-in for com.google.firebase:firebase-messaging's FirebaseMessagingService (Google's Maven only,
// not reachable here, and no push service under Robolectric): a plain Service whose callbacks
// the app's FBMessagingService overrides.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
