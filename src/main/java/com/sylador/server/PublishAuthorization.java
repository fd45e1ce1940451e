/*
 * Lets one object serve as the publish event for v2 listeners, as a server authorization request
 * and as a publish request. Both answer paths end the same way: authorize(boolean) does in one
 * step what setAllowed followed by sendResponse does in two. In each case the request's authorized
 * flag is set, and then distributePublish is called.
 */
package com.sylador.server;

import com.sylador.extensions.authorization.SylaDorEntitlementListener;
import com.sylador.extensions.authorization.SylaDorPublishRequest;
import com.sylador.extensions.authorization.impl.AuthorizationRequest;
import com.sylador.extensions.authorization.v2.client.EventPublish;

/**
 * A publication waiting for its decision. The decision is the request's authorized flag, which
 * distributePublish reads; a listener's answer sends it on.
 */
public class PublishAuthorization extends ClientAuthorization implements EventPublish, ServerAuthorizationRequest, SylaDorPublishRequest {

    private final SessionManager sessionManager;
    private final Request request;
    private final String subject;

    public PublishAuthorization(SessionManager sessionManager, Request request, String token, String subject, String clientAddress, Session session) {
        super(token, clientAddress, session, session.getChannel());
        this.sessionManager = sessionManager;
        this.request = request;
        this.subject = subject;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public String getTopic() {
        // Returns the same value as getSubject.
        return subject;
    }

    @Override
    public SylaDorPublishRequest getPublishAuthorization() {
        // Returns this object, which is itself the publish request.
        return this;
    }

    @Override
    public SylaDorEntitlementListener.ClientCredentials getClientCredentials() {
        // The session passed to the constructor, kept by the base class, serves as the
        // credentials.
        return session;
    }

    @Override
    public void setAllowed(boolean allowed) {
        // Only stores the decision; nothing is sent until sendResponse is called.
        request.setAuthorized(allowed);
    }

    @Override
    public void sendResponse() {
        request.getContext().getHandler().distributePublish(request, sessionManager);
    }

    @Override
    public void authorize(boolean result) {
        // The flag has to be set before sendResponse, because distributePublish receives the
        // request that carries it.
        setAllowed(result);
        sendResponse();
    }

    @Override
    public AuthorizationRequest.AuthorizationType getAuthorizationType() {
        return AuthorizationRequest.AuthorizationType.PUBLISH;
    }
}
