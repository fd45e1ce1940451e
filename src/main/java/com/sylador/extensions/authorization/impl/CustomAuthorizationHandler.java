/*
 * Hands client authorization requests to a user-supplied listener on a dedicated daemon thread.
 * offer only enqueues and returns at once. run takes requests one at a time in arrival order and
 * dispatches each one by operation type to the matching listener callback. Instances are created
 * and started through the static factory. init forwards to the listener's onInit, and dispose
 * calls onDispose before interrupting the thread so that run returns.
 */
package com.sylador.extensions.authorization.impl;

import com.sylador.extensions.authorization.v2.SylaDorAuthorizationListener;
import com.sylador.extensions.authorization.v2.client.EventConnect;
import com.sylador.extensions.authorization.v2.client.EventDisconnect;
import com.sylador.extensions.authorization.v2.client.EventPublish;
import com.sylador.extensions.authorization.v2.client.EventSubscribe;
import com.sylador.extensions.authorization.v2.client.EventUpdateToken;
import com.sylador.server.logger.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CustomAuthorizationHandler extends Thread implements AuthorizationHandler {

    private final Logger LOGGER = Logger.getLogger(CustomAuthorizationHandler.class);

    /**
     * This unbounded queue is shared between callers of offer and the worker thread, and it is the
     * only hand-off between them.
     */
    private final BlockingQueue<AuthorizationRequest> queue = new LinkedBlockingQueue<AuthorizationRequest>();

    private SylaDorAuthorizationListener extension = null;

    private CustomAuthorizationHandler(SylaDorAuthorizationListener extension) {
        // As a daemon, the worker does not keep the JVM alive at shutdown.
        setDaemon(true);
        this.extension = extension;
    }

    @Override
    public void run() {
        while (true) {
            if (isInterrupted()) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(getName() + " interrupted, exiting now");
                }
                return;
            }

            AuthorizationRequest r = null;
            try {
                r = queue.take();

                if (r != null) {
                    handle(r);
                }

            } catch (Throwable t) {
                // Any failure from a callback is logged and the loop goes on to the next request.
                // This includes a request that does not implement the event type for its
                // operation.
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Exception : " + t.getMessage() + " , " + r, t);
                }
                // restore the interrupt flag cleared by take() so the loop can exit
                if (t instanceof InterruptedException) {
                    interrupt();
                }
            }
        }
    }

    /**
     * Each case casts to the event type for its operation, so a request must implement the
     * matching Event interface. Callbacks run on the worker thread one after another.
     */
    private void handle(AuthorizationRequest entitlementRequest) {
        switch (entitlementRequest.getAuthorizationType()) {
            case SUBSCRIBE:
                extension.onClientSubscribe((EventSubscribe) entitlementRequest);
                break;
            case PUBLISH:
                extension.onClientPublish((EventPublish) entitlementRequest);
                break;
            case CONNECT:
                extension.onClientConnect((EventConnect) entitlementRequest);
                break;
            case UPDATE_TOKEN:
                extension.onClientUpdateToken((EventUpdateToken) entitlementRequest);
                break;
            case DISCONNECT:
                extension.onClientDisconnect((EventDisconnect) entitlementRequest);
                break;
            default:
                LOGGER.info("Error, no implementation for: " + entitlementRequest.getAuthorizationType());
        }
    }

    @Override
    public AuthorizationHandler.AuthorizationType offer(AuthorizationRequest entitlementRequest) {
        // Returns before the listener sees the request; the decision is made later on the worker
        // thread.
        queue.offer(entitlementRequest);
        return AuthorizationHandler.AuthorizationType.CUSTOM;
    }

    @Override
    public void init() {
        if (extension != null) {
            extension.onInit();
        }
    }

    @Override
    public void dispose() {
        if (extension != null) {
            extension.onDispose();
        }
        // Interrupting after onDispose stops the loop, whether it is blocked in take or between
        // requests.
        interrupt();
    }

    @Override
    public AuthorizationHandler.AuthorizationType getAuthorizationType() {
        return AuthorizationHandler.AuthorizationType.CUSTOM;
    }

    public static AuthorizationHandler newCustomAuthenticateHandler(SylaDorAuthorizationListener extension) {
        // The thread is started before the handler is returned, so requests offered right away are
        // processed.
        CustomAuthorizationHandler h = new CustomAuthorizationHandler(extension);
        h.start();
        return h;
    }
}
