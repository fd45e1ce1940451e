/*
 * Contract between the Kafka consumers and the agent that owns them: consumers read its prefix and
 * commit setting, hand it offsets to commit, report status text, and say by index when they stop.
 */
package com.sylador.kafka.agent;

import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.common.TopicPartition;

public interface KafkaAgent {

    void start();

    void stop();

    boolean isOffsetCommitEnabled();

    void commitOffset(TopicPartition topicPartition, long offset);

    Map<TopicPartition, OffsetAndTimestamp> getOffsets();

    void onConsumerStopped(int index);

    void reportStatus(String status);

    String getPrefix();

    List<String> getTopics();

    void setTopics(List<String> topics);
}
