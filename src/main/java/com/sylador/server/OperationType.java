package com.sylador.server;

/**
 * The first word of a line: the operations clients send, then the ones the server writes back.
 */
public enum OperationType {
    CONNECT,
    SUBSCRIBE,
    UNSUBSCRIBE,
    PUBLISH,
    PING,
    UPDATE_TOKEN,
    SUBSCRIBE_CHANNEL,
    CLIENT_PUBLISH,
    CLIENT_PUBLISH_RESPONSE,
    SUBSCRIBE_RESULT,
    STATUS,
    MESSAGE
}
