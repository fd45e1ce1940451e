package com.sylador.extensions.audit;

import java.util.Map;

/**
 * A snapshot of server statistics: session counts, and rates per second.
 */
public interface SylaDorStatsListener$StatsEvent extends Event {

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
