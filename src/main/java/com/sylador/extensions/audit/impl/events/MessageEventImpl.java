/*
 * Audit event for a published message. The constructor records the creation time and runs the
 * payload once through the shared ContentTransformer. As a result, getContent and the size in
 * toString reflect the transformed bytes, while the other values are read from the wrapped Message
 * on each call. toString writes space-separated key=value pairs and adds the content only when
 * logContent is set.
 */
package com.sylador.extensions.audit.impl.events;

import com.sylador.extensions.audit.SylaDorMessageListener;
import com.sylador.extensions.audit.impl.BaseEvent;
import com.sylador.server.ContentTransformer;
import com.sylador.server.Message;

import java.util.HashMap;
import java.util.Map;

public class MessageEventImpl extends BaseEvent implements SylaDorMessageListener.MessageEvent {

    private ContentTransformer transformer = ContentTransformer.getInstance();

    private boolean logContent;

    private Message msg;

    private byte[] data;

    private Map<String, Object> additionalInfo;

    public MessageEventImpl(Message msg, boolean logContent) {
        super(System.currentTimeMillis());

        this.msg = msg;
        this.logContent = logContent;
        // Transformed once, here, so getContent and toString reuse the same bytes instead of
        // transforming again.
        this.data = transformer.transform(msg.getPayload());
    }

    @Override
    public String getSubject() {
        return msg.getTopic();
    }

    @Override
    public byte[] getContent() {
        return data;
    }

    @Override
    public int getSeqNo() {
        return msg.getSeqNo();
    }

    @Override
    public int getEpochNo() {
        return msg.getEpochNo();
    }

    @Override
    public Map<String, Object> getAdditionalInfo() {
        // Built on the first call and reused afterwards. Retained and qos are stored as strings,
        // for example "true" and "1", and closure is stored as the message returns it.
        if (additionalInfo == null) {
            additionalInfo = new HashMap<String, Object>();
            additionalInfo.put("closure", msg.getClosure());
            additionalInfo.put("retained", String.valueOf(msg.isRetained()));
            additionalInfo.put("qos", String.valueOf(msg.getQos()));
        }
        return additionalInfo;
    }

    @Override
    public String toString() {
        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append("time=").append(getTime()).append(" ");
        // Size is the length of the transformed data, which can differ from the raw payload
        // length.
        messageBuilder.append("size=").append(data.length).append(" ");
        messageBuilder.append("seq=").append(msg.getSeqNo()).append(" ");
        messageBuilder.append("epoch=").append(msg.getEpochNo()).append(" ");
        messageBuilder.append("retained=").append(msg.isRetained()).append(" ");
        messageBuilder.append("qos=").append(msg.getQos()).append(" ");
        messageBuilder.append("closure=").append(msg.getClosure()).append(" ");
        messageBuilder.append("subject=").append(msg.getTopic()).append(" ");

        if (logContent) {
            // new String(data) decodes the bytes with the platform default charset.
            messageBuilder.append("content=").append(new String(data));
        }

        return messageBuilder.toString();
    }
}
