/*
 * Records a cache recovery for a subject: a sequence and epoch number, the client's remote address
 * and the list of cache entries returned, stamped with the creation time. toString writes each
 * field as a bracketed tag, leaving out any whose value is null or -1. It then lists each entry as
 * a (seq,epoch) pair.
 */
package com.sylador.extensions.audit.impl.events;

import com.sylador.extensions.audit.SylaDorCacheListener;
import com.sylador.extensions.audit.impl.BaseEvent;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CacheRecoveryEventImpl extends BaseEvent implements SylaDorCacheListener.CacheRecoveryEvent, CacheEvent {

    private CacheEvent.Type type = CacheEvent.Type.RECOVERY;

    private String topic;
    private int seqNo;
    private int epochNo;
    private String remoteAddress;

    /**
     * Held by reference. Changes the caller makes to the list later show up in getMessages and
     * toString.
     */
    private List<SylaDorCacheListener.CacheEntry> recoveredMessages;

    public CacheRecoveryEventImpl(String topic, int seqNo, int epochNo, String remoteAddress, List<SylaDorCacheListener.CacheEntry> recoveredMessages) {
        super(System.currentTimeMillis());
        this.topic = topic;
        this.seqNo = seqNo;
        this.epochNo = epochNo;
        this.remoteAddress = remoteAddress;
        this.recoveredMessages = recoveredMessages;
    }

    @Override
    public String getSubject() {
        return topic;
    }

    @Override
    public int getSeqNo() {
        return seqNo;
    }

    @Override
    public int getEpochNo() {
        return epochNo;
    }

    @Override
    public String getRemoteAddress() {
        return remoteAddress;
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

        if (topic != null) {
            messageBuilder.append(String.format("[subject=%1$s] ", topic));
        }

        // -1 marks the sequence or epoch number as absent, so its tag is omitted. This is the same
        // convention used for the other cache events.
        if (seqNo != -1) {
            messageBuilder.append(String.format("[seq=%1$s] ", seqNo));
        }

        if (epochNo != -1) {
            messageBuilder.append(String.format("[epoch=%1$s] ", epochNo));
        }

        if (remoteAddress != null) {
            messageBuilder.append(String.format("[client_address=%1$s] ", remoteAddress));
        }

        // A null list leaves out the group, while an empty list prints "[]". Example: topic "t",
        // seqNo 7, epochNo -1, null address and one entry 7/2 give "[time] [type=RECOVERY]
        // [subject=t] [seq=7] [(7,2)]", with no trailing space.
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
