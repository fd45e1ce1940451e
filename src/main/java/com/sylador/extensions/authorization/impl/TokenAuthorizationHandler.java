/*
 * Queues authorization requests from callers and hands them, one at a time, to an authorization
 * listener running on a single daemon worker thread. The constructor loads that listener with
 * ServiceLoader from an addon jar, and ends the process with exit status 99 if the jar cannot be
 * loaded or contains no implementation. The static factory starts the thread. offer enqueues a
 * request and returns at once; run takes each request and routes it by type to the matching
 * listener callback. dispose calls the listener's onDispose and then interrupts the thread so the
 * loop ends.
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

public class TokenAuthorizationHandler extends Thread implements AuthorizationHandler{

    private final Logger LOGGER = Logger.getLogger(TokenAuthorizationHandler.class);
    /**
     * Unbounded queue shared between callers of offer and the worker thread, so offer never blocks
     * and requests are handled in arrival order.
     */
    private final BlockingQueue<AuthorizationRequest> queue = new LinkedBlockingQueue<>();

    /**
     * Set in the constructor from the first provider found; init and dispose check it for null
     * before calling it.
     */
    private SylaDorAuthorizationListener extension = null;

    private TokenAuthorizationHandler(){
        setDaemon(true);
        setName("TokenAuthorizationHandler");

        // A null loader means the addon jar could not be loaded, which ends the process with exit
        // status 99, the same outcome as finding no provider below.
        URLClassLoader classLoader = ServerHelper.loadAddon("authorization-jwt/authorization.jar");
        if(classLoader == null){
            LOGGER.error("Fatal error: failed to load authorization jwt addon extension, must implement " + SylaDorAuthorizationListener.class.getName() + ". No authorization jwt extension found. Does authorization.jar exist in the folder 'addons/authorization-jwt' of your Kafkorama Gateway installation?");
            System.exit(99);
        }

        ServiceLoader<SylaDorAuthorizationListener> extensionLoader = ServiceLoader.load(SylaDorAuthorizationListener.class, classLoader);
        // Only the first provider is used; the second iterator() call yields that same provider
        // again because ServiceLoader caches the ones it has already instantiated.
        if (extensionLoader.iterator().hasNext()) {
            extension = extensionLoader.iterator().next();
            LOGGER.info("authorization jwt addon extension loaded from authorization-jwt/authorization.jar.");
        }else{
            LOGGER.error("Fatal error: failed to load authorization jwt addon extension, must implement " + SylaDorAuthorizationListener.class.getName() + ". No authorization jwt extension found. Does authorization.jar exist in the folder 'addons/authorization-jwt' of your Kafkorama Gateway installation?");
            System.exit(99);
        }
    }

    /**
     * Blocks on take until a request arrives, and handles requests strictly one after another on
     * this thread.
     */
    public void run() {
        while(true) {
            // dispose sets this flag, so the loop returns either here or on the next pass after
            // take throws InterruptedException.
            if (isInterrupted()) {
                if (LOGGER.isInfoEnabled()) LOGGER.info(getName() + " interrupted, exiting now");
                return;
            }

            AuthorizationRequest request = null;
            // Catching Throwable keeps the worker alive when a listener callback or a cast fails;
            // the error is logged with the request and the loop moves on to the next request.
            try {
                request = queue.take();
                if (request != null) {
                    handle(request);
                }
            } catch (Throwable e) {
                if (LOGGER.isInfoEnabled())
                    LOGGER.info("[token authorization] Exception : " + e.getMessage() + " , " + request, e);
                // restore the interrupt flag cleared by take() so the loop can exit
                if (e instanceof InterruptedException) {
                    interrupt();
                }
            }
        }
    }

    /**
     * Casts the request to the event interface that matches its type, so a request must implement
     * that interface; otherwise the ClassCastException is caught and logged in run. Any type
     * outside these five is only logged.
     */
    private void handle(AuthorizationRequest request){
        switch (request.getAuthorizationType()){
            case SUBSCRIBE: {
                extension.onClientSubscribe((EventSubscribe)request);
                break;
            }
            case PUBLISH: {
                extension.onClientPublish((EventPublish) request);
                break;
            }
            case CONNECT: {
                extension.onClientConnect((EventConnect)request);
                break;
            }
            case DISCONNECT: {
                extension.onClientDisconnect((EventDisconnect)request);
                break;
            }
            case UPDATE_TOKEN: {
                extension.onClientUpdateToken((EventUpdateToken)request);
                break;
            }

            default:{
                LOGGER.info("[token authorization] Error, no implementation for: " + request.getAuthorizationType());
            }
        }
    }

    @Override
    public AuthorizationHandler.AuthorizationType offer(AuthorizationRequest data) {
        // Always returns CUSTOM because the outcome is not known yet; the listener handles the
        // request later on the worker thread.
        queue.offer(data);
        return AuthorizationHandler.AuthorizationType.CUSTOM;
    }

    @Override
    public void init() {
        if(extension != null){
            extension.onInit();
        }
    }

    @Override
    public void dispose() {
        if(extension != null){
            extension.onDispose();
        }

        // Interrupting after onDispose stops the loop, and requests still in the queue are not
        // handled.
        interrupt();
    }

    @Override
    public AuthorizationHandler.AuthorizationType getAuthorizationType() {
        return AuthorizationHandler.AuthorizationType.CUSTOM;
    }

    /**
     * The constructor is private, so this factory is the only way to create a handler, and it
     * starts the thread before returning so offered requests get processed.
     */
    public static AuthorizationHandler newTokenAuthorizationHandler() {
        TokenAuthorizationHandler handler = new TokenAuthorizationHandler();
        handler.start();
        return handler;
    }
}
