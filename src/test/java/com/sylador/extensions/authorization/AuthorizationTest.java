/*
 * Tests the authorization handlers against a gateway fixture. The custom handler forwards each
 * request to a listener that queues the event. The test then answers the event itself and checks
 * the effect: response lines written, subscriptions made, and records sent to the producer. The
 * basic handler must accept only its configured token, compared exactly. The factory must choose a
 * handler by type name, ignoring case, and reject unknown types with a message.
 */
package com.sylador.extensions.authorization;

import static com.sylador.server.GatewayFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylador.extensions.authorization.impl.AuthorizationFactory;
import com.sylador.extensions.authorization.impl.AuthorizationHandler;
import com.sylador.extensions.authorization.impl.CustomAuthorizationHandler;
import com.sylador.extensions.authorization.impl.NoneAuthorizationHandler;
import com.sylador.extensions.authorization.v2.SylaDorAuthorizationListener;
import com.sylador.extensions.authorization.v2.client.*;
import com.sylador.extensions.entry.impl.LoadEntryPoint;
import com.sylador.server.ConnectAuthorization;
import com.sylador.server.GatewayFixture;
import com.sylador.server.HeaderKey;
import com.sylador.server.PublishAuthorization;
import com.sylador.server.Request;
import com.sylador.server.Session;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AuthorizationTest {

    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    private final SylaDorAuthorizationListener listener = new SylaDorAuthorizationListener() {
        public void onClientConnect(EventConnect event) { events.add(event); }
        public void onClientUpdateToken(EventUpdateToken event) { events.add(event); }
        public void onClientSubscribe(EventSubscribe event) { events.add(event); }
        public void onClientPublish(EventPublish event) { events.add(event); }
        public void onClientDisconnect(EventDisconnect event) { events.add(event); }
        public void onInit() { }
        public void onDispose() { }
    };

    /**
     * Returns null if no event arrives within two seconds; the next getter call on it then fails
     * the test.
     */
    private <T> T next(Class<T> type) throws InterruptedException {
        return type.cast(events.poll(2, TimeUnit.SECONDS));
    }

    private GatewayFixture custom(boolean directMode) throws Exception {
        return new GatewayFixture(directMode, CustomAuthorizationHandler.newCustomAuthenticateHandler(listener));
    }

    @Test
    void connectAnswerReachesAcceptConnection() throws Exception {
        AuthorizationHandler custom = CustomAuthorizationHandler.newCustomAuthenticateHandler(listener);
        try (GatewayFixture g = new GatewayFixture(true, custom)) {
            // as onConnect hands it on behind the licence check
            Session session = g.createSession();
            // The connect request goes to the handler by hand, just as onConnect would pass it on
            // after its own checks.
            custom.offer(new ConnectAuthorization(g.sessionManager, Request.forConnect(g.message(), session, g.context), "token-1", g.channel.toString(), session));
            EventConnect event = next(EventConnect.class);
            assertEquals("token-1", event.getClient().getToken());
            // Refusing the connection must produce a CONNECT line for this session that ends with
            // the decision and the reason given here.
            event.authorize(false, "reason");
            assertTrue(g.lastLine().startsWith("CONNECT SESSION_ID=" + session.getId() + " "), g.lastLine());
            assertTrue(g.lastLine().endsWith(" AUTHORIZED=false REASON=reason"), g.lastLine());
        }
    }

    @Test
    void subscribeAnswerSubscribesTheAllowedSubjectsOnly() throws Exception {
        try (GatewayFixture g = custom(true)) {
            Session session = g.connect("token-1");
            g.handle(g.handler::onSubscribe, g.subjects(null, "/a", "/b"));
            // The SUBSCRIBE line is written before any answer; the results follow only once the
            // listener authorizes.
            assertEquals("SUBSCRIBE", g.lastLine());
            EventSubscribe event = next(EventSubscribe.class);
            assertEquals(List.of("/a", "/b"), event.getSubjects());
            assertEquals("token-1", event.getClient().getToken());
            event.authorize(Map.of("/a", true, "/b", false));
            List<String> lines = g.lines();
            // Each subject gets its own result line, with the subject URL-encoded: "/" is written
            // as %2F.
            assertEquals(List.of("SUBSCRIBE_RESULT SUBJECT=%2Fa DECISION=ALLOW", "SUBSCRIBE_RESULT SUBJECT=%2Fb DECISION=DENY"), lines.subList(lines.size() - 2, lines.size()));
            assertEquals(Set.of("/a"), session.getSubjects().keySet());
            // The denied subject /b is neither in the session nor given a subscriber group.
            assertEquals(Set.of(session), g.sessionManager.getGroup("/a", false).getSubscribers());
        }
    }

    @Test
    void channelSubscribeAnswerGoesThroughTheSink() throws Exception {
        try (GatewayFixture g = custom(false)) {
            Session session = g.connect("token-1");
            // The token comes from the message's entitlement header, so the event carries token-2
            // rather than the session's token-1.
            g.handle(g.handler::subscribeChannel, g.message(HeaderKey.SUBJECT, "/c", HeaderKey.ENTITLEMENT_TOKEN, "token-2"));
            EventSubscribe event = next(EventSubscribe.class);
            assertEquals("token-2", event.getClient().getToken());
            event.authorize(Map.of("/c", true));
            // The subscription shows up only some time after authorize returns, so the test polls
            // for it.
            await(() -> session.getSubjects().containsKey("/c"));
            assertEquals(Set.of(session), g.sessionManager.getGroup("/c", false).getSubscribers());
        }
    }

    @Test
    void publishAnswerSendsToKafka() throws Exception {
        try (GatewayFixture g = custom(true)) {
            g.connect("token-1");
            g.handle(g.handler::onPublish, g.publish("/t/k", null));
            EventPublish event = next(EventPublish.class);
            assertEquals("/t/k", event.getSubject());
            // Nothing may reach the producer before the listener allows the publish.
            assertTrue(g.producer.history().isEmpty());
            event.authorize(true);
            assertEquals(1, g.producer.history().size());
        }
    }

    @Test
    void basicAllowsExactlyTheConfiguredToken() throws Exception {
        AuthorizationHandler basic = AuthorizationFactory.createExtension("basic", "some-token", new LoadEntryPoint());
        try (GatewayFixture g = new GatewayFixture(true, basic)) {
            // The tokens test case and null handling. Only the first one, compared by reference
            // with the array element, may be authorized.
            String[] tokens = {"some-token", "other", "SOME-TOKEN", null};
            for (String token : tokens) {
                Session session = g.connect(token);
                Request request = Request.forPublish(g.message(), g.context);
                // A basic handler answers each offer itself and reports the BASIC type.
                assertEquals(AuthorizationHandler.AuthorizationType.BASIC, basic.offer(new PublishAuthorization(g.sessionManager, request, token, "/t/k", g.channel.toString(), session)));
                assertEquals(token == tokens[0], request.isAuthorized(), token);
            }
        }
    }

    @Test
    void factoryChoosesByTypeIgnoringCase() {
        LoadEntryPoint entryPoint = new LoadEntryPoint();
        // Type names match regardless of case: "NONE" and "Custom" both resolve.
        assertInstanceOf(NoneAuthorizationHandler.class, AuthorizationFactory.createExtension("NONE", "t", entryPoint));
        AuthorizationHandler custom = AuthorizationFactory.createExtension("Custom", "t", entryPoint);
        assertInstanceOf(CustomAuthorizationHandler.class, custom);
        // The custom handler created here is disposed so that it does not outlive the test.
        custom.dispose();
        // An unknown type such as "Ldap" is rejected with a message that names it.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> AuthorizationFactory.createExtension("Ldap", "t", entryPoint));
        assertEquals("Invalid entitlement type=Ldap", e.getMessage());
    }
}
