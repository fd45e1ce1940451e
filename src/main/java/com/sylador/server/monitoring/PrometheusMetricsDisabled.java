package com.sylador.server.monitoring;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.producer.Producer;

/**
 * No-op PrometheusMetrics: scrape returns an empty string, and updates and Kafka bindings are
 * ignored, so callers can hold a PrometheusMetrics without null checks.
 */
public class PrometheusMetricsDisabled implements PrometheusMetrics {
    @Override
    public String scrape() {
        return "";
    }

    @Override
    public void update(MonitorMessage monitorMessage) {

    }

    @Override
    public void bindToKafkaConsumerMetrics(Consumer<?, ?> consumer) {

    }

    @Override
    public void bindToKafkaProducerMetrics(Producer<?, ?> producer) {

    }
}
