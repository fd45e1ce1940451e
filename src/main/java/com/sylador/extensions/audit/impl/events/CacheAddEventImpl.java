/*
 * Records that a message was added to the cache for a subject, holding the subject, sequence and
 * epoch numbers and the creation time. toString renders them as one bracketed audit line. Fields
 * are set only in the constructor.
 */
package com.sylador.extensions.audit.impl.events;

import com.sylador.extensions.audit.SylaDorCacheListener;
import com.sylador.extensions.audit.impl.BaseEvent;

import java.util.Collections;
import java.util.Map;

public class CacheAddEventImpl extends BaseEvent implements SylaDorCacheListener.CacheAddEvent, CacheEvent {

    /**
     * Fixed to ADD. No setter exists, so getType and toString always report an add.
     */
    private CacheEvent.Type type = CacheEvent.Type.ADD;

    private String topic;

    private int seqNo;

    private int epochNo;

    public CacheAddEventImpl(String topic, int seqNo, int epochNo) {
        super(System.currentTimeMillis());
        this.topic = topic;
        this.seqNo = seqNo;
        this.epochNo = epochNo;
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

        // -1 marks a sequence or epoch number as absent and drops its tag, and a null topic drops
        // the subject tag. Example: topic "a", seqNo 5, epochNo -1 gives "[time] [type=ADD]
        // [subject=a] [seq=5] ", with a trailing space.
        if (seqNo != -1) {
            messageBuilder.append(String.format("[seq=%1$s] ", seqNo));
        }

        if (epochNo != -1) {
            messageBuilder.append(String.format("[epoch=%1$s] ", epochNo));
        }

        return messageBuilder.toString();
    }
}
