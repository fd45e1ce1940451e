package com.sylador.server;

import org.apache.kafka.clients.producer.Producer;

/**
 * Sends the clients' publications to Kafka; the callback answers the publisher when the send completes.
 */
public class PublishQueue {

    private final Producer<String, byte[]> producer;
    private final String prefix;

    public PublishQueue(Producer<String, byte[]> producer, String prefix) {
        this.producer = producer;
        this.prefix = prefix;
    }

    public void enqueue(PublishTask task, PublishCallback callback) {
        try {
            producer.send(task.toRecord(prefix), callback);
        } catch (RuntimeException e) {
            callback.onCompletion(null, e);
        }
    }

    public void close() {
        producer.close();
    }
}
