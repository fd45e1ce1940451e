package com.sylador.server;

import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * Turns a publication into a Kafka record: subject /prefix/topic/key gives topic and key, the inverse of
 * the subjects the Kafka consumers build.
 */
public class PublishTask {

    private final PublishMessage publishMessage;

    public PublishTask(PublishMessage publishMessage) {
        this.publishMessage = publishMessage;
    }

    public ProducerRecord<String, byte[]> toRecord(String prefix) {
        String subject = publishMessage.getSubject();
        String head = prefix == null || prefix.isEmpty() ? "" : "/" + prefix;
        if (!subject.startsWith(head + "/")) {
            throw new IllegalArgumentException("Subject " + subject + " is outside the prefix " + prefix);
        }
        String path = subject.substring(head.length() + 1);
        int slash = path.indexOf('/');
        String topic = slash < 0 ? path : path.substring(0, slash);
        String key = slash < 0 ? null : path.substring(slash + 1);
        return new ProducerRecord<>(topic, publishMessage.getPartition(), key, publishMessage.getData());
    }
}
