/*
 * Keeps one slot per configured consumer and fills each with a KafkaAgentConsumer built around a
 * fresh Kafka consumer, passing itself as the callback the consumers use to store processed
 * offsets, report status and announce that they stopped. start, stop, setTopics, reportStatus and
 * the replacement in onConsumerStopped all lock the agent, so a replacement never interleaves with
 * stop or a topic change. All consumers share the offset map, and the list set through setTopics
 * goes to every live consumer and to each one started later.
 */
package com.sylador.kafka.agent;

import com.sylador.server.Configuration;
import com.sylador.server.RecordSink;
import com.sylador.server.logger.Logger;
import com.sylador.server.monitoring.PrometheusMetrics;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Runs Kafka.Consumers consumers of one group, each in its own KafkaAgentConsumer, and replaces one that
 * stops unless the agent is stopping. The offsets its consumers processed are remembered here, so a
 * partition assigned again, to a replaced consumer or another one, continues after them.
 */
public class KafkaAgentImpl implements KafkaAgent {

    private static final Logger LOGGER = Logger.getLogger(KafkaAgentImpl.class);

    private final Configuration configuration;
    private final RecordSink sink;
    private final PrometheusMetrics prometheusMetrics;
    private final KafkaConsumerConfig config;
    private final String prefix;
    private final KafkaAgentConsumer[] consumers;

    // per partition, the next offset to read
    private final Map<TopicPartition, OffsetAndTimestamp> offsets = new ConcurrentHashMap<>();

    private volatile List<String> topics;
    // true once setTopics was called, so a replaced consumer gets the topics too
    private boolean topicsSet;
    /**
     * Set once by stop and never cleared; after that, no stopped consumer is replaced.
     */
    private boolean stopping;
    /**
     * Null at first, so the first reported status is always logged.
     */
    private String lastStatus;

    public KafkaAgentImpl(Configuration configuration, RecordSink sink, PrometheusMetrics prometheusMetrics) {
        this.configuration = configuration;
        this.sink = sink;
        this.prometheusMetrics = prometheusMetrics;
        this.config = new KafkaConsumerConfig(configuration);
        this.prefix = configuration.getString("Kafka.SubjectPrefix");
        // One slot per configured consumer; the slots stay null until start fills them.
        this.consumers = new KafkaAgentConsumer[configuration.getInt("Kafka.Consumers")];
        // Until setTopics is called, getTopics returns the configured Kafka.Topics list.
        this.topics = config.getTopics();
    }

    /**
     * The producer of the clients' publications: records are partitioned by KeyPartitioner.
     */
    public static Producer<String, byte[]> createProducer(Configuration configuration) {
        Properties properties = new Properties();
        properties.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, configuration.getString("Kafka.BootstrapServers"));
        properties.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        properties.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        properties.put(ProducerConfig.PARTITIONER_CLASS_CONFIG, KeyPartitioner.class.getName());
        return new KafkaProducer<>(properties);
    }

    /**
     * The Kafka consumer behind the KafkaAgentConsumer with this index.
     */
    protected Consumer<String, byte[]> createConsumer(int index) {
        Properties properties = new Properties();
        properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, configuration.getString("Kafka.BootstrapServers"));
        properties.put(ConsumerConfig.GROUP_ID_CONFIG, configuration.getString("Kafka.GroupId"));
        properties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        properties.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        // The group's committed offsets place a partition the agent has not read yet; the ones it read
        // are sought from its own memory.
        properties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "true");
        return new KafkaConsumer<>(properties);
    }

    @Override
    public synchronized void start() {
        for (int i = 0; i < consumers.length; i++) {
            startConsumer(i);
        }
    }

    /**
     * Called only from the synchronized start and onConsumerStopped. Metrics are bound before the
     * wrapper exists, and topics from setTopics are added before the consumer starts, so it begins
     * with the current list; without setTopics it gets only what the config holds.
     */
    private void startConsumer(int index) {
        Consumer<String, byte[]> consumer = createConsumer(index);
        prometheusMetrics.bindToKafkaConsumerMetrics(consumer);
        consumers[index] = new KafkaAgentConsumer(consumer, sink, config, this, index);
        if (topicsSet) {
            consumers[index].addTopics(topics);
        }
        consumers[index].start();
    }

    @Override
    public synchronized void stop() {
        // Set before the consumers are stopped, so any onConsumerStopped those stops lead to
        // returns without starting a replacement.
        stopping = true;
        for (KafkaAgentConsumer consumer : consumers) {
            if (consumer != null) {
                consumer.stop();
            }
        }
    }

    @Override
    public boolean isOffsetCommitEnabled() {
        return true;
    }

    @Override
    public void commitOffset(TopicPartition topicPartition, long offset) {
        // Stores the next offset to read with the current wall-clock time, so processing offset 41
        // of a partition records 42. A later call for the same partition replaces the entry.
        offsets.put(topicPartition, new OffsetAndTimestamp(offset + 1, System.currentTimeMillis()));
    }

    @Override
    public Map<TopicPartition, OffsetAndTimestamp> getOffsets() {
        // The live concurrent map, not a copy, so every consumer sees offsets stored by the
        // others.
        return offsets;
    }

    @Override
    public synchronized void onConsumerStopped(int index) {
        if (stopping) {
            return;
        }
        LOGGER.info("[KAFKA] Consumer with index " + index + " stopped, starting a new one");
        // The new consumer takes over the same slot and index.
        startConsumer(index);
    }

    @Override
    public synchronized void reportStatus(String status) {
        // Logs only when the status differs from the last one, so the reports A, A, B log A and B
        // once each; a null status throws NullPointerException.
        if (!status.equals(lastStatus)) {
            lastStatus = status;
            LOGGER.info(status);
        }
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    @Override
    public List<String> getTopics() {
        return topics;
    }

    @Override
    public synchronized void setTopics(List<String> topics) {
        // Slots that are still null before start get this list later, through topicsSet in
        // startConsumer.
        this.topics = topics;
        topicsSet = true;
        for (KafkaAgentConsumer consumer : consumers) {
            if (consumer != null) {
                consumer.addTopics(topics);
            }
        }
    }
}
