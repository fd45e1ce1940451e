/*
 * Builds one outgoing text line in a StringBuilder. Chained calls add the operation name and then
 * each non-null header, percent-encoded. finish adds the terminating newline, and getBytes returns
 * the text as UTF-8.
 */
package com.sylador.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One line to a client: an operation name, then NAME=value headers with percent-encoded values.
 */
public class Packet {

    /**
     * operation must be called first, because it appends without a leading space.
     */
    private final StringBuilder text;

    public Packet(int capacity) {
        text = new StringBuilder(capacity);
    }

    public Packet operation(OperationType operation) {
        text.append(operation.name());
        return this;
    }

    public Packet header(HeaderKey key, Object value) {
        if (value != null) {
            String plain = value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString();
            // URLEncoder turns spaces into "+", which is replaced here by %20; a literal "+" was
            // already encoded as %2B, so "a b+c" becomes "a%20b%2Bc".
            text.append(' ').append(key.name()).append('=').append(URLEncoder.encode(plain, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return this;
    }

    void finish() {
        // Until finish is called, getBytes returns the line without its newline.
        text.append('\n');
    }

    public byte[] getBytes() {
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
