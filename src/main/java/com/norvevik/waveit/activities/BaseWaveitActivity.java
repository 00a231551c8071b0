/*
 * Keeps a screen bound to RealtimeService from onStart to onStop and passes realtime messages on
 * to subclasses. Once the connection arrives, onConfigureRealtimeGateway stores the gateway and
 * subscribes to its observable, and each message then goes to onRealtimeMessageReceived. Both
 * onStop and a lost connection drop the subscription and the gateway, so realtimeGateway is null
 * whenever no binding is live.
 */
package com.norvevik.waveit.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

import com.norvevik.waveit.realtime.RealtimeGateway;
import com.norvevik.waveit.realtime.RealtimeMessage;
import com.norvevik.waveit.realtime.RealtimeService;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Screen bound to the RealtimeService while it is shown. Once bound, the gateway is handed to
 * onConfigureRealtimeGateway and every realtime message reaches onRealtimeMessageReceived.
 */
public abstract class BaseWaveitActivity extends AppCompatActivity {

    protected RealtimeGateway realtimeGateway;
    private Subscription realtimeSubscription;

    private final ServiceConnection realtimeServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only holds for a binder of RealtimeService's own binder class, which a bind
            // within the same process gives.
            onConfigureRealtimeGateway(((RealtimeService.RealtimeServiceBinder) service).getRealtimeGateway());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            releaseRealtimeGateway();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, RealtimeService.class), realtimeServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // An explicit unbind does not call onServiceDisconnected, so the subscription is released
        // here first. Releasing twice does no harm because of the null checks.
        releaseRealtimeGateway();
        unbindService(realtimeServiceConnection);
        super.onStop();
    }

    /**
     * A subclass that overrides this must call super, or no subscription is made and onStop has
     * nothing to release.
     */
    protected void onConfigureRealtimeGateway(RealtimeGateway gateway) {
        realtimeGateway = gateway;
        realtimeSubscription = gateway.getRealtimeObservable().subscribe(new Action1<RealtimeMessage>() {
            @Override
            public void call(RealtimeMessage message) {
                onRealtimeMessageReceived(message);
            }
        });
    }

    protected void onRealtimeMessageReceived(RealtimeMessage message) {
    }

    private void releaseRealtimeGateway() {
        if (realtimeSubscription != null) {
            realtimeSubscription.unsubscribe();
            realtimeSubscription = null;
        }
        realtimeGateway = null;
    }
}
