/*
 * Builds a ProtocolMessageHandler over real session, statistics, audit, subscription and subject
 * services, with a MockProducer in place of Kafka and a Channel that writes into a byte buffer.
 * Tests build messages with message, publish and subjects, pass them to a handler operation
 * through handle or connect, then read the replies with lines and lastLine and the counters with
 * current. The Channel's close callback sets closed. close stops the subscription sink, disposes
 * the authorization handler and shuts the audit down, and tests use the fixture in
 * try-with-resources.
 */
package com.sylador.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylador.extensions.audit.impl.Audit;
import com.sylador.extensions.authorization.impl.AuthorizationHandler;
import com.sylador.extensions.entry.impl.LoadEntryPoint;
import com.sylador.server.monitoring.MonitorMessage;
import com.sylador.server.monitoring.StatisticsMonitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * The handler and its services joined as the start joins them, and one client connection.
 */
public class GatewayFixture implements AutoCloseable {

    public final SessionManager sessionManager;
    /**
     * Created without auto-completion, so a send stays pending until a test calls completeNext,
     * and a publish is answered only then.
     */
    public final MockProducer<String, byte[]> producer = new MockProducer<>(false, new StringSerializer(), new ByteArraySerializer());
    public final ProtocolMessageHandler handler;
    public final Request.Context context;
    public final ByteArrayOutputStream out = new ByteArrayOutputStream();
    public final Channel channel;
    /**
     * Set by the channel's close callback; volatile so a write from any thread is visible to the
     * test.
     */
    public volatile boolean closed;
    private final StatisticsMonitor statisticsMonitor;
    private final Services services = new Services();

    public GatewayFixture(boolean directMode, AuthorizationHandler authorizationHandler) throws IOException {
        this(directMode, authorizationHandler, new LoadEntryPoint());
    }

    public GatewayFixture(boolean directMode, AuthorizationHandler authorizationHandler, LoadEntryPoint loadEntryPoint) throws IOException {
        Path file = Files.createTempFile("sylador", ".conf");
        // The shared config with a DirectMode line appended; the temp file is deleted once the
        // Configuration has been built from it.
        Files.writeString(file, Files.readString(Path.of("config/sylador.conf")) + "\nDirectMode = " + directMode + "\n");
        Configuration configuration = new Configuration(file);
        Files.delete(file);
        statisticsMonitor = new StatisticsMonitor(configuration);
        sessionManager = new SessionManager(configuration, statisticsMonitor);
        services.authorizationHandler = authorizationHandler;
        services.statisticsMonitor = statisticsMonitor;
        services.subscriptionSink = new SubscriptionSink(sessionManager);
        // Started here and interrupted in close; subscribe tests wait for the group to appear
        // instead of checking at once.
        services.subscriptionSink.start();
        services.audit = new Audit(loadEntryPoint, statisticsMonitor, configuration);
        services.publishQueue = new PublishQueue(producer, "");
        services.subjectRegistry = new SubjectRegistry(statisticsMonitor);
        handler = new ProtocolMessageHandler(configuration, services);
        context = new Request.Context(handler);
        channel = new Channel("127.0.0.1:5000", out, () -> closed = true, context);
    }

    /**
     * A message of the connection; headers given as key, value pairs.
     */
    public Message message(Object... headers) {
        Message message = new Message(channel);
        message.setHeader(HeaderKey.ENCODING, Encoding.SOCKET_STREAM.getValue());
        // Headers come in pairs from index 0, so message(SUBJECT, "/t/k", CLOSURE, "c1") sets two
        // headers after ENCODING; a later ENCODING pair overrides the default, and an odd count
        // runs past the array.
        for (int i = 0; i < headers.length; i += 2) {
            message.setHeader((HeaderKey) headers[i], headers[i + 1]);
        }
        return message;
    }

    public Message publish(String subject, String closure) {
        return message(HeaderKey.SUBJECT, subject, HeaderKey.CLOSURE, closure, HeaderKey.DATA, "hello".getBytes());
    }

    /**
     * A SUBSCRIBE or UNSUBSCRIBE message: one sub-message per subject.
     */
    public Message subjects(Integer sessionId, String... subjects) {
        List<Message> subMessages = new ArrayList<>();
        for (String subject : subjects) {
            subMessages.add(message(HeaderKey.SUBJECT, subject, HeaderKey.SESSION_ID, sessionId));
        }
        // The outer message carries the list of sub-messages under SUBJECT; each sub-message has
        // one subject and the given, possibly null, session id.
        return message(HeaderKey.SUBJECT, subMessages);
    }

    /**
     * A session made as onConnect makes it behind the licence check.
     */
    public Session createSession() {
        return sessionManager.createSession(new SessionInfo(Encoding.SOCKET_STREAM, false, false, null), channel, MonitorMessage.SessionType.WEB, -1);
    }

    /**
     * A session made and accepted.
     */
    public Session connect(String token) {
        Session session = createSession();
        // The token is stored before the request is made, and the request is marked authorized,
        // which the CONNECT reply reports as AUTHORIZED=true.
        session.getSessionInfo().setEntitlementToken(token);
        Request request = Request.forConnect(message(), session, context);
        request.setAuthorized(true);
        handler.acceptConnection(request, sessionManager);
        return session;
    }

    /**
     * Hands a client's message to one of the handler's operations.
     */
    public void handle(BiConsumer<Request, SessionManager> operation, Message message) {
        operation.accept(new Request(message, context), sessionManager);
    }

    public List<String> lines() {
        // Without the size check, "".split would give one empty line; split also drops the empty
        // string after the trailing newline.
        return out.size() == 0 ? List.of() : List.of(out.toString().split("\n"));
    }

    public String lastLine() {
        List<String> lines = lines();
        // Empty output gives an empty list, so this throws when nothing was written.
        return lines.get(lines.size() - 1);
    }

    public long current(StatisticsMonitor.StatisticsType type) {
        return (long) statisticsMonitor.getStatistics(type, 0, StatisticsMonitor.StatisticsResult.AVERAGE);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 checks 10 ms apart, about 2 s, then asserts once more so that a timeout fails
        // the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Override
    public void close() {
        services.subscriptionSink.interrupt();
        services.authorizationHandler.dispose();
        services.audit.shutdown();
    }
}
