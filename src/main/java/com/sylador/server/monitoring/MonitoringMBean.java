/*
 * Standard MBean interface whose getters become read-only attributes. They cover session counts by
 * client type, connection, message and byte rates, recovery and publish failures, subject count,
 * history memory and consumer records read.
 */
package com.sylador.server.monitoring;

public interface MonitoringMBean {
    double getConnectedSessions();
    double getSessionConnectionsPerSecond();
    double getSessionDisconnectionsPerSecond();
    double getInPublishMessagesPerSecond();
    double getOutPublishMessagesPerSecond();
    double getInBytesPerSecond();
    double getOutBytesPerSecond();
    double getClientInPublishMessagesPerSecond();
    double getConnectedSessionsWeb();
    double getConnectedSessionsMobile();
    double getConnectedSessionsDesktop();
    double getConnectRateRecoverySuccess();
    double getConnectRateRecoveryFail();
    double getClientPublishFailed();
    double getNumberOfSubjects();
    double getHistoryMemoryUsedBytes();
    double getConsumerRecordsRead();
}
