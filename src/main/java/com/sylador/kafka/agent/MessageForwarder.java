/*
 * Republishes each received message on one fixed subject: onMessage formats the content with the
 * configured host and suffix and the message's sequence number through MessageFormatter, then
 * passes the result to the publisher. The prefix is only reported back through getPrefix.
 */
package com.sylador.kafka.agent;

import com.sylador.server.MessageFormatter;
import com.sylador.server.MessageListener;
import com.sylador.server.MessagePublisher;

public class MessageForwarder implements MessageListener {

    private MessagePublisher publisher;
    private String subject;
    private String host;
    private String prefix;
    private String suffix;

    public MessageForwarder(MessagePublisher publisher, String subject, String host, String prefix, String suffix) {
        this.publisher = publisher;
        this.subject = subject;
        this.host = host;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    @Override
    public void onMessage(String content, int sequenceNumber) {
        String formattedMessage = MessageFormatter.format(content, host, suffix, sequenceNumber);
        publisher.publish(subject, formattedMessage);
    }
}
