/*
 * Pairs entry points for client operations with continuation methods that deferred work calls
 * back. ConnectAuthorization calls acceptConnection once the listener answers.
 * PublishAuthorization calls distributePublish once the decision is set.
 */
package com.sylador.server;

/**
 * Handles the operations of clients; deferred answers (authorization, subscription sink) come back
 * through the handler that a request's context carries.
 */
public interface MessageHandler {

    void onConnect(Request request, SessionManager sessionManager);

    /**
     * ConnectAuthorization.authorize calls this after it has stored the authorized flag and the
     * reason on the request.
     */
    void acceptConnection(Request request, SessionManager sessionManager);

    void updateEntitlementToken(Request request, EntitlementUpdate entitlementUpdate);

    void onSubscribe(Request request, SessionManager sessionManager);

    void sendSubscriptionMessage(Request request, SessionManager sessionManager);

    void finishConnectionRate(Request request, SessionManager sessionManager);

    void subscribeAuthorized(Request request, SessionManager sessionManager);

    void onUnsubscribe(Request request, SessionManager sessionManager);

    void onPublish(Request request, SessionManager sessionManager);

    /**
     * PublishAuthorization.sendResponse calls this after setAllowed has stored the decision on the
     * request.
     */
    void distributePublish(Request request, SessionManager sessionManager);

    void onPing(Request request, SessionManager sessionManager);

    void subscribeChannel(Request request, SessionManager sessionManager);

    void subscribeAllowedTopics(Request request, SessionManager sessionManager);

    void onDisconnect(Request request, SessionManager sessionManager);
}
