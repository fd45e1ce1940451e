/*
 * Records a cache history event for a subject: the history number, the client's remote address and
 * the list of cache entries returned, stamped with the creation time. toString always writes the
 * subject, history and client address tags, so a null value shows as "null". It then lists each
 * entry as a sequence and epoch pair.
 */
package com.sylador.extensions.audit.impl.events;

import com.sylador.extensions.audit.SylaDorCacheListener;
import com.sylador.extensions.audit.impl.BaseEvent;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CacheHistoryEventImpl extends BaseEvent implements SylaDorCacheListener.CacheHistoryEvent, CacheEvent {

    private CacheEvent.Type type = CacheEvent.Type.HISTORY;

    private String topic;
    private int historyNo;
    private String remoteAddress;

    /**
     * Held by reference. Changes the caller makes to the list later show up in getMessages and
     * toString.
     */
    private List<SylaDorCacheListener.CacheEntry> recoveredMessages;

    public CacheHistoryEventImpl(String topic, int historyNo, String remoteAddress, List<SylaDorCacheListener.CacheEntry> recoveredMessages) {
        super(System.currentTimeMillis());

        this.topic = topic;
        this.historyNo = historyNo;
        this.remoteAddress = remoteAddress;
        this.recoveredMessages = recoveredMessages;
    }

    @Override
    public String getSubject() {
        return topic;
    }

    @Override
    public String getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public int getHistoryNo() {
        return historyNo;
    }

    @Override
    public List<SylaDorCacheListener.CacheEntry> getMessages() {
        return recoveredMessages;
    }

    @Override
    public Map<String, Object> getAdditionalInfo() {
        return Collections.emptyMap();
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append("[" + getTime() + "] ");
        messageBuilder.append(String.format("[type=%1$s] ", type));
        messageBuilder.append(String.format("[subject=%1$s] ", topic));

        messageBuilder.append(String.format("[history=%1$s] ", historyNo));

        messageBuilder.append(String.format("[client_address=%1$s] ", remoteAddress));

        // A null list leaves out the bracket group, while an empty list prints "[]". The
        // firstMessage flag puts a single space between pairs but none before the first. Example:
        // entries with seq/epoch 3/1 and 4/1 give "[(3,1) (4,1)]".
        if (recoveredMessages != null) {
            messageBuilder.append("[");
            boolean firstMessage = true;
            for (SylaDorCacheListener.CacheEntry msg : recoveredMessages) {
                if (firstMessage) {
                    firstMessage = false;
                } else {
                    messageBuilder.append(" ");
                }

                messageBuilder.append("(");
                messageBuilder.append(msg.getSeqNo()).append(",").append(msg.getEpochNo());
                messageBuilder.append(")");
            }
            messageBuilder.append("]");
        }

        return messageBuilder.toString();
    }
}
