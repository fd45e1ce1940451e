/*
 * Contract for a metrics sink: monitor messages feed it, Kafka clients can be bound to it, and
 * scrape renders its output.
 */
package com.sylador.server.monitoring;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.producer.Producer;

public interface PrometheusMetrics {

    String scrape();
    void update(MonitorMessage monitorMessage);

    void bindToKafkaConsumerMetrics(Consumer<?,?> consumer);

    void bindToKafkaProducerMetrics(Producer<?,?> producer);
}
