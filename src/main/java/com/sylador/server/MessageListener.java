package com.sylador.server;

/**
 * Receives the messages of one subject prefix.
 */
public interface MessageListener {

    String getPrefix();

    void onMessage(String content, int sequenceNumber);
}
