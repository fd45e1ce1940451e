/*
 * Drains one queue on one daemon thread, taking batches and single requests in submit order and
 * finishing each through the MessageHandler held by its context. The submit methods only enqueue,
 * so callers do not wait for subscription work. Interrupting the thread ends the loop.
 */
package com.sylador.server;

import com.sylador.server.logger.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Makes subscriptions on a thread of its own when the server is not in direct mode: each batch or request
 * is completed through the handler its context carries.
 */
public class SubscriptionSink extends Thread {

    private final Logger logger = Logger.getLogger(SubscriptionSink.class);
    /**
     * Has no set capacity, so offer does not block the submitting thread.
     */
    private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
    private final SessionManager sessionManager;

    public SubscriptionSink(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
        setName("SubscriptionSink");
        setDaemon(true);
    }

    public void submitBatch(SubscriptionBatch batch) {
        queue.offer(batch);
    }

    public void submitRequest(SubscriptionRequest request) {
        queue.offer(request);
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                Object next = queue.take();
                if (next instanceof SubscriptionBatch) {
                    complete((SubscriptionBatch) next);
                } else {
                    // Only the two submit methods fill the queue, so anything that is not a batch
                    // is a SubscriptionRequest.
                    complete((SubscriptionRequest) next);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void complete(SubscriptionBatch batch) {
        Session session = batch.getSession();
        // A batch whose session disconnected after it was queued is dropped without sending
        // anything.
        if (batch.isCancelled()) {
            return;
        }
        MessageHandler handler = batch.getContext().getHandler();
        try {
            for (PendingMessage msg : batch.getPendingMessages()) {
                handler.sendSubscriptionMessage(Request.forSubscription(msg.getMessage(), msg.getSession(), msg.getContext()), sessionManager);
            }
            handler.finishConnectionRate(Request.forSession(session, batch.getContext()), sessionManager);
        } catch (RuntimeException e) {
            batch.fail(e);
            session.getChannel().close();
        }
    }

    private void complete(SubscriptionRequest request) {
        Channel channel = request.getChannel();
        Session session = channel.getSession();
        // The channel may not have a session yet, or may no longer have one; such a request is
        // logged and dropped.
        if (session == null) {
            logger.info("Subscribe channel request without a session - ignored, " + channel);
            return;
        }
        Message message = new Message(channel);
        message.setHeader(HeaderKey.SUBJECT, request.getSubject());
        channel.getContext().getHandler().sendSubscriptionMessage(Request.forSubscription(message, session, channel.getContext()), sessionManager);
    }
}
