/*
 * Tracks live sessions by numeric id and, for each subject, the group of subscribed sessions, and
 * reports connects and disconnects to the statistics monitor. createSession assigns the id,
 * registers the session and binds it to its channel. Session.disconnect calls back into
 * removeSession. getGroup creates groups on demand when create is set, and unsubscribe removes a
 * group atomically when its last subscriber leaves. The server id and the direct and benchmark
 * flags are read from configuration once, at construction.
 */
package com.sylador.server;

import com.sylador.server.monitoring.MonitorMessage;
import com.sylador.server.monitoring.StatisticsMonitor;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The sessions by id, and for each subject the group of sessions subscribed to it.
 */
public class SessionManager {

    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    /**
     * incrementAndGet makes the first id 1, and each later session gets the next one.
     */
    private final AtomicInteger nextId = new AtomicInteger();
    private final StatisticsMonitor statisticsMonitor;
    private final int serverId;
    private final boolean directMode;
    private final boolean benchmarkMode;

    public SessionManager(Configuration configuration, StatisticsMonitor statisticsMonitor) {
        this.statisticsMonitor = statisticsMonitor;
        this.serverId = configuration.getInt("ServerId");
        this.directMode = configuration.getBoolean("DirectMode");
        this.benchmarkMode = configuration.getBoolean("BenchmarkMode");
    }

    public Session createSession(SessionInfo sessionInfo, Channel channel, MonitorMessage.SessionType sessionType, int monotonicId) {
        Session session = new Session(nextId.incrementAndGet(), sessionInfo, channel, sessionType, monotonicId, this);
        sessions.put(session.getId(), session);
        channel.setSession(session);
        statisticsMonitor.update(new MonitorMessage(MonitorMessage.MessageType.SESSION_CONNECTION, sessionType, 1L));
        return session;
    }

    void removeSession(Session session) {
        // A second removal of the same session finds nothing and returns null, so each
        // disconnection is counted only once.
        if (sessions.remove(session.getId()) != null) {
            statisticsMonitor.update(new MonitorMessage(MonitorMessage.MessageType.SESSION_DISCONNECTION, session.getSessionType(), 1L));
        }
    }

    public Session getSession(Integer sessionId) {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    public Group getGroup(String subject, boolean create) {
        // computeIfAbsent adds at most one group per subject even when callers race; with create
        // false, a missing subject yields null.
        return create ? groups.computeIfAbsent(subject, s -> new Group()) : groups.get(subject);
    }

    public void unsubscribe(Session session, String subject) {
        // Returning null from the remapping function removes the entry, so a group that reports
        // itself empty disappears in the same atomic step. An absent subject is left alone.
        groups.computeIfPresent(subject, (s, group) -> group.removeSubscriber(session) ? null : group);
    }

    public void keepAlive(Session session) {
        session.keepAlive();
    }

    public boolean isDirectMode() {
        return directMode;
    }

    public boolean isBenchmarkMode() {
        return benchmarkMode;
    }

    public int getServerId() {
        return serverId;
    }

    public String getServerInfo() {
        return Version.getVersion();
    }

    @Override
    public String toString() {
        return "SessionManager [sessions=" + sessions.size() + ", subjects=" + groups.size() + "]";
    }

    /**
     * The sessions subscribed to one subject.
     */
    public static class Group {

        /**
         * A concurrent set, so RecordSink can iterate the subscribers while other threads add or
         * remove them.
         */
        private final Set<Session> subscribers = ConcurrentHashMap.newKeySet();

        public void addSubscriber(Session session) {
            subscribers.add(session);
        }

        /**
         * Returns true when the group has no subscriber left.
         */
        boolean removeSubscriber(Session session) {
            subscribers.remove(session);
            return subscribers.isEmpty();
        }

        public Set<Session> getSubscribers() {
            return subscribers;
        }
    }
}
