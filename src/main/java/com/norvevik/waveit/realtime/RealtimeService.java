/*
 * Android service that owns one RealtimeGateway: it connects on creation, disconnects on
 * destruction, and hands the gateway to bound clients through its binder. Since onCreate runs
 * before onBind, the connection exists before any client can subscribe, which would otherwise
 * throw IllegalStateException.
 */
package com.norvevik.waveit.realtime;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class RealtimeService extends Service {
    private static final String TAG = "RealtimeService";

    private final RealtimeGateway realtimeGateway = new RealtimeGateway();

    private final IBinder realtimeServiceBinder = new RealtimeServiceBinder();

    @Override
    public void onCreate() {
        realtimeGateway.connect();
        Log.d(TAG, "RealtimeService created...");
    }

    @Override
    public void onDestroy() {
        realtimeGateway.disconnect();
        Log.d(TAG, "RealtimeService destroyed...");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return realtimeServiceBinder;
    }

    public class RealtimeServiceBinder extends Binder {
        public RealtimeGateway getRealtimeGateway() {
            return realtimeGateway;
        }
    }
}
