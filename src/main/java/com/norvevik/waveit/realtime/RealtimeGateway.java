/*
 * Thin front for realtime messaging: each gateway builds its own Pusher-backed provider and
 * forwards every call to it unchanged, so callers use channel, event and observable operations
 * without touching the provider.
 */
package com.norvevik.waveit.realtime;

import com.norvevik.waveit.realtime.providers.RealtimePusherProvider;

import rx.Observable;

public class RealtimeGateway {
    private static final String TAG = "RealtimeGateway";

    private RealtimeProvider realtimeProvider;

    public RealtimeGateway() {
        realtimeProvider = new RealtimePusherProvider();
    }

    /**
     * Package-private so that the connection lifecycle stays with RealtimeService; bound clients
     * only subscribe, bind and observe.
     */
    synchronized void connect() {
        realtimeProvider.connect();
    }

    synchronized void disconnect() {
        realtimeProvider.disconnect();
    }

    public void subscribeToChannel(String channelName) {
        realtimeProvider.subscribeToChannel(channelName);
    }

    public void unsubscribeToChannel(String channelName) {
        realtimeProvider.unsubscribeToChannel(channelName);
    }

    public void bindToEvent(String channelName, String event) {
        realtimeProvider.bindToEvent(channelName, event);
    }

    public void unbindToEvent(String channelName, String event) {
        realtimeProvider.unbindToEvent(channelName, event);
    }

    public Observable<RealtimeMessage> getRealtimeObservable() {
        return realtimeProvider.getRealtimeObservable();
    }
}
