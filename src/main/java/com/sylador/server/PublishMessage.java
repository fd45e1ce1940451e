/*
 * Holds a client's publication as fixed values while it travels to Kafka. PublishTask reads the
 * subject, partition and data to build the record. PublishCallback reads the session id and
 * closure to answer the publisher.
 */
package com.sylador.server;

/**
 * A client's publication on its way to Kafka.
 */
public class PublishMessage {

    /**
     * Expected in the form /prefix/topic/key, which PublishTask splits into a Kafka topic and a
     * record key.
     */
    private final String subject;
    private final byte[] data;
    /**
     * Echoed back in the publish response so that the client can match the answer to its
     * publication.
     */
    private final String closure;
    private final int serverId;
    /**
     * Used at completion to look the publisher's session up again.
     */
    private final int sessionId;
    private final boolean retained;
    /**
     * toString reports only whether a timestamp is present.
     */
    private final byte[] timestamp;
    private final String channel;
    private final PublishOptions publishOptions;
    private final String replySubject;
    private final boolean compressed;
    /**
     * Boxed so that null can mean "no partition chosen".
     */
    private final Integer partition;

    public PublishMessage(String subject, byte[] data, String closure, int serverId, int sessionId, boolean retained, byte[] timestamp, String channel,
                          PublishOptions publishOptions, String replySubject, boolean compressed, Integer partition) {
        this.subject = subject;
        this.data = data;
        this.closure = closure;
        this.serverId = serverId;
        this.sessionId = sessionId;
        this.retained = retained;
        this.timestamp = timestamp;
        this.channel = channel;
        this.publishOptions = publishOptions;
        this.replySubject = replySubject;
        this.compressed = compressed;
        this.partition = partition;
    }

    public String getSubject() {
        return subject;
    }

    public byte[] getData() {
        return data;
    }

    public String getClosure() {
        return closure;
    }

    public int getSessionId() {
        return sessionId;
    }

    /**
     * The partition to write to, or null to leave it to the producer's partitioner.
     */
    public Integer getPartition() {
        return partition;
    }

    @Override
    public String toString() {
        // Leaves out the payload bytes and the timestamp content.
        return "PublishMessage [subject=" + subject + ", closure=" + closure + ", serverId=" + serverId + ", sessionId=" + sessionId + ", retained=" + retained
                + ", compressed=" + compressed + ", replySubject=" + replySubject + ", qos=" + publishOptions.getQos() + ", channel=" + channel
                + ", timestamp=" + (timestamp != null) + "]";
    }
}
