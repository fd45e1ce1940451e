package com.sylador.extensions.audit;

import java.util.Map;

/**
 * SylaDorMessageListener is the extension interface for auditing messages. Audit calls it on the
 * audit thread for each message delivered to subscribers.
 */
public interface SylaDorMessageListener {

    void onMessage(MessageEvent event);

    /**
     * One delivered message.
     */
    interface MessageEvent extends Event {

        String getSubject();

        byte[] getContent();

        int getSeqNo();

        int getEpochNo();

        /**
         * Returns the message's closure, retained flag and qos.
         */
        Map<String, Object> getAdditionalInfo();
    }
}
