/*
 * Lists every header a message can carry and tags each one with a kind. Message stores values by
 * these keys in an EnumMap, and Packet writes a header as its key name followed by the value.
 */
package com.sylador.server;

/**
 * The headers of a message; the kind tells how a header's value is carried on the wire.
 */
public enum HeaderKey {
    /**
     * INTEGER headers are read back in Message by casting to Integer.
     */
    ENCODING(Kind.INTEGER),
    SESSION_ID(Kind.INTEGER),
    MONOTONIC_ID(Kind.INTEGER),
    SESSION_TYPE(Kind.INTEGER),
    PUBLICATION_RETAINED(Kind.INTEGER),
    COMPRESSION(Kind.INTEGER),
    QOS(Kind.INTEGER),
    SEQ_NO(Kind.INTEGER),
    EPOCH_NO(Kind.INTEGER),
    SERVER_ID(Kind.INTEGER),
    KEEP_ALIVE(Kind.INTEGER),
    MAX_MESSAGE_SIZE(Kind.INTEGER),
    SUBJECT(Kind.STRING),
    CLOSURE(Kind.STRING),
    USER_AGENT(Kind.STRING),
    ENTITLEMENT_TOKEN(Kind.STRING),
    EXTERNAL_TOKEN(Kind.STRING),
    REPLY_SUBJECT(Kind.STRING),
    ORIGIN(Kind.STRING),
    SERVER_INFO(Kind.STRING),
    AUTHORIZED(Kind.STRING),
    REASON(Kind.STRING),
    DECISION(Kind.STRING),
    STATUS(Kind.STRING),
    INFO(Kind.STRING),
    /**
     * Packet decodes BYTES values as UTF-8 text before percent-encoding them.
     */
    DATA(Kind.BYTES),
    TIMESTAMP(Kind.BYTES),
    CALLBACK(Kind.BYTES),
    DOMAIN(Kind.BYTES),
    DOUBLE_PING(Kind.FLAG),
    PUSH_NOTIFICATION(Kind.FLAG);

    /**
     * The wire form of a header's value; each constant above carries exactly one kind.
     */
    public enum Kind { INTEGER, STRING, BYTES, FLAG }

    private final Kind kind;

    HeaderKey(Kind kind) {
        this.kind = kind;
    }

    public Kind getKind() {
        return kind;
    }
}
