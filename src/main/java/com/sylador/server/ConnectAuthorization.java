/*
 * Carries a client's connect through the authorization listener. When the listener answers, it
 * hands the request back to the handler in the request's context, which finishes the connection.
 */
package com.sylador.server;

import com.sylador.extensions.authorization.impl.AuthorizationRequest;
import com.sylador.extensions.authorization.v2.client.EventConnect;

/**
 * A connect waiting for the listener; its answer accepts the connection with the authorized flag and reason.
 */
public class ConnectAuthorization extends ClientAuthorization implements EventConnect {

    private final SessionManager sessionManager;
    private final Request request;

    public ConnectAuthorization(SessionManager sessionManager, Request request, String token, String clientAddress, Session session) {
        super(token, clientAddress, session, session.getChannel());
        this.sessionManager = sessionManager;
        this.request = request;
    }

    @Override
    public void authorize(boolean result, String reason) {
        // The flag and the reason are stored on the request before acceptConnection is called, so
        // both are already on the request when the handler receives it.
        request.setAuthorized(result);
        request.setAuthorizationReason(reason);
        request.getContext().getHandler().acceptConnection(request, sessionManager);
    }

    @Override
    public AuthorizationRequest.AuthorizationType getAuthorizationType() {
        return AuthorizationRequest.AuthorizationType.CONNECT;
    }
}
