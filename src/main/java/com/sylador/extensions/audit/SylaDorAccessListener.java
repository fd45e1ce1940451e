package com.sylador.extensions.audit;

import java.util.List;
import java.util.Map;

/**
 * SylaDorAccessListener is the extension interface for auditing client access. Audit calls its
 * methods on the audit thread, one at a time, as clients connect, subscribe, unsubscribe and
 * disconnect.
 */
public interface SylaDorAccessListener {

    void onConnect(ConnectEvent event);

    void onDisconnect(DisconnectEvent event);

    void onSubscribe(SubscribeEvent event);

    void onSubscribeWithHistory(SubscribeWithHistoryEvent event);

    void onSubscribeWithRecovery(SubscribeWithRecoveryEvent event);

    void onUnsubscribe(UnsubscribeEvent event);

    /**
     * A client connected.
     */
    interface ConnectEvent extends Event {

        String getClientAddress();

        /**
         * Returns the user agent the client sent, or null when it sent none.
         */
        String getUserAgent();

        String getToken();

        Map<String, Object> getAdditionalInfo();
    }

    /**
     * A client disconnected.
     */
    interface DisconnectEvent extends Event {

        String getClientAddress();

        String getDisconnectReason();
    }

    /**
     * A client subscribed to subjects.
     */
    interface SubscribeEvent extends Event {

        String getClientAddress();

        List<String> getSubjects();
    }

    /**
     * A client subscribed to subjects asking for their history.
     */
    interface SubscribeWithHistoryEvent extends Event {

        String getClientAddress();

        List<String> getSubjects();
    }

    /**
     * A client subscribed to subjects asking to recover missed messages.
     */
    interface SubscribeWithRecoveryEvent extends Event {

        String getClientAddress();

        List<String> getSubjects();
    }

    /**
     * A client unsubscribed from subjects.
     */
    interface UnsubscribeEvent extends Event {

        String getClientAddress();

        List<String> getSubjects();
    }
}
