package com.sylador.server;

import com.sylador.extensions.authorization.impl.AuthorizationRequest;
import com.sylador.extensions.authorization.v2.client.EventUpdateToken;

/**
 * Tells the listener that a client changed its token; there is nothing to answer.
 */
public class UpdateTokenAuthorization extends ClientAuthorization implements EventUpdateToken {

    public UpdateTokenAuthorization(String token, String clientAddress, Session session) {
        super(token, clientAddress, session, session.getChannel());
    }

    @Override
    public AuthorizationRequest.AuthorizationType getAuthorizationType() {
        return AuthorizationRequest.AuthorizationType.UPDATE_TOKEN;
    }
}
