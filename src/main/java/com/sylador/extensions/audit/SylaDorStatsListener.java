package com.sylador.extensions.audit;

import java.util.Map;

/**
 * SylaDorStatsListener is the extension interface for auditing server statistics. Audit calls it
 * on the audit thread every Audit.StatsInterval seconds.
 */
public interface SylaDorStatsListener {

    void onStats(StatsEvent event);

    /**
     * A snapshot of server statistics: session counts, and rates per second.
     */
    public interface StatsEvent extends Event {

        long getTotalConnectionCount();

        long getWebConnectionCount();

        long getMobileConnectionCount();

        long getDesktopConnectionCount();

        double getConnectionRate();

        double getDisconnectionRate();

        double getIncomingMessageRate();

        double getOutgoingMessageRate();

        double getIncomingByteRate();

        double getOutgoingByteRate();

        double getIncomingClientMessageRate();

        double getConnectRateRecoverySuccess();

        double getConnectRateRecoveryFail();

        double getClientPublishFailed();

        Map<String, Object> getAdditionalInfo();
    }
}
