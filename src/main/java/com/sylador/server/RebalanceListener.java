/*
 * Restores consumer positions after a rebalance. For each newly assigned partition, it seeks to
 * the offset the agent holds for that partition.
 */
package com.sylador.server;

import com.sylador.kafka.agent.KafkaAgent;

import java.util.Collection;
import java.util.Map;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;

/**
 * On assignment, seeks each partition to the offset the agent remembers for it.
 */
public class RebalanceListener implements ConsumerRebalanceListener {

    private final Consumer<String, byte[]> consumer;
    private final KafkaAgent agent;
    private final Logger logger;

    public RebalanceListener(Consumer<String, byte[]> consumer, KafkaAgent agent, Logger logger) {
        this.consumer = consumer;
        this.agent = agent;
        this.logger = logger;
    }

    @Override
    public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
        // The agent's offset map is read once for each assignment.
        Map<TopicPartition, OffsetAndTimestamp> offsets = agent.getOffsets();
        for (TopicPartition partition : partitions) {
            OffsetAndTimestamp offset = offsets.get(partition);
            // A partition with no remembered offset keeps the consumer's usual start, either its
            // committed offset or its reset policy.
            if (offset != null) {
                logger.info("[KAFKA] Seek {} to offset {}", partition, offset.offset());
                // A seek made inside this callback takes effect before the next poll fetches
                // records.
                consumer.seek(partition, offset.offset());
            }
        }
    }

    @Override
    public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
    }
}
