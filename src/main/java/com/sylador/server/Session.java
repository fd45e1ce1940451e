/*
 * Represents one connected client and serves as its own credentials object, giving authorization
 * listeners its token and address. Packets for it are created and finished with the encoding from
 * its SessionInfo and the channel's protocol version; RecordSink creates a packet with
 * createPacket and then hands it to write. Its subject set and event builder are mutable and
 * visible across threads. disconnect flags the session before dropping it from the SessionManager
 * that created it.
 */
package com.sylador.server;

import com.sylador.extensions.audit.impl.events.EventImpl;
import com.sylador.extensions.authorization.SylaDorEntitlementListener;
import com.sylador.server.monitoring.MonitorMessage;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A connected client: its channel, its subjects and the access event being built for it.
 */
public class Session implements ClientSession, SylaDorEntitlementListener.ClientCredentials {

    private final int id;
    private final SessionInfo sessionInfo;
    private final Channel channel;
    private final MonitorMessage.SessionType sessionType;
    private final int monotonicId;
    private final SessionManager sessionManager;
    /**
     * Used as a concurrent set: the value is always TRUE and only the keys matter.
     */
    private final Map<String, Boolean> subjects = new ConcurrentHashMap<>();
    /**
     * Starts as the no-op builder and goes back to it on resetEventBuilder, so it holds a builder
     * unless a caller sets null.
     */
    private volatile EventImpl.Builder eventBuilder = EventImpl.BUILDER_NO_OP;
    private volatile boolean disconnected;
    private volatile long lastKeepAlive = System.currentTimeMillis();

    public Session(int id, SessionInfo sessionInfo, Channel channel, MonitorMessage.SessionType sessionType, int monotonicId, SessionManager sessionManager) {
        this.id = id;
        this.sessionInfo = sessionInfo;
        this.channel = channel;
        this.sessionType = sessionType;
        this.monotonicId = monotonicId;
        this.sessionManager = sessionManager;
    }

    public int getId() {
        return id;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public Channel getChannel() {
        return channel;
    }

    @Override
    public MonitorMessage.SessionType getSessionType() {
        return sessionType;
    }

    @Override
    public Object getRemoteAddress() {
        return channel.getRemoteAddress();
    }

    @Override
    public SylaDorEntitlementListener.ClientCredentials getCredentials() {
        return this;
    }

    @Override
    public String getToken() {
        // Read from SessionInfo on each call, so a token replaced through setEntitlementToken is
        // seen by the next listener call.
        return sessionInfo.getEntitlementToken();
    }

    @Override
    public String getClientAddress() {
        return channel.getRemoteAddress();
    }

    @Override
    public Map<String, Object> getAdditionalInfo() {
        return Collections.emptyMap();
    }

    public EventImpl.Builder getEventBuilder() {
        return eventBuilder;
    }

    public void setEventBuilder(EventImpl.Builder eventBuilder) {
        this.eventBuilder = eventBuilder;
    }

    public void resetEventBuilder() {
        this.eventBuilder = EventImpl.BUILDER_NO_OP;
    }

    public void addSubject(String subject) {
        subjects.put(subject, Boolean.TRUE);
    }

    public void removeSubject(String subject) {
        subjects.remove(subject);
    }

    public Map<String, Boolean> getSubjects() {
        return subjects;
    }

    public Packet createPacket(int capacity) {
        return BufferFactory.getInstance().createPacket(sessionInfo.getEncoding(), true, null, null, channel.getProtocolVersion(), capacity);
    }

    /**
     * Finishes the packet and writes it to the session's channel.
     */
    public void write(Packet packet) {
        // Finishing uses the same encoding and protocol version as createPacket, so the packet is
        // closed in the format it was opened with.
        BufferFactory.getInstance().finishPacket(sessionInfo.getEncoding(), packet, true, channel.getProtocolVersion());
        channel.write(packet);
    }

    public void keepAlive() {
        lastKeepAlive = System.currentTimeMillis();
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    /**
     * Marks the session disconnected and removes it from its session manager.
     */
    public void disconnect() {
        // The flag is set before removal, so isDisconnected already answers true by the time the
        // session leaves the manager; SubscriptionBatch.isCancelled reads this flag.
        disconnected = true;
        sessionManager.removeSession(this);
    }

    @Override
    public String toString() {
        return "Session [id=" + id + ", monotonicId=" + monotonicId + ", type=" + sessionType + ", lastKeepAlive=" + lastKeepAlive + "]";
    }
}
