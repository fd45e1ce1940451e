package com.sylador.server;

import com.sylador.extensions.audit.impl.Audit;
import com.sylador.extensions.audit.impl.events.AccessEvent;
import com.sylador.extensions.audit.impl.events.EventImpl;
import com.sylador.extensions.authorization.impl.AuthorizationHandler;
import com.sylador.extensions.authorization.impl.AuthorizationTopic;
import com.sylador.server.logger.Logger;
import com.sylador.server.monitoring.MonitorMessage;
import com.sylador.server.monitoring.StatisticsMonitor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * All fields are set once in the constructor and never reassigned, so every per-client value is
 * read from the Session, SessionInfo or Channel carried by each Request.
 */
public class ProtocolMessageHandler implements MessageHandler {

    protected final Logger logger = Logger.getLogger(ProtocolMessageHandler.class);

    /**
     * Every response here follows one sequence: createPacket, then a dispatcher write call that
     * fills it, then finishPacket, then a channel write; the dispatcher call always sits between
     * creating and finishing the packet.
     */
    private final Dispatcher dispatcher = Dispatcher.getInstance();
    private final BufferFactory bufferFactory = BufferFactory.getInstance();
    /**
     * When true, sendPublishResponse returns before building anything, so no publish ALLOW or DENY
     * packet reaches the client.
     */
    private final boolean benchmarkMode;
    private final AuthorizationHandler.AuthorizationType authorizationType;
    /**
     * Sent to the client as the timeout in the connect response; pushKeepAliveInterval is sent
     * instead when the connect message carried a PUSH_NOTIFICATION header.
     */
    private final int keepAliveInterval;
    private final int pushKeepAliveInterval;
    private Audit audit;
    private SubscriptionSink subscriptionSink;
    private StatisticsMonitor statisticsMonitor;
    protected final AuthorizationHandler authorizationHandler;
    /**
     * Used only as a value written into the connect response; nothing in this class compares
     * message sizes against it.
     */
    private final int maxMessageSize;
    private final PublishQueue publishQueue;
    private final SubjectRegistry subjectRegistry;

    /**
     * The authorization type is captured once here; the CUSTOM checks in the request methods use
     * this copy, while onPublish acts on the type returned by each offer call.
     */
    public ProtocolMessageHandler(Configuration configuration, Services services) {
        authorizationType = services.authorizationHandler.getAuthorizationType();
        benchmarkMode = configuration.getBoolean("BenchmarkMode");
        keepAliveInterval = configuration.getInt("X.KeepAliveInterval");
        pushKeepAliveInterval = configuration.getInt("X.KeepAliveInterval.PushNotification");
        statisticsMonitor = services.statisticsMonitor;
        subscriptionSink = services.subscriptionSink;
        audit = services.audit;
        authorizationHandler = services.authorizationHandler;
        publishQueue = services.publishQueue;
        subjectRegistry = services.subjectRegistry;
        maxMessageSize = configuration.getInt("MaxMessageSize");
    }

    /**
     * Handles a connect request. The channel is closed if its state is unexpected, if the connection limit of the
     * license is reached or if the ENCODING header is invalid. Otherwise a new session is created in the
     * {@link SessionManager Session Manager}. With custom authorization the {@link ConnectAuthorization connect
     * authorization} request is handed to the {@link AuthorizationHandler Authorization Handler}; otherwise the
     * connection is accepted right away.
     */
    @Override
    public void onConnect(Request request, SessionManager sessionManager) {
        Message message = request.getMessage();
        Channel channel = message.getChannel();

        // Only a channel still in CONNECTING state may connect, so a second connect on an already
        // connected channel is closed instead of answered.
        if (channel.getState() != ChannelState.CONNECTING) {
            logger.info("[connect] Close channel for client= " + channel + " because channel state = " + channel.getState());
            channel.close();
            return;
        }

        // These flags depend only on whether the header is present, so any non-null value,
        // whatever it is, turns them on.
        boolean doublePing = message.getHeader(HeaderKey.DOUBLE_PING) != null;
        boolean pushNotification = message.getHeader(HeaderKey.PUSH_NOTIFICATION) != null;
        String externalToken = (String) message.getHeader(HeaderKey.EXTERNAL_TOKEN);

        Integer encodingVal = (Integer) message.getHeader(HeaderKey.ENCODING);
        Integer monotonicVal = (Integer) message.getHeader(HeaderKey.MONOTONIC_ID);

        // The encoding is checked before the license limit, so a malformed connect is closed
        // without reading the connection statistics.
        if (!ServerHelper.isValidEncoding(encodingVal)) {
            if (logger.isInfoEnabled()) {
                logger.info("Connect message has an invalid ENCODING header - message ignored, " + channel);
            }
            channel.close();
            return;
        }
        Encoding encoding = ServerHelper.toEncoding(encodingVal);

        // rejectIfLicenseLimit closes the channel itself when the limit is reached, so returning
        // is all that is left to do here.
        if (rejectIfLicenseLimit(channel, statisticsMonitor, logger)) {
            return;
        }

        // A missing MONOTONIC_ID header is passed on as -1, and a missing SESSION_TYPE header
        // makes getSessionType fall back to WEB.
        Session session = sessionManager.createSession(new SessionInfo(encoding, pushNotification, doublePing, externalToken), channel, getSessionType(message), monotonicVal != null ? monotonicVal : -1);

        if (logger.isDebugEnabled()) {
            logger.debug("New session " + session + " with " + channel + " in " + sessionManager);
        }

        // A fresh builder is installed only when access auditing is on; the CONNECT type and user
        // agent below are set on whatever builder the session already holds in either case.
        if (audit.isAuditAccess()) {
            session.setEventBuilder(new EventImpl.Builder());
        }

        session.getEventBuilder().type(AccessEvent.Type.CONNECT);
        session.getEventBuilder().userAgent((String) message.getHeader(HeaderKey.USER_AGENT));

        // An empty token counts as absent and leaves the session's stored token as it was, but the
        // raw header value, possibly null or empty, is still passed to ConnectAuthorization below.
        String entitlementToken = (String) message.getHeader(HeaderKey.ENTITLEMENT_TOKEN);
        if (entitlementToken != null && !entitlementToken.equals("")) {
            session.getSessionInfo().setEntitlementToken(entitlementToken);
        }

        // Without CUSTOM authorization the request is marked authorized and answered within this
        // call; with CUSTOM the answer is left to the authorization handler, which receives a
        // connect Request rebuilt around the new session and the original context.
        if (authorizationType != AuthorizationHandler.AuthorizationType.CUSTOM) {
            request.setAuthorized(true);
            acceptConnection(request, sessionManager);
        } else {
            authorizationHandler.offer(new ConnectAuthorization(sessionManager, Request.forConnect(message, session, request.getContext()), entitlementToken, channel.toString(), session));
        }
    }

    /**
     * Sends the connect response to the client, logs the access event if auditing is enabled and marks the channel
     * as connected.
     */
    @Override
    public void acceptConnection(Request request, SessionManager sessionManager) {
        Message message = request.getMessage();
        Channel channel = message.getChannel();
        // The session is read back from the channel, so this relies on the session created in
        // onConnect being attached to that channel.
        Session session = channel.getSession();

        boolean pushNotification = message.getHeader(HeaderKey.PUSH_NOTIFICATION) != null;
        // ENCODING is not re-checked here; onConnect closes the channel on an invalid value before
        // either authorization path is taken.
        Encoding encoding = ServerHelper.toEncoding((Integer) message.getHeader(HeaderKey.ENCODING));
        // Example: a connect with a PUSH_NOTIFICATION header is told pushKeepAliveInterval, any
        // other connect is told keepAliveInterval.
        int timeout = (pushNotification ? pushKeepAliveInterval : keepAliveInterval);

        Packet acceptMessage = bufferFactory.createPacket(encoding, true, null, null, channel.getProtocolVersion(), 64);
        // The response carries the session id, server id, timeout, server info, maximum message
        // size and the request's authorization flag and reason.
        dispatcher.writeConnectResponse(acceptMessage, session.getId(), sessionManager.getServerId(), Origin.KAFKA, timeout, sessionManager.getServerInfo(), maxMessageSize, request.isAuthorized(), request.getAuthorizationReason());
        bufferFactory.finishPacket(encoding, acceptMessage, true, channel.getProtocolVersion());
        channel.write(acceptMessage);

        EventImpl.Builder event = session.getEventBuilder();
        // The CONNECT event was started in onConnect; it is completed with the session and logged
        // only here, after the response has been written.
        if (audit.isAuditAccess()) {
            event.session(session);
            audit.logAccess(event.build());
            session.resetEventBuilder();
        }
        // The state changes only after the response is written; until then checkChannelState
        // closes streaming channels that try to subscribe, unsubscribe or publish.
        channel.setState(ChannelState.CONNECTED);
    }

    @Override
    public void updateEntitlementToken(Request request, EntitlementUpdate entitlementUpdate) {
        Message message = request.getMessage();
        Channel channel = message.getChannel();
        Session session = channel.getSession();

        // A channel without a session is closed and the token update is dropped.
        if (closeIfNull(session, channel, "Update entitlement token operation: SESSION_ID header is unknown - message ignored and client notified, " + channel + ", " + entitlementUpdate + ", ")) {
            return;
        }

        String entitlementToken = (String) message.getHeader(HeaderKey.ENTITLEMENT_TOKEN);
        // Same rule as onConnect: an empty or missing token never overwrites the stored one; only
        // CUSTOM authorization is told of the update, other types just keep the stored value.
        if (entitlementToken != null && !entitlementToken.equals("")) {
            session.getSessionInfo().setEntitlementToken(entitlementToken);
        }

        if (authorizationType == AuthorizationHandler.AuthorizationType.CUSTOM) {
            authorizationHandler.offer(new UpdateTokenAuthorization(entitlementToken, channel.toString(), session));
        }
    }

    /**
     * Validates each subject of a subscribe request and answers the client. With custom authorization the
     * {@link SubscribeAuthorization subscription authorization} request is handed to the
     * {@link AuthorizationHandler Authorization Handler}; otherwise the subscriptions are processed in a batch.
     */
    @Override
    public void onSubscribe(Request request, SessionManager sessionManager) {
        Message message = request.getMessage();
        Channel channel = message.getChannel();
        // Starts as PLAIN and is overwritten by every valid subject, so the response is finished
        // with the encoding of the last valid sub-message.
        Encoding encoding = Encoding.PLAIN;

        // Stays null until a first subject passes every check; still null after the loop means
        // nothing is written, authorized or flushed.
        Packet subscribeResponseMessage = null;
        Session session = null;
        byte[] callback = null;
        byte[] domain = null;

        // Channel state, CALLBACK and DOMAIN headers, session lookup, audit setup and response
        // creation happen once, on the first subject that passes validation, and later subjects
        // reuse their results.
        boolean firstIteration = true;

        SubscriptionBatch batch = null;
        List<AuthorizationTopic> batchAuthorization = null;
        // store and validate all the subjects received from client and
        // prepare authorization request in case the
        // {@link AuthorizationHandler Authorization Handler} is custom.

        List<Message> subMessages = (List<Message>) message.getHeader(HeaderKey.SUBJECT);
        // A missing SUBJECT or invalid ENCODING in any sub-message closes the channel and abandons
        // the whole request, while a subject failing isValidSubject is only skipped. Example: with
        // three entries, an invalid subject string in the second yields a batch of two, but a
        // missing SUBJECT in the second answers nothing at all, since nothing is written before
        // the loop ends.
        for (Message subMessage : subMessages) {

            String subject = (String) subMessage.getHeader(HeaderKey.SUBJECT);
            Integer encodingVal = (Integer) subMessage.getHeader(HeaderKey.ENCODING);

            if (closeIfNull(subject, channel, "Subscribe message is missing the required SUBJECT header - message ignored, ")) {
                return;
            }

            if (closeIfTrue(!ServerHelper.isValidEncoding(encodingVal), channel, "Subscribe message has an invalid ENCODING header - message ignored, ")) {
                return;
            }

            if (!ServerHelper.isValidSubject(subject)) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Subscribe message has an invalid subject:" + subject + ", for channel:" + channel + ", subscribe ignored!");
                }
                continue;
            }

            encoding = ServerHelper.toEncoding(encodingVal);
            if (firstIteration) {
                if (!checkChannelState(request, channel, encoding)) {
                    return;
                }

                // The iframe script stream needs CALLBACK and DOMAIN bytes to create its packet;
                // either one missing closes the channel.
                if (encoding == Encoding.IFRAME_SCRIPT_STREAM) {
                    callback = (byte[]) subMessage.getHeader(HeaderKey.CALLBACK);
                    domain = (byte[]) subMessage.getHeader(HeaderKey.DOMAIN);
                    if (closeIfNull(callback, channel, "Subscribe message with " + encoding + " encoding is missing required headers - message ignored, ") || closeIfNull(domain, channel, "Subscribe message with " + encoding + " encoding is missing required headers - message ignored, ")) {
                        return;
                    }
                }

                // An explicit SESSION_ID is tried first; an absent or unknown id falls back to the
                // session attached to the channel.
                Integer sessionId = (Integer) subMessage.getHeader(HeaderKey.SESSION_ID);
                if (sessionId != null) {
                    session = sessionManager.getSession(sessionId);
                }

                // if there is no session id, use the session of the channel
                if (session == null) {
                    session = channel.getSession();
                }

                // we don't expect a null session
                if (closeIfNull(session, channel, "Subscribe request: SESSION_ID header is unknown - message ignored and client notified, " + channel + ", " + sessionManager + ", sessionId=" + sessionId + ", subject=" + subject + ", ")) {
                    return;
                }

                if (audit.isAuditAccess()) {
                    session.setEventBuilder(new EventImpl.Builder());
                    session.getEventBuilder().type(AccessEvent.Type.SUBSCRIBE);
                }

                // The subscribe response is filled on the first valid subject with no reason code
                // and is finished and written only after the loop; under CUSTOM authorization the
                // per-subject ALLOW or DENY results are written later by authorizeSubject.
                subscribeResponseMessage = bufferFactory.createPacket(encoding, true, callback, domain, channel.getProtocolVersion(), 16);
                dispatcher.writeResponse(subscribeResponseMessage, OperationType.SUBSCRIBE, null, null, null, false, -1, null, null);
                firstIteration = false;
            }

            // CUSTOM collects topics for one batched authorization request; other types add the
            // sub-message to a SubscriptionBatch at once and record the subject on the session's
            // event builder.
            if (authorizationType == AuthorizationHandler.AuthorizationType.CUSTOM) {
                // we have an active authorization component therefore we initialize the authorization
                // list if is not already initialized
                if (batchAuthorization == null) {
                    batchAuthorization = new LinkedList<>();
                }
                batchAuthorization.add(new AuthorizationTopic(subject, subMessage));
            } else {
                if (batch == null) {
                    batch = new SubscriptionBatch(session, request.getContext(), audit, this.logger);
                }
                session.getEventBuilder().addSubject(subject);
                batch.add(subMessage);
            }
        }

        // Reached when the list was empty or every entry was skipped for an invalid subject.
        if (subscribeResponseMessage == null) {
            // nothing to send; therefore return to avoid NPE
            return;
        }

        bufferFactory.finishPacket(encoding, subscribeResponseMessage, true, channel.getProtocolVersion());
        channel.write(subscribeResponseMessage);
        // Non-streaming channels are closed right after the response is written, before the
        // authorization request or the flush below runs.
        if (encoding == Encoding.SOCKET_STREAM || encoding == Encoding.WEB_SOCKET) {
            // streaming connections stay open
        } else {
            channel.close();
        }

        // Exactly one of batchAuthorization and batch is non-null here, because both were chosen
        // inside the loop by this same authorizationType test.
        if (authorizationType == AuthorizationHandler.AuthorizationType.CUSTOM) {
            // it cannot happen that we are finishing with a subscription batch and an authorization list
            authorizationHandler.offer(new SubscribeAuthorization(sessionManager, Request.forSubscribeAuthorization(null, request.getContext(), batchAuthorization, session), session.getSessionInfo().getEntitlementToken(), batchAuthorization, channel.toString(), session));
        } else {
            flushSubscriptions(request, sessionManager, batch, channel);
        }

        if (logger.isDebugEnabled()) {
            logger.debug(describeWrite("client", channel, OperationType.SUBSCRIBE, session, null));
        }
    }

    @Override
    public void sendSubscriptionMessage(Request request, SessionManager sessionManager) {
        // Each pending message of a batch comes through here with its own session and context when
        // flushSubscriptions runs in direct mode.
        Session session = request.getSession();

        String subject = (String) request.getMessage().getHeader(HeaderKey.SUBJECT);
        // Records the subject in three places: the group returned for the subject, the session's
        // subject set and the registry; onUnsubscribe removes it from each of them.
        sessionManager.getGroup(subject, true).addSubscriber(session);
        session.addSubject(subject);
        subjectRegistry.addSubscription(subject);
    }

    @Override
    public void finishConnectionRate(Request request, SessionManager sessionManager) {
        Session session = request.getSession();

        // In connect-rate recovery the client is sent a status packet of "empty" and "end"; a
        // failed recovery then closes the channel and counts a failure, otherwise a success is
        // counted.
        if (session.getSessionInfo().isConnectRateRecovery()) {
            Packet emptyMessage = session.createPacket(64);
            dispatcher.writeStatus(emptyMessage, "empty", "end");
            session.write(emptyMessage);
            if (session.getSessionInfo().isRecoveryFailed()) {
                session.getChannel().close();
                statisticsMonitor.update(new MonitorMessage(MonitorMessage.MessageType.CONNECT_RATE_RECOVERY_FAIL, 1L));
            } else {
                statisticsMonitor.update(new MonitorMessage(MonitorMessage.MessageType.CONNECT_RATE_RECOVERY_SUCCESS, 1L));
            }

        }

        EventImpl.Builder event = session.getEventBuilder();
        // The SUBSCRIBE event is logged only when at least one subject was recorded on it, so a
        // batch where everything was denied produces no access event.
        if (audit.isAuditAccess() && event.getSubjects().size() > 0) {
            event.session(session);
            audit.logAccess(event.build());
            session.resetEventBuilder();
        }
    }

    @Override
    public void subscribeAuthorized(Request request, SessionManager sessionManager) {
        Session session = request.getSession();
        Channel channel = session.getChannel();

        // The authorization answer can arrive after the channel has changed state; anything other
        // than CONNECTED closes the channel and drops every topic.
        if (channel.getState() != ChannelState.CONNECTED) {
            logger.info("Close channel for client " + channel + " because channel state = " + channel.getState());
            channel.close();
            return;
        }

        List<AuthorizationTopic> authorizationList = request.getAuthorizationTopics();
        SubscriptionBatch batch = new SubscriptionBatch(session, request.getContext(), audit, logger);

        // Example: with topic a allowed and topic b denied, the client gets ALLOW for a and DENY
        // for b, and the batch holds only a's original sub-message.
        for (AuthorizationTopic authorization : authorizationList) {
            if (authorizeSubject(authorization.getTopic(), authorization.isAllowed(), session)) {
                batch.add(authorization.getMessage());
            }
        }

        flushSubscriptions(request, sessionManager, batch, channel);
    }

    /**
     * Writes one per-subject result packet to the session and returns whether the subject may join
     * the batch; a null session returns false without writing anything.
     */
    protected boolean authorizeSubject(String subject, boolean isAllowed, Session session) {
        if (session == null) {
            return false;
        }

        Packet subscribeResponseMessage = session.createPacket(64);

        if (!isAllowed) {
            if (logger.isTraceEnabled()) {
                logger.trace("Subscribe to subject=" + subject + " failed.");
            }
            dispatcher.writeSubscribeResult(subscribeResponseMessage, subject, AccessDecision.DENY.getValue());
            session.write(subscribeResponseMessage);
            return false;
        } else {
            dispatcher.writeSubscribeResult(subscribeResponseMessage, subject, AccessDecision.ALLOW.getValue());
            session.write(subscribeResponseMessage);
            // Allowed subjects are added to the event builder here, which is what
            // finishConnectionRate later checks before logging.
            if (audit.isAuditAccess()) {
                session.getEventBuilder().addSubject(subject);
            }
        }
        return true;
    }

    protected void flushSubscriptions(Request request, SessionManager sessionManager, SubscriptionBatch batch, Channel channel) {
        // In direct mode the subscriptions are applied within this call: a failed or cancelled
        // batch closes the channel and applies none of them; otherwise the whole batch is handed
        // to the subscription sink.
        if (sessionManager.isDirectMode()) {
            if (batch.hasFailed() || batch.isCancelled()) {
                channel.close();
                return;
            }
            for (PendingMessage msg : batch.getPendingMessages()) {
                sendSubscriptionMessage(Request.forSubscription(msg.getMessage(), msg.getSession(), msg.getContext()), sessionManager);
            }
            // Runs once after every pending message has been applied, so the logged event lists
            // all subjects recorded for the batch.
            finishConnectionRate(Request.forSession(channel.getSession(), request.getContext()), sessionManager);
        } else {
            // Hand the batch over to the subscription sink
            subscriptionSink.submitBatch(batch);
        }
    }

    @Override
    public void onUnsubscribe(Request request, SessionManager sessionManager) {
        Message message = request.getMessage();
        Channel channel = message.getChannel();

        Packet unsubscribeResponseMessage = null;
        Encoding encoding = null;
        Session session = null;
        // Starts as EventImpl.BUILDER_NO_OP and is replaced by a real UNSUBSCRIBE builder only
        // when access auditing is on.
        EventImpl.Builder eventBuilder = EventImpl.BUILDER_NO_OP;

        if (audit.isAuditAccess()) {
            eventBuilder = new EventImpl.Builder().type(AccessEvent.Type.UNSUBSCRIBE);
        }

        // Unlike onSubscribe, every sub-message must carry SESSION_ID; a missing SUBJECT or
        // SESSION_ID closes the channel and abandons the rest of the list.
        List<Message> subMessages = (List<Message>) message.getHeader(HeaderKey.SUBJECT);
        for (Message subMessage : subMessages) {
            String subject = (String) subMessage.getHeader(HeaderKey.SUBJECT);
            Integer sessionId = (Integer) subMessage.getHeader(HeaderKey.SESSION_ID);

            if (closeIfNull(subject, channel, "Unsubscribe message is missing the required SUBJECT header - message ignored, " + subMessage)) {
                return;
            }

            if (closeIfNull(sessionId, channel, "Unsubscribe message is missing the required SESSION_ID header - message ignored, " + subMessage)) {
                return;
            }

            // Channel state is checked again for every sub-message, because each may carry its own
            // encoding.
            encoding = ServerHelper.toEncoding((Integer) subMessage.getHeader(HeaderKey.ENCODING));
            if (!checkChannelState(request, channel, encoding)) {
                return;
            }

            // A new response packet is created for each sub-message, and only the one from the
            // last entry is written at the end.
            unsubscribeResponseMessage = bufferFactory.createPacket(encoding, true, null, null, channel.getProtocolVersion(), 16);
            session = sessionManager.getSession(sessionId);
            // An unknown session is answered with UNKNOWN_SESSION_ID and ends the whole request;
            // subjects already removed for earlier entries stay removed and no audit event is
            // logged.
            if (session == null) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Unsubscribe request: SESSION_ID header is unknown - message ignored, " + sessionManager + ", sessionId=" + sessionId + ", subject=" + subject);
                }
                dispatcher.writeResponse(unsubscribeResponseMessage, OperationType.UNSUBSCRIBE, ResponseReason.UNKNOWN_SESSION_ID, null, null, false, -1, null, null);
                bufferFactory.finishPacket(encoding, unsubscribeResponseMessage, true, channel.getProtocolVersion());
                if (encoding == Encoding.SOCKET_STREAM || encoding == Encoding.WEB_SOCKET) {
                    channel.write(unsubscribeResponseMessage);
                } else {
                    channel.writeAndClose(unsubscribeResponseMessage);
                }

                return;
            }
            // Removal mirrors sendSubscriptionMessage: the session manager's subscription, the
            // session's subject set and the registry count.
            eventBuilder.session(session);
            sessionManager.unsubscribe(session, subject);
            session.removeSubject(subject);
            eventBuilder.addSubject(subject);
            subjectRegistry.removeSubscription(subject);
        }

        // True only for an empty list, because every entry either returns from inside the loop or
        // sets both values.
        if (unsubscribeResponseMessage == null || encoding == null) {
            // no subject was processed
            return;
        }
        dispatcher.writeResponse(unsubscribeResponseMessage, OperationType.UNSUBSCRIBE, null, null, null, false, -1, null, null);
        bufferFactory.finishPacket(encoding, unsubscribeResponseMessage, true, channel.getProtocolVersion());
        if (encoding == Encoding.SOCKET_STREAM || encoding == Encoding.WEB_SOCKET) {
            channel.write(unsubscribeResponseMessage);
        } else {
            channel.writeAndClose(unsubscribeResponseMessage);
        }
        // Called whether or not auditing is on; with auditing off it receives whatever the no-op
        // builder produces.
        audit.logAccess(eventBuilder.build());

        if (logger.isDebugEnabled()) {
            logger.debug(describeWrite("client", channel, OperationType.UNSUBSCRIBE, session, null));
        }
    }

    /**
     * Validates a publication received from a client. A deny is sent back when the subject or the data is missing,
     * the subject is invalid, or the channel has no session or no entitlement token. Otherwise the
     * {@link PublishAuthorization publish authorization} request is handed to the
     * {@link AuthorizationHandler Authorization Handler}; when it answers with the NONE or BASIC type the publication
     * is distributed right away.
     */
    @Override
    public void onPublish(Request request, SessionManager sessionManager) {
        Message message = request.getMessage();
        Channel channel = message.getChannel();

        // getPublishEncoding closes the channel itself on an invalid encoding, so a null result
        // only needs a return.
        Encoding encoding = getPublishEncoding(message);
        if (encoding == null || !checkChannelState(request, channel, encoding)) {
            return;
        }

        String subject = (String) message.getHeader(HeaderKey.SUBJECT);
        String closure = (String) message.getHeader(HeaderKey.CLOSURE);
        byte[] data = (byte[]) message.getHeader(HeaderKey.DATA);
        // Checks run in a fixed order, each with its own reason: missing subject or data, invalid
        // subject, no session, no entitlement token; the first failure sends DENY, which sends
        // nothing at all in benchmark mode.
        if (subject == null || subject.length() == 0 || data == null || data.length == 0) {

            sendPublishResponse(channel, encoding, "DENY", closure, ResponseReason.PUBLISH_NO_SUBJECT_OR_NO_DATA);
            return;
        }

        if (!ServerHelper.isValidSubject(subject)) {
            sendPublishResponse(channel, encoding, "DENY", closure, ResponseReason.PUBLISH_INVALID_SUBJECT);
            if (logger.isWarnEnabled()) {
                logger.warn("Publish message has an invalid subject:" + subject + ", for channel:" + channel + ", publish ignored!");
            }
            return;
        }

        Session session = channel.getSession();
        if (session == null) {
            sendPublishResponse(channel, encoding, "DENY", closure, ResponseReason.PUBLISH_NO_SESSION);
            return;
        }
        String token = session.getSessionInfo().getEntitlementToken();
        if (token == null || token.length() == 0) {
            sendPublishResponse(channel, encoding, "DENY", closure, ResponseReason.PUBLISH_NO_TOKEN);
            return;
        }

        // Only publishes that passed every check are counted as incoming client publishes.
        statisticsMonitor.update(new MonitorMessage(MonitorMessage.MessageType.CLIENT_IN_PUBLISH_MESSAGE, 1L));

        // The request is rebuilt for publishing before it is offered, so the handler and
        // distributePublish both work on this new Request.
        request = Request.forPublish(message, request.getContext());

        // Unlike the other operations, publish is offered for every authorization type, and the
        // type returned by offer decides whether to distribute here; for any other returned type
        // nothing more happens in this method.
        AuthorizationHandler.AuthorizationType authorizationType = authorizationHandler.offer(new PublishAuthorization(sessionManager, request, token, subject, channel.toString(), session));

        switch(authorizationType) {

        case NONE:
        case BASIC:

            // Handover the publication to the next phase of publication procedure
            distributePublish(request, sessionManager);
            break;

        default:

            break;
        }
    }

    @Override
    public void distributePublish(Request request, SessionManager sessionManager) {
        Message message = request.getMessage();
        Channel channel = message.getChannel();
        Session session = channel.getSession();

        String subject = (String) message.getHeader(HeaderKey.SUBJECT);
        String closure = (String) message.getHeader(HeaderKey.CLOSURE);

        // An unauthorized publication with a closure gets a deny
        if (!request.isAuthorized() && closure != null) {

            sendPublishResponse(channel, getPublishEncoding(message), "DENY", closure, ResponseReason.PUBLISH_UNAUTHORIZED);

        } else if (request.isAuthorized()) {

            byte[] data = (byte[]) message.getHeader(HeaderKey.DATA);
            byte[] timestamp = (byte[]) message.getHeader(HeaderKey.TIMESTAMP);
            String replySubject = (String) message.getHeader(HeaderKey.REPLY_SUBJECT);
            // Integer headers are turned into retained and compression flags by ServerHelper; the
            // server id, session id and channel text travel with the message.
            boolean persistent = ServerHelper.isRetained((Integer) message.getHeader(HeaderKey.PUBLICATION_RETAINED));
            boolean compress = ServerHelper.isCompressed((Integer) message.getHeader(HeaderKey.COMPRESSION));

            PublishOptions publishOptions = ServerHelper.getPublishOptions(message);

            PublishMessage publishMessage = new PublishMessage(subject, data, closure, sessionManager.getServerId(), session.getId(), persistent, timestamp, channel.toString(), publishOptions, replySubject, compress, null);
            PublishCallback callback = new PublishCallback(publishMessage, sessionManager, statisticsMonitor);

            // The publication is queued rather than written here; its PublishCallback holds the
            // message, the session manager and the statistics monitor.
            publishQueue.enqueue(new PublishTask(publishMessage), callback);
        }
    }

    @Override
    public void onPing(Request request, SessionManager sessionManager) {
        Message message = request.getMessage();

        Integer sessionId = (Integer) message.getHeader(HeaderKey.SESSION_ID);
        Encoding encoding = ServerHelper.toEncoding((Integer) message.getHeader(HeaderKey.ENCODING));

        // A ping without SESSION_ID is answered without any session lookup or keep-alive refresh;
        // with one, handlePing must find the session first.
        if (sessionId == null) {
            sendPingResponse(message.getChannel(), encoding);
            return;
        }

        handlePing(sessionManager, message.getChannel(), sessionId, encoding);
    }

    @Override
    public void subscribeChannel(Request request, SessionManager sessionManager) {
        Message message = request.getMessage();
        String subject = (String) message.getHeader(HeaderKey.SUBJECT);
        Channel channel = message.getChannel();

        // Subject channels are refused in direct mode by closing the channel without a reply.
        if (sessionManager.isDirectMode()) {
            message.getChannel().close();
            return;
        }

        // Under CUSTOM a single-topic authorization request is built with a null session and the
        // token from the message header; otherwise the subject goes straight to the subscription
        // sink.
        if (authorizationType == AuthorizationHandler.AuthorizationType.CUSTOM) {
            List<AuthorizationTopic> authorizationList = new ArrayList<>();
            authorizationList.add(new AuthorizationTopic(subject, message));
            authorizationHandler.offer(new SubscribeAuthorization(sessionManager, Request.forTopicAuthorization(message, request.getContext(), authorizationList), (String) message.getHeader(HeaderKey.ENTITLEMENT_TOKEN), authorizationList, channel.toString(), null));
        } else {
            SubscriptionRequest subscriptionRequest = new SubscriptionRequest(subject, channel);
            subscriptionSink.submitRequest(subscriptionRequest);
        }
    }

    @Override
    public void subscribeAllowedTopics(Request request, SessionManager sessionManager) {
        Channel channel = request.getMessage().getChannel();
        // Only allowed topics become subscription requests; denied ones are dropped with no reply
        // to the channel.
        for (AuthorizationTopic authorization : request.getAuthorizationTopics()) {
            if (authorization.isAllowed()) {
                SubscriptionRequest subscriptionRequest = new SubscriptionRequest(authorization.getTopic(), channel);
                subscriptionSink.submitRequest(subscriptionRequest);
            }
        }
    }

    /**
     * A new disconnect authorization request is added to {@link AuthorizationHandler Authorization Handler}. The
     * session attached to the channel is marked as disconnected and unsubscribed from all its subjects. The
     * disconnect status is derived from the channel's exception and the session info and, if auditing is enabled,
     * sent to {@link Audit Audit}.
     */
    @Override
    public void onDisconnect(Request request, SessionManager sessionManager) {
        Message message = request.getMessage();
        Session session = message.getChannel().getSession();
        // A channel that never got a session has nothing to authorize, unsubscribe or audit.
        if (session != null) {
            authorizationHandler.offer(new DisconnectAuthorization(session.getSessionInfo().getEntitlementToken(), session.getChannel().toString(), session));
            session.disconnect();

            // Subscriptions are removed from the session manager and the registry; the session's
            // own subject map is iterated but not changed.
            for (String subject : session.getSubjects().keySet()) {
                sessionManager.unsubscribe(session, subject);
                subjectRegistry.removeSubscription(subject);
            }

            SessionInfo sessionInfo = session.getSessionInfo();

            // Status rules: with no exception and no stored status it stays
            // connection_passive_close; a stored status replaces it; an exception appends its
            // class, message and time. Example: an IOException "reset" at time 123 with no stored
            // status gives "connection_error, exception caught: java.io.IOException, reset, 123".
            String status = "connection_passive_close";
            String closeCause = "";

            Channel channel = message.getChannel();
            Throwable cause = channel.getException();
            if (cause != null) {
                closeCause = String.format(", exception caught: %1$s, %2$s, %3$d", cause.getClass().getName(), cause.getMessage(), channel.getExceptionTime());
                status = sessionInfo.getDisconnectStatus() == null ? "connection_error" + closeCause : sessionInfo.getDisconnectStatus() + closeCause;
            } else if (sessionInfo.getDisconnectStatus() != null) {
                status = sessionInfo.getDisconnectStatus();
            }


            if (audit.isAuditAccess()) {
                audit.logAccess(new EventImpl.Builder().type(AccessEvent.Type.DISCONNECT).session(session).disconnectStatus(status).build());
            }
        }
    }

    private void handlePing(SessionManager sessionManager, Channel channel, Integer sessionId, Encoding encoding) {
        Session session = sessionManager.getSession(sessionId);

        // An unknown session closes the channel without sending any ping reply.
        if (session == null) {
            if (logger.isTraceEnabled()) {
                logger.trace("Ping request: SESSION_ID header is unknown - message ignored, " + sessionManager + ", sessionId=" + sessionId);
            }
            channel.close();
            return;
        }

        // The keep-alive is refreshed before the reply is sent, and only for a session that was
        // found.
        sessionManager.keepAlive(session);

        sendPingResponse(channel, encoding);
    }

    private void sendPingResponse(Channel channel, Encoding encoding) {
        Packet pingMessage = bufferFactory.createPacket(encoding, true, null, null, channel.getProtocolVersion(), 16);
        dispatcher.writePing(null, pingMessage);
        bufferFactory.finishPacket(encoding, pingMessage, true, channel.getProtocolVersion());
        // Streaming channels stay open after the reply; other encodings are closed once it is
        // written.
        if (encoding == Encoding.SOCKET_STREAM || encoding == Encoding.WEB_SOCKET) {
            channel.write(pingMessage);
        } else {
            channel.writeAndClose(pingMessage);
        }
    }

    private void sendPublishResponse(Channel channel, Encoding encoding, String decision, String closure, ResponseReason responseReason) {
        if (benchmarkMode) {
            return;
        }

        Packet responseMessage = bufferFactory.createPacket(encoding, true, null, null, channel.getProtocolVersion(), 128);
        // Streaming channels get CLIENT_PUBLISH_RESPONSE and stay open; other encodings get
        // CLIENT_PUBLISH and are closed once the response is written.
        if (encoding == Encoding.SOCKET_STREAM || encoding == Encoding.WEB_SOCKET) {
            dispatcher.writePublishResponse(responseMessage, OperationType.CLIENT_PUBLISH_RESPONSE, decision, closure, responseReason);
        } else {
            dispatcher.writePublishResponse(responseMessage, OperationType.CLIENT_PUBLISH, decision, closure, responseReason);
        }
        bufferFactory.finishPacket(encoding, responseMessage, true, channel.getProtocolVersion());
        if (encoding == Encoding.SOCKET_STREAM || encoding == Encoding.WEB_SOCKET) {
            channel.write(responseMessage);
        } else {
            channel.writeAndClose(responseMessage);
        }
    }

    /**
     * Returns null after closing the channel on an invalid value, so callers must check for null
     * and write nothing.
     */
    protected Encoding getPublishEncoding(Message message) {
        Integer encodingVal = (Integer) message.getHeader(HeaderKey.ENCODING);
        if (!ServerHelper.isValidEncoding(encodingVal)) {
            if (logger.isTraceEnabled()) {
                logger.trace("Client publish message has an invalid ENCODING header - message ignored, " + message);
            }
            message.getChannel().close();
            return null;
        }
        return ServerHelper.toEncoding(encodingVal);
    }

    /**
     * Static and given its collaborators as arguments, so onConnect and any other caller can use
     * it without an instance; returns true only after closing the channel.
     */
    public static boolean rejectIfLicenseLimit(Channel channel, StatisticsMonitor statisticsMonitor, Logger logger) {
        long maximumConnections = License.getMaxConnections();
        // Only a license maximum of 50000 or below is compared with the live count; above that no
        // connection is refused here. Example: a maximum of 100 with a count of 100 closes the
        // channel and returns true, while a count of 99 lets it through.
        if (maximumConnections <= 50000) {
            // The count is the AVERAGE statistic for connected sessions, cast to long before the
            // comparison.
            long count = (long) statisticsMonitor.getStatistics(StatisticsMonitor.StatisticsType.CONNECTED_SESSIONS, 0L, StatisticsMonitor.StatisticsResult.AVERAGE);
            if (count >= maximumConnections) {
                logger.warn("The maximum number of connections to Lumen Stream Server allowed by the license has been reached");
                System.err.println("The maximum number of connections to Lumen Stream Server allowed by the license has been reached");
                channel.close();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns WEB when the header is absent; a present value must be an Integer, otherwise the
     * cast throws ClassCastException.
     */
    public static MonitorMessage.SessionType getSessionType(Message message) {
        MonitorMessage.SessionType sessionType = MonitorMessage.SessionType.WEB; //default session type
        Object headerValue = message.getHeader(HeaderKey.SESSION_TYPE);
        if (headerValue != null) {
            sessionType = MonitorMessage.SessionType.getSessionType((Integer) headerValue);
        }
        return sessionType;
    }

    /**
     * Logs at trace level with the channel appended to the message, closes the channel and returns
     * true, so callers can test and return in one line.
     */
    private boolean closeIfTrue(boolean condition, Channel channel, String message) {
        if (condition) {
            if (logger.isTraceEnabled()) {
                logger.trace(message + channel);
            }
            channel.close();
            return true;
        }
        return false;
    }

    /**
     * Same as closeIfTrue with the condition being a null object; used for required headers and
     * for sessions that could not be found.
     */
    private boolean closeIfNull(Object object, Channel channel, String message) {
        if (object == null) {
            if (logger.isTraceEnabled()) {
                logger.trace(message + channel);
            }
            channel.close();
            return true;
        }
        return false;
    }

    /**
     * Only non-null parts are added. Example: a null session and subject with operation SUBSCRIBE
     * gives "Writing to client Message=[<channel>, operation=SUBSCRIBE]".
     */
    protected String describeWrite(String client, Channel channel, OperationType operation, Session session, String subject) {
        StringBuilder message = new StringBuilder();
        message.append("Writing to ").append(client).append(" Message=[");
        message.append((channel != null ? channel + ", " : ""));
        message.append("operation=").append(operation);
        message.append((session != null ? ", session=" + session : ""));
        message.append((subject != null ? ", subject=" + subject : ""));
        message.append("]");
        return message.toString();
    }

    /**
     * Non-streaming encodings always pass; a streaming channel that is not CONNECTED is closed and
     * false is returned, so callers must return at once.
     */
    public boolean checkChannelState(Request request, Channel channel, Encoding encoding) {
        if (encoding == Encoding.SOCKET_STREAM || encoding == Encoding.WEB_SOCKET) {
            if (channel.getState() != ChannelState.CONNECTED) {
                logger.info("Close channel for client=" + channel + " because channel state=" + channel.getState());
                channel.close();
                return false;
            }
        }
        return true;
    }
}
