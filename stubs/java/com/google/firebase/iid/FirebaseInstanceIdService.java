/*
 * Stand-in for FirebaseInstanceIdService, which no firebase-iid the registry serves still has:
 * only the members this app uses.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that the manifest starts for the token-refresh action
 * (com.google.firebase.INSTANCE_ID_EVENT). Each start calls
 * onTokenRefresh, which subclasses override to pick up the new token with
 * FirebaseInstanceId.getInstance().getToken(), and then the service stops itself.
 */
public class FirebaseInstanceIdService extends Service {

    /**
     * Called on the main thread each time the service is started.
     */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // This runs on the main thread, whereas Firebase calls onTokenRefresh on a background
            // thread.
            onTokenRefresh();
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
