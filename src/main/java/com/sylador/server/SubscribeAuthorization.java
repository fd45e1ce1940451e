/*
 * Carries the subjects of a subscribe request to the authorization listener, turns its answer into
 * per-topic allowed flags, and then returns control to the request's handler. The channel passed
 * to the parent comes from the session when there is one, otherwise from the request's message.
 */
package com.sylador.server;

import com.sylador.extensions.authorization.impl.AuthorizationRequest;
import com.sylador.extensions.authorization.impl.AuthorizationTopic;
import com.sylador.extensions.authorization.v2.client.EventSubscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Subjects waiting for the listener; its answer subscribes the session to the allowed ones, or, for a
 * channel subscription without a session, subscribes the channel.
 */
public class SubscribeAuthorization extends ClientAuthorization implements EventSubscribe {

    private final SessionManager sessionManager;
    private final Request request;
    private final List<AuthorizationTopic> topics;

    public SubscribeAuthorization(SessionManager sessionManager, Request request, String token, List<AuthorizationTopic> topics, String clientAddress, Session session) {
        super(token, clientAddress, session, session != null ? session.getChannel() : request.getMessage().getChannel());
        this.sessionManager = sessionManager;
        this.request = request;
        this.topics = topics;
    }

    @Override
    public List<String> getSubjects() {
        // Builds a new list on each call, in topic order.
        List<String> subjects = new ArrayList<>();
        for (AuthorizationTopic topic : topics) {
            subjects.add(topic.getTopic());
        }
        return subjects;
    }

    @Override
    public List<AuthorizationTopic> getTopics() {
        return topics;
    }

    @Override
    public void authorize(Map<String, Boolean> result) {
        for (AuthorizationTopic topic : topics) {
            // A topic missing from the result, or mapped to false or null, is marked not allowed.
            // For example, a result holding only /a=true allows /a and rejects /b.
            topic.setAllowed(Boolean.TRUE.equals(result.get(topic.getTopic())));
        }
        if (session != null) {
            request.getContext().getHandler().subscribeAuthorized(request, sessionManager);
        } else {
            request.getContext().getHandler().subscribeAllowedTopics(request, sessionManager);
        }
    }

    @Override
    public AuthorizationRequest.AuthorizationType getAuthorizationType() {
        return AuthorizationRequest.AuthorizationType.SUBSCRIBE;
    }
}
