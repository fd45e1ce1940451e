/*
 * Wraps a client's disconnect as a DISCONNECT authorization event built from the token, the
 * address, the session and that session's channel. Unlike the connect and publish events, it holds
 * no request and has no answer path back to the handler.
 */
package com.sylador.server;

import com.sylador.extensions.authorization.impl.AuthorizationRequest;
import com.sylador.extensions.authorization.v2.client.EventDisconnect;

/**
 * Tells the listener that a client disconnected; there is nothing to answer.
 */
public class DisconnectAuthorization extends ClientAuthorization implements EventDisconnect {

    public DisconnectAuthorization(String token, String clientAddress, Session session) {
        super(token, clientAddress, session, session.getChannel());
    }

    @Override
    public AuthorizationRequest.AuthorizationType getAuthorizationType() {
        return AuthorizationRequest.AuthorizationType.DISCONNECT;
    }
}
