/*
 * Exercises ProtocolMessageHandler's connect, subscribe, unsubscribe, publish, ping and disconnect
 * operations through GatewayFixture. The tests check the reply lines, the session and group tables
 * and the statistics. With authorization none, a session is accepted behind the licence; with
 * basic, a publish is authorized only by the session token some-token. Publishes that pass reach
 * the MockProducer and are answered only after the send completes.
 */
package com.sylador.server;

import static com.sylador.server.GatewayFixture.await;
import static com.sylador.server.monitoring.StatisticsMonitor.StatisticsType.CONNECTED_SESSIONS;
import static com.sylador.server.monitoring.StatisticsMonitor.StatisticsType.NUMBER_OF_SUBJECTS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylador.extensions.authorization.impl.AuthorizationFactory;
import com.sylador.extensions.entry.impl.LoadEntryPoint;

import java.util.List;
import java.util.Set;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ProtocolMessageHandlerTest {

    private static GatewayFixture gateway(boolean directMode, String entitlement) throws Exception {
        // The entitlement name picks the authorization extension; some-token is the token it
        // accepts in these tests.
        return new GatewayFixture(directMode, AuthorizationFactory.createExtension(entitlement, "some-token", new LoadEntryPoint()));
    }

    @Test
    void connectIsRefusedByTheLicence() throws Exception {
        try (GatewayFixture g = gateway(true, "none")) {
            // onConnect goes through the licence check, which refuses under this configuration,
            // unlike g.connect, which makes the session behind it.
            g.handle(g.handler::onConnect, g.message());
            assertTrue(g.closed);
            assertNull(g.channel.getSession());
            assertEquals(0, g.current(CONNECTED_SESSIONS));
            assertEquals(List.of(), g.lines());
        }
    }

    @Test
    void connectAcceptedBehindTheLicence() throws Exception {
        try (GatewayFixture g = gateway(true, "none")) {
            Session session = g.connect(null);
            String line = g.lastLine();
            // The fixed values come from config/sylador.conf; the part between the two checks is
            // not asserted.
            assertTrue(line.startsWith("CONNECT SESSION_ID=" + session.getId() + " SERVER_ID=1 ORIGIN=KAFKA KEEP_ALIVE=30 "), line);
            assertTrue(line.endsWith(" MAX_MESSAGE_SIZE=10240 AUTHORIZED=true"), line);
            assertEquals(ChannelState.CONNECTED, g.channel.getState());
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void subscribeSkipsAnInvalidSubject(boolean directMode) throws Exception {
        try (GatewayFixture g = gateway(directMode, "none")) {
            Session session = g.connect(null);
            // a/b lacks the leading slash and is skipped; the reply is still a single SUBSCRIBE
            // line.
            g.handle(g.handler::onSubscribe, g.subjects(null, "a/b", "/a/b"));
            assertEquals("SUBSCRIBE", g.lastLine());
            // Waits because the group may be created after onSubscribe returns, in either mode.
            await(() -> g.sessionManager.getGroup("/a/b", false) != null);
            assertEquals(Set.of(session), g.sessionManager.getGroup("/a/b", false).getSubscribers());
            assertEquals(Set.of("/a/b"), session.getSubjects().keySet());
            assertEquals(1, g.current(NUMBER_OF_SUBJECTS));
        }
    }

    @Test
    void unsubscribeKnownAndUnknownSession() throws Exception {
        try (GatewayFixture g = gateway(true, "none")) {
            Session session = g.connect(null);
            g.handle(g.handler::onSubscribe, g.subjects(null, "/a/b"));
            // An id one past the session's is unknown, so the subject stays subscribed.
            g.handle(g.handler::onUnsubscribe, g.subjects(session.getId() + 1, "/a/b"));
            assertEquals("UNSUBSCRIBE REASON=UNKNOWN_SESSION_ID", g.lastLine());
            assertEquals(Set.of("/a/b"), session.getSubjects().keySet());

            g.handle(g.handler::onUnsubscribe, g.subjects(session.getId(), "/a/b"));
            assertEquals("UNSUBSCRIBE", g.lastLine());
            // The group goes once its last subscriber leaves, and the subject count drops back to
            // 0.
            assertNull(g.sessionManager.getGroup("/a/b", false));
            assertTrue(session.getSubjects().isEmpty());
            assertEquals(0, g.current(NUMBER_OF_SUBJECTS));
        }
    }

    @Test
    void publishIsDeniedBeforeAuthorization() throws Exception {
        try (GatewayFixture g = gateway(true, "basic")) {
            // a plain connection without a session: answered with CLIENT_PUBLISH, then closed
            Message plain = g.publish("/t/k", "c0");
            // Switching this message to plain encoding, with no session on the channel, gives
            // CLIENT_PUBLISH rather than CLIENT_PUBLISH_RESPONSE and closes the connection.
            plain.setHeader(HeaderKey.ENCODING, Encoding.PLAIN.getValue());
            g.handle(g.handler::onPublish, plain);
            assertEquals("CLIENT_PUBLISH DECISION=DENY CLOSURE=c0 REASON=PUBLISH_NO_SESSION", g.lastLine());
            assertTrue(g.closed);
        }
        try (GatewayFixture g = gateway(true, "basic")) {
            g.connect(null);
            // The denials below follow the order of the checks: first missing data, then a subject
            // without a leading slash, then a session with no token.
            g.handle(g.handler::onPublish, g.message(HeaderKey.SUBJECT, "/t/k", HeaderKey.CLOSURE, "c1"));
            assertEquals("CLIENT_PUBLISH_RESPONSE DECISION=DENY CLOSURE=c1 REASON=PUBLISH_NO_SUBJECT_OR_NO_DATA", g.lastLine());
            g.handle(g.handler::onPublish, g.publish("t/k", "c2"));
            assertEquals("CLIENT_PUBLISH_RESPONSE DECISION=DENY CLOSURE=c2 REASON=PUBLISH_INVALID_SUBJECT", g.lastLine());
            g.handle(g.handler::onPublish, g.publish("/t/k", "c3"));
            assertEquals("CLIENT_PUBLISH_RESPONSE DECISION=DENY CLOSURE=c3 REASON=PUBLISH_NO_TOKEN", g.lastLine());
            assertTrue(g.producer.history().isEmpty());
        }
    }

    @Test
    void unauthorizedPublishIsDeniedWithClosureAndDroppedWithout() throws Exception {
        try (GatewayFixture g = gateway(true, "basic")) {
            g.connect("wrong-token");
            g.handle(g.handler::onPublish, g.publish("/t/k", "c1"));
            assertEquals("CLIENT_PUBLISH_RESPONSE DECISION=DENY CLOSURE=c1 REASON=PUBLISH_UNAUTHORIZED", g.lastLine());
            // Without a closure, an unauthorized publish is dropped and the line count stays the
            // same.
            int lines = g.lines().size();
            g.handle(g.handler::onPublish, g.publish("/t/k", null));
            assertEquals(lines, g.lines().size());
            assertTrue(g.producer.history().isEmpty());
        }
    }

    @Test
    void updatedTokenAuthorizesTheNextPublish() throws Exception {
        try (GatewayFixture g = gateway(true, "basic")) {
            g.connect("wrong-token");
            g.handle(g.handler::onPublish, g.publish("/t/k", "c1"));
            assertEquals("CLIENT_PUBLISH_RESPONSE DECISION=DENY CLOSURE=c1 REASON=PUBLISH_UNAUTHORIZED", g.lastLine());
            // Sets the session's token to the accepted one, so the same session's next publish
            // passes.
            g.handler.updateEntitlementToken(new Request(g.message(HeaderKey.ENTITLEMENT_TOKEN, "some-token"), g.context), new EntitlementUpdate("some-token"));
            g.handle(g.handler::onPublish, g.publish("/t/k", "c2"));
            assertEquals(1, g.producer.history().size());
            g.producer.completeNext();
            // The OK reply is written only when the pending send completes.
            assertEquals("CLIENT_PUBLISH_RESPONSE DECISION=OK CLOSURE=c2", g.lastLine());
        }
    }

    @Test
    void acceptedPublishReachesKafkaAndIsAnsweredOnCompletion() throws Exception {
        try (GatewayFixture g = gateway(true, "basic")) {
            g.connect("some-token");
            g.handle(g.handler::onPublish, g.publish("/t/k", "c1"));
            ProducerRecord<String, byte[]> record = g.producer.history().get(0);
            // The subject /t/k splits into topic t and key k.
            assertEquals("t", record.topic());
            assertEquals("k", record.key());
            assertEquals("hello", new String(record.value()));
            // Before completion, the last line is still the CONNECT reply.
            assertTrue(g.lastLine().startsWith("CONNECT "));
            g.producer.completeNext();
            assertEquals("CLIENT_PUBLISH_RESPONSE DECISION=OK CLOSURE=c1", g.lastLine());
        }
    }

    @Test
    void pingWithAndWithoutSession() throws Exception {
        try (GatewayFixture g = gateway(true, "none")) {
            Session session = g.connect(null);
            g.handle(g.handler::onPing, g.message());
            assertEquals("PING", g.lastLine());
            g.handle(g.handler::onPing, g.message(HeaderKey.SESSION_ID, session.getId()));
            // Index 0 holds the CONNECT reply, so the two PINGs are at indexes 1 and 2.
            assertEquals(List.of("PING", "PING"), g.lines().subList(1, 3));
            g.handle(g.handler::onPing, g.message(HeaderKey.SESSION_ID, session.getId() + 1));
            // An unknown session id closes the connection without a reply, leaving three lines.
            assertTrue(g.closed);
            assertEquals(3, g.lines().size());
        }
    }

    @Test
    void disconnectRemovesTheSessionAndItsSubjects() throws Exception {
        try (GatewayFixture g = gateway(true, "none")) {
            Session session = g.connect(null);
            g.handle(g.handler::onSubscribe, g.subjects(null, "/a/b", "/a/c"));
            // Two subjects count 2; the disconnect removes the session, both groups and both
            // counts.
            assertEquals(2, g.current(NUMBER_OF_SUBJECTS));

            g.handle(g.handler::onDisconnect, g.message());
            assertNull(g.sessionManager.getSession(session.getId()));
            assertNull(g.sessionManager.getGroup("/a/b", false));
            assertEquals(0, g.current(CONNECTED_SESSIONS));
            assertEquals(0, g.current(NUMBER_OF_SUBJECTS));
        }
    }
}
