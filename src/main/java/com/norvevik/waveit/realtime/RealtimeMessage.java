/*
 * Immutable value for one realtime delivery: the channel and event it arrived on and its raw data
 * string, built by the provider's listener and emitted to observers.
 */
package com.norvevik.waveit.realtime;

public class RealtimeMessage {

    private final String channel;
    private final String event;
    private final String message;

    public RealtimeMessage(String channel, String event, String message) {
        this.channel = channel;
        this.event = event;
        this.message = message;
    }


    public String getChannel() {
        return channel;
    }

    public String getEvent() {
        return event;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Used in the provider's log line for each received message.
     */
    @Override
    public String toString() {
        return "RealtimeMessage{" +
                "channel='" + channel + '\'' +
                ", event='" + event + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
