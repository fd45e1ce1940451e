package com.sylador.server;

/**
 * A subscription of the session of a channel to one subject.
 */
public class SubscriptionRequest {

    private final String subject;
    private final Channel channel;

    public SubscriptionRequest(String subject, Channel channel) {
        this.subject = subject;
        this.channel = channel;
    }

    public String getSubject() {
        return subject;
    }

    public Channel getChannel() {
        return channel;
    }
}
