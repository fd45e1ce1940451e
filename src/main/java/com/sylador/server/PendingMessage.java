/*
 * Holds one message with the session and request context it belongs to, so that a subscription can
 * be made later with everything it needs. All three references are fixed at construction.
 */
package com.sylador.server;

/**
 * One subscription of a batch waiting to be made.
 */
public class PendingMessage {

    private final Message message;
    private final Session session;
    private final Request.Context context;

    public PendingMessage(Message message, Session session, Request.Context context) {
        this.message = message;
        this.session = session;
        this.context = context;
    }

    public Message getMessage() {
        return message;
    }

    public Session getSession() {
        return session;
    }

    public Request.Context getContext() {
        return context;
    }
}
