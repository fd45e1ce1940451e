/*
 * Checks that MessageForwarder publishes host, sequence number, content and suffix, joined by
 * spaces, to its subject, and leaves out a null host or suffix.
 */
package com.sylador.kafka.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MessageForwarderTest {

    private final List<String> published = new ArrayList<>();

    @Test
    void forwardsTheFormattedMessageToItsSubject() {
        // Each forwarder publishes through the lambda, which records subject and content joined by
        // a bar.
        new MessageForwarder((subject, content) -> published.add(subject + " | " + content), "/fwd", "host1", "/in", "end").onMessage("hello", 7);
        // a null host or suffix is left out
        new MessageForwarder((subject, content) -> published.add(subject + " | " + content), "/fwd", null, "/in", null).onMessage("hi", 8);

        assertEquals(List.of("/fwd | host1 7 hello end", "/fwd | 8 hi"), published);
    }
}
