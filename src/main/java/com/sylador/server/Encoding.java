package com.sylador.server;

/**
 * How a client's connection is carried; the number is the ENCODING header's value. Stream encodings keep
 * the connection open after a response, the others close it.
 */
public enum Encoding {
    PLAIN(1),
    SOCKET_STREAM(2),
    WEB_SOCKET(3),
    IFRAME_SCRIPT_STREAM(4);

    private final int value;

    Encoding(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
