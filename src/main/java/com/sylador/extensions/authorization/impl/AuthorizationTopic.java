/*
 * Pairs one topic, and optionally the message sent to it, with a per-topic allow decision that an
 * authorization step fills in.
 */
package com.sylador.extensions.authorization.impl;

import com.sylador.server.Message;

public class AuthorizationTopic {
    private String topic;
    private Message message;
    /**
     * Starts false, so isAllowed reports false for any topic whose decision was never set.
     */
    private boolean allowed;

    public AuthorizationTopic(String topic) {
        // The one-argument form leaves the message null, so getMessage returns null for such
        // topics.
        this(topic,null);
    }

    public AuthorizationTopic(String topic,Message message) {
        this.topic = topic;
        this.message = message;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public boolean isAllowed() {
        return this.allowed;
    }

    public String getTopic() {
        return this.topic;
    }

    public Message getMessage() {
        return this.message;
    }

    @Override
    public String toString() {
        return topic;
    }
}
