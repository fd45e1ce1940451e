package com.sylador.kafka.agent;

import com.sylador.server.Configuration;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The topics a consumer subscribes to: a pattern when Kafka.TopicPattern is set, else the Kafka.Topics list.
 */
public class KafkaConsumerConfig {

    private final List<String> topics;
    private final String pattern;

    public KafkaConsumerConfig(Configuration configuration) {
        this.topics = configuration.getList("Kafka.Topics");
        this.pattern = configuration.getString("Kafka.TopicPattern");
    }

    public boolean usePattern() {
        return !pattern.isEmpty();
    }

    public Pattern getPattern() {
        return Pattern.compile(pattern);
    }

    public List<String> getTopics() {
        return topics;
    }
}
