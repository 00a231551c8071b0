/*
 * Implements RealtimeProvider on a Pusher client. Connect creates the client if needed and opens
 * it, subscribe records channels by name, and bind attaches a listener per channel and event that
 * pushes each delivery into a subject. Subscribers get those messages on the Android main thread.
 * The client is static, so all instances share it, while the channel and binding maps belong to
 * each instance. Calls must come in the order connect, subscribe, bind; the public mutators are
 * synchronized on the instance.
 */
package com.norvevik.waveit.realtime.providers;

import android.util.Log;

import com.norvevik.waveit.realtime.Event;
import com.norvevik.waveit.realtime.RealtimeMessage;
import com.norvevik.waveit.realtime.RealtimeProvider;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionStateChange;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

public class RealtimePusherProvider implements RealtimeProvider {
    private static final String TAG = "RealtimePusherProvider";

    /**
     * Static, so one client serves all provider instances; null means not connected, and
     * disconnect on any instance clears it for all of them.
     */
    private static Pusher pusher;
    private final Map<String, Channel> subscribedChannels = new HashMap<>();

    /**
     * A PublishSubject only emits to observers subscribed at that moment, so messages arriving
     * before a subscription are not replayed.
     */
    private final PublishSubject<RealtimeMessage> publishSubject = PublishSubject.create();
    /**
     * One shared view handed to every caller; observeOn moves delivery to the main thread so UI
     * code can consume it directly.
     */
    private final Observable<RealtimeMessage> realtimeMessagesObservable = publishSubject.asObservable()
            .observeOn(AndroidSchedulers.mainThread());

    /**
     * Maps a channel name to the events bound on it, so duplicate binds can be skipped and the
     * original listener found for unbinding. Event does not override equals, so duplicates are
     * found by name in a loop, not by the set.
     */
    private final Map<String, HashSet<Event>> boundEvents = new HashMap<>();

    @Override
    public synchronized void connect() {
        if (pusher == null) {
            initializePusher();
        }
        // Checked again because initializePusher runs first; a second connect call reuses the
        // existing client and calls connect on it again.
        if (pusher != null) {
            pusher.connect(new ConnectionEventListener() {
                @Override
                public void onConnectionStateChange(ConnectionStateChange change) {
                    Log.d(TAG, "State changed to " + change.getCurrentState() +
                            " from " + change.getPreviousState());
                }

                @Override
                public void onError(String message, String code, Exception e) {
                    Log.d(TAG, "There was a problem connecting to Pusher");
                }
            });
        }
    }

    @Override
    public synchronized void disconnect() {
        disconnectPusher();
        // Channels and bindings are forgotten along with the client, so a later connect starts
        // with none.
        subscribedChannels.clear();
        boundEvents.clear();
    }

    @Override
    public Observable<RealtimeMessage> getRealtimeObservable() {
        return realtimeMessagesObservable;
    }

    @Override
    public synchronized void subscribeToChannel(String channelName) {
        if (channelName == null || channelName.isEmpty()) {
            throw new IllegalArgumentException();
        }
        // throwDisconnectedIllegalStateException always throws, so pusher.subscribe below never
        // runs on a null client.
        if (pusher == null) {
            throwDisconnectedIllegalStateException();
        }

        // A name that is already subscribed returns early, so repeated subscribe calls do nothing
        // and the first Channel is kept.
        final Channel subscribedChannel = subscribedChannels.get(channelName);
        if (subscribedChannel != null) {
            return;
        }

        Log.d(TAG, "Subscribing to channel: " + channelName);
        Channel channel = pusher.subscribe(channelName);
        subscribedChannels.put(channelName, channel);
    }

    @Override
    public synchronized void unsubscribeToChannel(String channelName) {
        if (channelName == null || channelName.isEmpty()) {
            throw new IllegalArgumentException();
        }
        if (pusher == null) {
            throwDisconnectedIllegalStateException();
        }

        final Channel subscribedChannel = subscribedChannels.get(channelName);
        if (subscribedChannel == null) {
            return;
        }

        Log.d(TAG, "Unsubscribing to channel: " + channelName);
        pusher.unsubscribe(channelName);
        subscribedChannels.remove(channelName);
    }

    @Override
    public synchronized void bindToEvent(final String channelName, final String eventName) {
        if (channelName == null || channelName.isEmpty()) {
            throw new IllegalArgumentException();
        }
        if (eventName == null || eventName.isEmpty()) {
            throw new IllegalArgumentException();
        }

        // Binding needs a channel from subscribeToChannel on this instance; channels subscribed
        // through another instance on the shared client are not in this map.
        final Channel channel = getSubscribedChannelOrNull(channelName);
        if (channel == null) {
            throw new IllegalStateException("Subscribe to the channel before attempting to bind to an event on that channel");
        }

        // Example: binding show-updated twice on one channel finds the first Event by name here
        // and returns without adding a second listener.
        HashSet<Event> eventList = boundEvents.get(channelName);
        if (eventList != null) {
            for (Event e : eventList) {
                if (e.getName().equals(eventName)) {
                    Log.d(TAG, "Not rebinding to {channel, event}: {" +
                            channelName + ", " + eventName + "}");
                    return;
                }
            }
        }

        Log.d(TAG, "Binding to {channel, event}: {" +
                channelName + ", " + eventName + "}");

        // The listener uses the channel and event names Pusher passes in, which shadow the method
        // parameters, and forwards the raw data unparsed.
        SubscriptionEventListener listener = new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, String data) {
                final RealtimeMessage realtimeMessage = new RealtimeMessage(channelName, eventName, data);

                Log.d(TAG, "Received realtime message: " + realtimeMessage.toString());
                publishSubject.onNext(realtimeMessage);
            }
        };
        channel.bind(eventName, listener);

        if (eventList == null) {
            eventList = new HashSet<>();
            boundEvents.put(channelName, eventList);
        }
        eventList.add(new Event(eventName, listener));
    }

    @Override
    public synchronized void unbindToEvent(final String channelName, final String eventName) {
        if (channelName == null || channelName.isEmpty()) {
            throw new IllegalArgumentException();
        }
        if (eventName == null || eventName.isEmpty()) {
            throw new IllegalArgumentException();
        }

        final Channel channel = getSubscribedChannelOrNull(channelName);
        if (channel == null) {
            throw new IllegalStateException("Subscribe to the channel before attempting to bind to an event on that channel");
        }

        // The name lookup finds the stored Event, whose listener instance must be the one passed
        // to channel.unbind.
        HashSet<Event> eventList = boundEvents.get(channelName);
        if (eventList != null) {
            for (Event e : eventList) {
                if (e.getName().equals(eventName)) {
                    Log.d(TAG, "unbinding to {channel, event}: {" +
                            channelName + ", " + eventName + "}");
                    channel.unbind(e.getName(), e.getListener());
                    // Returning right after the removal stops iteration over the changed set,
                    // which would otherwise risk ConcurrentModificationException.
                    eventList.remove(e);
                    return;
                }
            }
        }
        Log.d(TAG, "Not unbinding to {channel, event}: {" +
                channelName + ", " + eventName + "}");

    }

    /**
     * disconnectPusher first drops any existing client; when called from connect the client is
     * already null, so it does nothing there.
     */
    private synchronized void initializePusher() {
        disconnectPusher();
        PusherOptions options = new PusherOptions();
        options.setCluster("us2");
        // Setting the waveit.realtime.host system property redirects to that host over an
        // unencrypted websocket, on waveit.realtime.port, or on 80 when that property is unset.
        if (System.getProperty("waveit.realtime.host") != null) {
            options.setHost(System.getProperty("waveit.realtime.host"));
            options.setWsPort(Integer.getInteger("waveit.realtime.port", 80));
            options.setEncrypted(false);
        }
        pusher = new Pusher("YOUR_PUSHER_APP_KEY", options);
    }

    private synchronized void disconnectPusher() {
        if (pusher != null) {
            pusher.disconnect();
            pusher = null;
        }
    }

    private Channel getSubscribedChannelOrNull(String channelName) {
        return subscribedChannels.get(channelName);
    }

    private void throwDisconnectedIllegalStateException() {
        throw new IllegalStateException("Call connect() before attempting to subscribe");
    }

}
