/*
 * Carries one client operation (its message, session, handler context and topics) to the handler,
 * and holds the authorization outcome written back to it. The static factories fix which fields
 * are set. Connect and subscription requests have a message and a session. Publish and topic
 * authorization requests have no session, and a session request has no message. Only the two
 * authorization factories pass topics, so getAuthorizationTopics is null otherwise. The public
 * constructor builds the same shape as forPublish.
 */
package com.sylador.server;

import com.sylador.extensions.authorization.impl.AuthorizationTopic;

import java.util.List;

/**
 * One operation of a client on its way through the handler, with the authorization answer it collects.
 */
public class Request {

    /**
     * What a request carries so that a deferred answer reaches the handler.
     */
    public static class Context {

        /**
         * Handler that deferred answers call back into, as SubscribeAuthorization does through
         * getContext().getHandler().
         */
        private final MessageHandler handler;

        public Context(MessageHandler handler) {
            this.handler = handler;
        }

        public MessageHandler getHandler() {
            return handler;
        }
    }

    private final Message message;
    private final Session session;
    private final Context context;
    private final List<AuthorizationTopic> authorizationTopics;
    /**
     * These two fields are volatile because they stay mutable after construction; a value written
     * on one thread is seen by a thread that reads it later.
     */
    private volatile boolean authorized;
    private volatile String authorizationReason;

    public Request(Message message, Context context) {
        this(message, null, context, null);
    }

    /**
     * Every factory routes here, and any argument a factory leaves out stays null for the life of
     * the request.
     */
    private Request(Message message, Session session, Context context, List<AuthorizationTopic> authorizationTopics) {
        this.message = message;
        this.session = session;
        this.context = context;
        this.authorizationTopics = authorizationTopics;
    }

    public static Request forConnect(Message message, Session session, Context context) {
        return new Request(message, session, context, null);
    }

    public static Request forSubscribeAuthorization(Message message, Context context, List<AuthorizationTopic> topics, Session session) {
        return new Request(message, session, context, topics);
    }

    public static Request forTopicAuthorization(Message message, Context context, List<AuthorizationTopic> topics) {
        return new Request(message, null, context, topics);
    }

    public static Request forSubscription(Message message, Session session, Context context) {
        return new Request(message, session, context, null);
    }

    public static Request forSession(Session session, Context context) {
        return new Request(null, session, context, null);
    }

    public static Request forPublish(Message message, Context context) {
        return new Request(message, null, context, null);
    }

    public Message getMessage() {
        return message;
    }

    public Session getSession() {
        return session;
    }

    public Context getContext() {
        return context;
    }

    public List<AuthorizationTopic> getAuthorizationTopics() {
        return authorizationTopics;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public String getAuthorizationReason() {
        return authorizationReason;
    }

    public void setAuthorizationReason(String authorizationReason) {
        this.authorizationReason = authorizationReason;
    }
}
