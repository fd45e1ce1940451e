package com.sylador.server;

public class MessageFormatter {

    /**
     * The forwarded text: host, sequence number, content and suffix, separated by spaces; a null host
     * or suffix is left out.
     */
    public static String format(String content, String host, String suffix, int sequenceNumber) {
        StringBuilder text = new StringBuilder();
        if (host != null) {
            text.append(host).append(' ');
        }
        text.append(sequenceNumber).append(' ').append(content);
        if (suffix != null) {
            text.append(' ').append(suffix);
        }
        return text.toString();
    }
}
