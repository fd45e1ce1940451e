/*
 * Holds one message's headers by key, together with the channel the message came from or is bound
 * to. The typed getters cast the stored values and turn absent integer headers into fixed
 * defaults.
 */
package com.sylador.server;

import java.util.EnumMap;
import java.util.Map;

/**
 * A message read from a client's channel, or one delivered to subscribers: its headers by key.
 */
public class Message {

    private final Channel channel;
    /**
     * Holds one value per key; setHeader replaces any earlier value for that key.
     */
    private final Map<HeaderKey, Object> headers = new EnumMap<>(HeaderKey.class);

    public Message(Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }

    public Object getHeader(HeaderKey key) {
        return headers.get(key);
    }

    public void setHeader(HeaderKey key, Object value) {
        headers.put(key, value);
    }

    /**
     * The getters cast the stored value, so a header holding another type throws
     * ClassCastException.
     */
    public byte[] getPayload() {
        return (byte[]) headers.get(HeaderKey.DATA);
    }

    public String getTopic() {
        return (String) headers.get(HeaderKey.SUBJECT);
    }

    public int getSeqNo() {
        // A missing SEQ_NO gives -1, the same value Dispatcher treats as "leave the header out".
        return intHeader(HeaderKey.SEQ_NO, -1);
    }

    public int getEpochNo() {
        return intHeader(HeaderKey.EPOCH_NO, -1);
    }

    public String getClosure() {
        return (String) headers.get(HeaderKey.CLOSURE);
    }

    public boolean isRetained() {
        return ServerHelper.isRetained((Integer) headers.get(HeaderKey.PUBLICATION_RETAINED));
    }

    /**
     * A missing QOS gives 0.
     */
    public int getQos() {
        return intHeader(HeaderKey.QOS, 0);
    }

    private int intHeader(HeaderKey key, int absent) {
        Integer value = (Integer) headers.get(key);
        return value != null ? value : absent;
    }

    @Override
    public String toString() {
        // Prints only the header keys, not their values.
        return "Message " + headers.keySet();
    }
}
