/*
 * Runs the portal authorization listener on its own daemon thread, loading it from an add-on jar
 * at construction. The constructor loads the jar and takes the first listener provider found
 * through ServiceLoader. If either step fails, it ends the process with status 99. After that it
 * works as a queue-backed dispatcher: offer enqueues, run takes requests in arrival order and
 * calls the listener callback for each operation, and dispose calls onDispose and then interrupts
 * the thread.
 */
package com.sylador.extensions.authorization.impl;

import com.sylador.extensions.authorization.v2.SylaDorAuthorizationListener;
import com.sylador.extensions.authorization.v2.client.EventConnect;
import com.sylador.extensions.authorization.v2.client.EventDisconnect;
import com.sylador.extensions.authorization.v2.client.EventPublish;
import com.sylador.extensions.authorization.v2.client.EventSubscribe;
import com.sylador.extensions.authorization.v2.client.EventUpdateToken;
import com.sylador.server.ServerHelper;
import com.sylador.server.logger.Logger;

import java.net.URLClassLoader;
import java.util.ServiceLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class HubAuthorizationHandler extends Thread implements AuthorizationHandler {

    private final Logger LOGGER = Logger.getLogger(HubAuthorizationHandler.class);

    private final BlockingQueue<AuthorizationRequest> queue = new LinkedBlockingQueue<AuthorizationRequest>();

    private SylaDorAuthorizationListener extension = null;

    private HubAuthorizationHandler() {
        setDaemon(true);
        // This fixed thread name appears in the interrupt log line written by run.
        setName("PortalAuthorizationHandler");

        // A null result is treated as the jar being absent.
        URLClassLoader userClassLoader = ServerHelper.loadAddon("authorization-portal/authorization.jar");

        if (userClassLoader == null) {
            LOGGER.error("Fatal error: failed to load portal authorization extension, must implement " + SylaDorAuthorizationListener.class.getName() + ". No authorization portal extension found. Does authorization.jar exist in the folder 'addons/authorization-portal' of your Kafkorama gateway installation?");
            // Exit status 99 ends the whole server process rather than letting it start without
            // portal authorization.
            System.exit(99);
        }

        ServiceLoader<SylaDorAuthorizationListener> extensionLoader = ServiceLoader.load(SylaDorAuthorizationListener.class, userClassLoader);
        // Only the first provider is used; any further implementations listed in the jar are
        // ignored.
        if (extensionLoader.iterator().hasNext()) {
            extension = extensionLoader.iterator().next();
            LOGGER.info("authorization portal extension loaded from authorization-portal/authorization.jar.");
        } else {
            LOGGER.error("Fatal error: failed to load portal authorization extension, must implement " + SylaDorAuthorizationListener.class.getName() + ". No authorization portal extension found. Does authorization.jar exist in the folder 'addons/authorization-portal' of your Kafkorama gateway installation?");
            System.exit(99);
        }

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
                // A callback failure, or a request that doesn't match its event type, is logged
                // with the portal prefix and the loop continues.
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("[portal authorization] Exception : " + t.getMessage() + " , " + r, t);
                }
                // restore the interrupt flag cleared by take() so the loop can exit
                if (t instanceof InterruptedException) {
                    interrupt();
                }
            }
        }
    }

    /**
     * This is the same dispatch as in the custom handler: the cast in each case requires the
     * request to implement that operation's event interface.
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
                LOGGER.info("[portal authorization] Error, no implementation for: " + entitlementRequest.getAuthorizationType());
        }
    }

    @Override
    public AuthorizationHandler.AuthorizationType offer(AuthorizationRequest entitlementRequest) {
        // Returns at once with CUSTOM, the same kind the custom handler reports; the listener sees
        // the request later on the worker thread.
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
        // onDispose runs before the interrupt, so the listener can be disposed while the worker is
        // still handling a request.
        interrupt();
    }

    @Override
    public AuthorizationHandler.AuthorizationType getAuthorizationType() {
        return AuthorizationHandler.AuthorizationType.CUSTOM;
    }

    public static AuthorizationHandler newHubAuthorizationHandler() {
        // Construction may end the process if loading fails; otherwise the thread is started
        // before the handler is returned.
        HubAuthorizationHandler h = new HubAuthorizationHandler();
        h.start();
        return h;
    }
}
