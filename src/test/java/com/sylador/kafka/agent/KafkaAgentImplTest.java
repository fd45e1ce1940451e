/*
 * Drives KafkaAgentImpl against MockConsumer instances instead of a broker. The tests check that
 * records become MESSAGE lines for subscribed sessions. They also check that a failed consumer is
 * closed and replaced at the offset after the last record read, and that topic changes reach both
 * the running consumer and its replacement. setUp joins the configuration, statistics, session
 * manager, audit and record sink the agent writes to, and overrides createConsumer so every
 * consumer the agent makes is queued for the test. Each test schedules poll tasks on a consumer
 * taken with next, then waits for the effect with await.
 */
package com.sylador.kafka.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylador.extensions.audit.impl.Audit;
import com.sylador.extensions.entry.impl.LoadEntryPoint;
import com.sylador.server.Channel;
import com.sylador.server.Configuration;
import com.sylador.server.Encoding;
import com.sylador.server.RecordSink;
import com.sylador.server.Session;
import com.sylador.server.SessionInfo;
import com.sylador.server.SessionManager;
import com.sylador.server.monitoring.MonitorMessage;
import com.sylador.server.monitoring.StatisticsMonitor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.MockConsumer;
import org.apache.kafka.clients.consumer.OffsetResetStrategy;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KafkaAgentImplTest {

    @TempDir
    Path dir;

    private final TopicPartition partition = new TopicPartition("t", 0);
    /**
     * Consumers pass from createConsumer to the test through this queue; a blocking poll lets a
     * test wait for the consumer made at start or after a failure.
     */
    private final BlockingQueue<MockConsumer<String, byte[]>> consumers = new LinkedBlockingQueue<>();

    private StatisticsMonitor statisticsMonitor;
    private SessionManager sessionManager;
    private Audit audit;
    private KafkaAgentImpl agent;

    @BeforeEach
    void setUp() throws Exception {
        Path file = dir.resolve("sylador.conf");
        // The shared config plus a subject prefix of p, so a record on topic t with key k maps to
        // the subject /p/t/k.
        Files.writeString(file, Files.readString(Path.of("config/sylador.conf")) + "\nKafka.SubjectPrefix = p\n");
        Configuration configuration = new Configuration(file);
        statisticsMonitor = new StatisticsMonitor(configuration);
        sessionManager = new SessionManager(configuration, statisticsMonitor);
        audit = new Audit(new LoadEntryPoint(), statisticsMonitor, configuration);
        RecordSink sink = new RecordSink(sessionManager, statisticsMonitor, audit);
        agent = new KafkaAgentImpl(configuration, sink, statisticsMonitor.getPrometheusMetrics()) {
            @Override
            protected Consumer<String, byte[]> createConsumer(int index) {
                MockConsumer<String, byte[]> consumer = new MockConsumer<>(OffsetResetStrategy.EARLIEST);
                consumers.add(consumer);
                return consumer;
            }
        };
    }

    @AfterEach
    void tearDown() {
        agent.stop();
        audit.shutdown();
    }

    @Test
    void recordsReachTheSessionsSubscribedToTheirSubject() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Channel channel = new Channel("test", out, () -> {}, null);
        Session session = sessionManager.createSession(new SessionInfo(Encoding.SOCKET_STREAM, false, false, null), channel, MonitorMessage.SessionType.WEB, -1);
        // Passing true creates the group, so the session is subscribed to /p/t/k before the agent
        // starts.
        sessionManager.getGroup("/p/t/k", true).addSubscriber(session);

        agent.start();
        MockConsumer<String, byte[]> consumer = next();
        // Each poll of a MockConsumer runs one scheduled task, so the agent's first poll assigns
        // the partition and adds three records; the key a b contains a space and gives an invalid
        // subject.
        consumer.schedulePollTask(() -> {
            assign(consumer);
            consumer.addRecord(record(5, "k", "hello world"));
            consumer.addRecord(record(6, "x", "x"));
            consumer.addRecord(record(7, "a b", "x"));
        });

        // the invalid subject is skipped, the other two are read
        await(() -> statisticsMonitor.getStatistics(StatisticsMonitor.StatisticsType.CONSUMER_RECORDS_READ, 0, StatisticsMonitor.StatisticsResult.AVERAGE) == 2);
        // Only record 5 is written, because record 6 goes to /p/t/x, which has no subscriber;
        // subject and data are URL-encoded, so / becomes %2F and a space %20.
        assertEquals("MESSAGE SUBJECT=%2Fp%2Ft%2Fk SEQ_NO=5 DATA=hello%20world\n", out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void aFailedConsumerIsReplacedAndContinuesAfterTheRecordsRead() throws Exception {
        agent.start();
        MockConsumer<String, byte[]> first = next();
        first.schedulePollTask(() -> {
            assign(first);
            first.addRecord(record(41, "k", "hello"));
        });
        // The second poll throws after the first has delivered offset 41, and the agent then drops
        // this consumer.
        first.schedulePollTask(() -> first.setPollException(new KafkaException("test failure")));

        MockConsumer<String, byte[]> second = next();
        assertTrue(first.closed());
        second.schedulePollTask(() -> second.rebalance(List.of(partition)));
        await(() -> second.assignment().contains(partition));
        // The replacement starts at 42, one past offset 41, the last record read before the
        // failure.
        assertEquals(42, second.position(partition));

        // once the agent stops, a stopped consumer is not replaced
        agent.stop();
        await(second::closed);
        // Calling the stop callback by hand after stop must not create a consumer, so the queue
        // stays empty.
        agent.onConsumerStopped(0);
        assertNull(consumers.poll());
    }

    @Test
    void newTopicsReachTheRunningConsumerAndItsReplacement() throws Exception {
        agent.start();
        MockConsumer<String, byte[]> first = next();
        agent.setTopics(List.of("u", "v"));
        await(() -> first.subscription().equals(Set.of("u", "v")));
        // a partition of the new topics is still sought to the offset the agent remembers
        TopicPartition u = new TopicPartition("u", 0);
        // A remembered offset of 9 on a partition of a new topic gives position 10 once the
        // partition is assigned, one past the committed offset.
        agent.commitOffset(u, 9);
        first.schedulePollTask(() -> first.rebalance(List.of(u)));
        await(() -> first.assignment().contains(u));
        assertEquals(10, first.position(u));

        first.schedulePollTask(() -> first.setPollException(new KafkaException("test failure")));
        MockConsumer<String, byte[]> second = next();
        // The replacement subscribes to u and v, the topics set while the first consumer ran.
        await(() -> second.subscription().equals(Set.of("u", "v")));
    }

    private void assign(MockConsumer<String, byte[]> consumer) {
        consumer.rebalance(List.of(partition));
        // With the EARLIEST strategy a MockConsumer moves an unpositioned partition to its
        // beginning offset, given here as 0.
        consumer.updateBeginningOffsets(Map.of(partition, 0L));
    }

    private ConsumerRecord<String, byte[]> record(long offset, String key, String value) {
        return new ConsumerRecord<>("t", 0, offset, key, value.getBytes(StandardCharsets.UTF_8));
    }

    private MockConsumer<String, byte[]> next() throws InterruptedException {
        // Waits up to 5 s for the agent to make a consumer; a timeout yields null, which
        // requireNonNull turns into a failure.
        return Objects.requireNonNull(consumers.poll(5, TimeUnit.SECONDS));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 10 ms for up to 5 s; the final assert turns a timeout into a test failure
        // instead of a hang.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
