package com.norvevik.waveit.realtime;

import rx.Observable;

/**
 * Expected order: connect, subscribe to a channel, then bind events on it. Messages from every
 * binding on every channel arrive on the single observable.
 */
public interface RealtimeProvider {

    /**
     * Connect to the provider.
     */
    void connect();

    /**
     * Disconnect from the provider. Use {@link #connect()} to connect again.
     */
    void disconnect();

    /**
     * Method to get the observable of realtime messages.
     * A realtime message is all messages from all channels and events
     * @return the observable of realtime messages
     */
    Observable<RealtimeMessage> getRealtimeObservable();

    /**
     * Method to subscribe to a given channel name.
     * @param channelName - the name of the channel to subscribe
     */
    void subscribeToChannel(String channelName);

    /**
     * Method to unsubscribe to a given channel
     * @param channelName - the name of the channel to unsubscribe
     */
    void unsubscribeToChannel(String channelName);

    /**
     * Method to bind to an event on a given subscribed channel
     * @param channelName - the name of subscribed channel
     * @param event - the event to bind the channel to
     */
    void bindToEvent(String channelName, String event);

    /**
     * Method to unbind to an event on a given subscribed channel
     * @param channelName - the name of subscribed channel
     * @param event - the event to unbind from the channel
     */
    void unbindToEvent(String channelName, String event);
}
