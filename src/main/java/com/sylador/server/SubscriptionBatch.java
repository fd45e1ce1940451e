package com.sylador.server;

import com.sylador.extensions.audit.impl.Audit;
import com.sylador.server.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscriptions of one subscribe request of a session. It is cancelled when the session disconnects
 * before the batch is made, and failed when making it threw.
 */
public class SubscriptionBatch {

    private final Session session;
    private final Request.Context context;
    private final Logger logger;
    private final List<PendingMessage> pendingMessages = new ArrayList<>();
    private volatile boolean failed;

    public SubscriptionBatch(Session session, Request.Context context, Audit audit, Logger logger) {
        this.session = session;
        this.context = context;
        this.logger = logger;
    }

    public void add(Message message) {
        pendingMessages.add(new PendingMessage(message, session, context));
    }

    public List<PendingMessage> getPendingMessages() {
        return pendingMessages;
    }

    public Session getSession() {
        return session;
    }

    public Request.Context getContext() {
        return context;
    }

    public boolean isCancelled() {
        return session.isDisconnected();
    }

    public boolean hasFailed() {
        return failed;
    }

    public void fail(Throwable cause) {
        failed = true;
        logger.warn("Subscription batch of " + session + " failed", cause);
    }
}
