/*
 * Pairs an event name with the listener bound for it, so the exact listener instance can be handed
 * back to the channel when unbinding.
 */
package com.norvevik.waveit.realtime;

import com.pusher.client.channel.SubscriptionEventListener;

public class Event {

    private String name;
    private SubscriptionEventListener listener;

    public Event(String name, SubscriptionEventListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public SubscriptionEventListener getListener() {
        return listener;
    }
}
