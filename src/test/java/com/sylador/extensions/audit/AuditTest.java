/*
 * Runs Audit against an entry point whose access, message and stats listeners put what they
 * receive into queues. Each test then takes items from the queue, waiting up to five seconds for
 * each. Access events are driven through the gateway fixture's handler for one session's connect,
 * subscribe, unsubscribe and disconnect. Message and stats events are driven directly through
 * Audit. A final test checks that Audit with nothing loaded and no settings accepts calls without
 * reaching any listener.
 */
package com.sylador.extensions.audit;

import com.sylador.extensions.audit.impl.Audit;
import com.sylador.extensions.audit.impl.events.EventImpl;
import com.sylador.extensions.authorization.impl.NoneAuthorizationHandler;
import com.sylador.extensions.authorization.v2.SylaDorAuthorizationListener;
import com.sylador.extensions.entry.SylaDorExtensionsEntryPoint;
import com.sylador.extensions.entry.impl.LoadEntryPoint;
import com.sylador.server.Channel;
import com.sylador.server.Configuration;
import com.sylador.server.GatewayFixture;
import com.sylador.server.HeaderKey;
import com.sylador.server.Message;
import com.sylador.server.Request;
import com.sylador.server.Session;
import com.sylador.server.monitoring.MonitorMessage;
import com.sylador.server.monitoring.StatisticsMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuditTest {

    @TempDir
    Path dir;

    private final BlockingQueue<Object> access = new LinkedBlockingQueue<>();
    private final BlockingQueue<SylaDorMessageListener.MessageEvent> messages = new LinkedBlockingQueue<>();
    private final BlockingQueue<SylaDorStatsListener.StatsEvent> stats = new LinkedBlockingQueue<>();

    /**
     * Set only by tests that build an Audit themselves, and shut down after each of them.
     */
    private Audit audit;

    @AfterEach
    void shutdown() {
        if (audit != null) {
            audit.shutdown();
        }
    }

    @Test
    void oneSessionsLifeReachesTheAccessListenerThroughTheHandler() throws Exception {
        try (GatewayFixture g = new GatewayFixture(true, new NoneAuthorizationHandler(), loaded(new Listeners()))) {
            // the session as onConnect makes it behind the licence check, with access auditing on
            Session session = g.createSession();
            session.setEventBuilder(new EventImpl.Builder().userAgent("agent"));
            // The request is marked authorized and passed straight to acceptConnection, so no
            // authorization handler answer is involved.
            Request connect = Request.forConnect(g.message(), session, g.context);
            connect.setAuthorized(true);
            g.handler.acceptConnection(connect, g.sessionManager);
            g.handle(g.handler::onSubscribe, g.subjects(null, "/a"));
            g.handle(g.handler::onUnsubscribe, g.subjects(session.getId(), "/a"));
            g.handle(g.handler::onDisconnect, g.message());

            // Brackets are escaped because the expected text is part of a regular expression. The
            // address is the one the fixture gives its session.
            String client = "\\[client_address=127.0.0.1:5000\\] ";
            // The session was connected without a token, so the line shows token=null. The client
            // type defaults to WEB.
            assertEvent("onConnect", "CONNECT\\] " + client + "\\[user_agent=agent\\] \\[client_type=WEB\\] \\[token=null\\] ");
            assertEvent("onSubscribe", "SUBSCRIBE\\] " + client + "\\[subjects=\\[/a\\]\\] ");
            assertEvent("onUnsubscribe", "UNSUBSCRIBE\\] " + client + "\\[subjects=\\[/a\\]\\] ");
            // A disconnect through onDisconnect is reported with the reason
            // connection_passive_close.
            assertEvent("onDisconnect", "DISCONNECT\\] " + client + "\\[disconnect_reason=connection_passive_close\\] ");
        }
    }

    /**
     * Each listener call adds two items, the method name and then the event, so reading them in
     * pairs checks both the order of the calls and each event's line. The leading [^]]+ matches
     * the time, whose value varies.
     */
    private void assertEvent(String method, String line) throws InterruptedException {
        assertEquals(method, next(access));
        String event = next(access).toString();
        assertTrue(event.matches("\\[[^]]+\\] \\[type=" + line), event);
    }

    @Test
    void deliveredMessageReachesTheMessageListener() throws Exception {
        // The configuration sets content logging off, and its empty Monitor list leaves Prometheus
        // metrics disabled.
        audit = new Audit(loaded(new Listeners()), statisticsMonitor(), configuration());
        Message message = message();
        message.setHeader(HeaderKey.SUBJECT, "/a");
        message.setHeader(HeaderKey.DATA, new byte[]{1, 2});

        audit.logMessage(message);

        SylaDorMessageListener.MessageEvent event = next(messages);
        assertEquals("/a", event.getSubject());
        assertArrayEquals(new byte[]{1, 2}, event.getContent());
    }

    @Test
    void statsReachTheStatsListenerAtTheInterval() throws Exception {
        StatisticsMonitor statisticsMonitor = statisticsMonitor();
        // One desktop connection is recorded before Audit starts, so the first stats event, due
        // after the one-second interval, shows a total of 1 and a desktop count of 1 but no web
        // connections.
        statisticsMonitor.update(new MonitorMessage(MonitorMessage.MessageType.SESSION_CONNECTION, MonitorMessage.SessionType.DESKTOP, 1));
        audit = new Audit(loaded(new Listeners()), statisticsMonitor, configuration());

        SylaDorStatsListener.StatsEvent event = next(stats);
        assertEquals(1, event.getTotalConnectionCount());
        assertEquals(1, event.getDesktopConnectionCount());
        assertEquals(0, event.getWebConnectionCount());
    }

    @Test
    void withoutExtensionNothingIsAudited() throws Exception {
        // No entry point loaded and no Audit settings: nothing is read, queued or called.
        audit = new Audit(new LoadEntryPoint(), statisticsMonitor(), new Configuration(Files.createFile(dir.resolve("empty"))));
        assertFalse(audit.isAuditAccess());

        // Both calls must return without throwing, even though no listener exists.
        audit.logAccess(EventImpl.BUILDER_NO_OP.build());
        audit.logMessage(message());
    }

    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        T item = queue.poll(5, TimeUnit.SECONDS);
        // A null poll result means the timeout passed with nothing delivered.
        assertTrue(item != null, "nothing reached the listener");
        return item;
    }

    private static Message message() {
        return new Message(new Channel("10.0.0.1", new ByteArrayOutputStream(), () -> {}, null));
    }

    private Configuration configuration() throws Exception {
        // Each call rewrites the same file, so the statistics monitor and Audit read identical
        // settings.
        return new Configuration(Files.writeString(dir.resolve("audit.conf"), "Audit.StatsInterval = 1\nAudit.LogContent = false\nMonitor =\n"));
    }

    private StatisticsMonitor statisticsMonitor() throws Exception {
        return new StatisticsMonitor(configuration());
    }

    private static LoadEntryPoint loaded(SylaDorExtensionsEntryPoint entryPoint) {
        // Returns the given entry point directly instead of loading an extension.
        return new LoadEntryPoint() {
            @Override
            public synchronized SylaDorExtensionsEntryPoint getExtension() {
                return entryPoint;
            }
        };
    }

    /**
     * Entry point whose access, message and stats listeners record what reaches them.
     */
    private class Listeners implements SylaDorExtensionsEntryPoint, SylaDorAccessListener, SylaDorMessageListener, SylaDorStatsListener {

        private void record(String method, Object event) {
            access.add(method);
            access.add(event);
        }

        public void onConnect(ConnectEvent event) { record("onConnect", event); }
        public void onDisconnect(DisconnectEvent event) { record("onDisconnect", event); }
        public void onSubscribe(SubscribeEvent event) { record("onSubscribe", event); }
        public void onSubscribeWithHistory(SubscribeWithHistoryEvent event) { record("onSubscribeWithHistory", event); }
        public void onSubscribeWithRecovery(SubscribeWithRecoveryEvent event) { record("onSubscribeWithRecovery", event); }
        public void onUnsubscribe(UnsubscribeEvent event) { record("onUnsubscribe", event); }
        public void onMessage(MessageEvent event) { messages.add(event); }
        public void onStats(SylaDorStatsListener.StatsEvent event) { stats.add(event); }

        public SylaDorAccessListener getSylaDorAccessListener() { return this; }
        /**
         * No cache or authorization listener is offered, so only access, message and stats events
         * are recorded.
         */
        public SylaDorCacheListener getSylaDorCacheListener() { return null; }
        public SylaDorMessageListener getSylaDorMessageListener() { return this; }
        public SylaDorStatsListener getSylaDorStatsListener() { return this; }
        public SylaDorAuthorizationListener getSylaDorAuthorizationListener() { return null; }
    }
}
