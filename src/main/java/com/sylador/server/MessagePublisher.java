package com.sylador.server;

/**
 * Publishes a text message under a subject.
 */
public interface MessagePublisher {

    void publish(String subject, String content);
}
