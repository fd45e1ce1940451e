package com.sylador.server;

/**
 * The options a client gave with a publication.
 */
public class PublishOptions {

    private final int qos;

    public PublishOptions(int qos) {
        this.qos = qos;
    }

    public int getQos() {
        return qos;
    }
}
