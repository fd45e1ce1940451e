/*
 * Exposes one fixed view of the server statistics as a JMX MBean: each getter asks
 * StatisticsMonitor for a different statistic type, always with the time window and result kind
 * fixed at construction. JmxMonitor registers many instances, one per window and result kind, so
 * the same attribute reads, for example, the five-minute maximum in one MBean and the
 * since-startup average in another.
 */
package com.sylador.server.monitoring;

public class Monitoring implements MonitoringMBean {

    private final StatisticsMonitor monitor;
    private final StatisticsMonitor.StatisticsResult statisticsResult;
    /**
     * Window in seconds as JmxMonitor passes it: 0 for the current view, -1 for since startup, 300
     * for five minutes.
     */
    private final long period;

    /**
     * Arguments are stored unchecked; a null monitor would only fail when a getter is read.
     */
    public Monitoring(StatisticsMonitor monitor, StatisticsMonitor.StatisticsResult statisticsResult, long period) {
        this.monitor = monitor;
        this.statisticsResult = statisticsResult;
        this.period = period;
    }

    @Override
    public double getConnectedSessions() {
        return monitor.getStatistics(StatisticsMonitor.StatisticsType.CONNECTED_SESSIONS, period, statisticsResult);
    }

    @Override
    public double getSessionConnectionsPerSecond() {
       return monitor.getStatistics(StatisticsMonitor.StatisticsType.SESSION_CONNECTIONS_PER_SECOND, period, statisticsResult);
    }

    @Override
    public double getSessionDisconnectionsPerSecond() {
        return monitor.getStatistics(StatisticsMonitor.StatisticsType.SESSION_DISCONNECTIONS_PER_SECOND, period, statisticsResult);
    }

    @Override
    public double getInPublishMessagesPerSecond() {
        return monitor.getStatistics(StatisticsMonitor.StatisticsType.IN_PUBLISH_MESSAGES_PER_SECOND, period, statisticsResult);
    }

    @Override
    public double getOutPublishMessagesPerSecond() {
        return monitor.getStatistics(StatisticsMonitor.StatisticsType.OUT_PUBLISH_MESSAGES_PER_SECOND, period, statisticsResult);
    }

    @Override
    public double getInBytesPerSecond() {
        return monitor.getStatistics(StatisticsMonitor.StatisticsType.IN_BYTES_PER_SECOND, period, statisticsResult);
    }

    @Override
    public double getOutBytesPerSecond() {
       return monitor.getStatistics(StatisticsMonitor.StatisticsType.OUT_BYTES_PER_SECOND, period, statisticsResult);
    }

    @Override
    public double getClientInPublishMessagesPerSecond() {
        return monitor.getStatistics(StatisticsMonitor.StatisticsType.CLIENT_IN_PUBLISH_MESSAGES_PER_SECOND, period, statisticsResult);
    }

	@Override
	public double getConnectedSessionsWeb() {
        return monitor.getStatistics(StatisticsMonitor.StatisticsType.CONNECTED_SESSIONS_WEB, period, statisticsResult);
	}

	@Override
	public double getConnectedSessionsMobile() {
        return monitor.getStatistics(StatisticsMonitor.StatisticsType.CONNECTED_SESSIONS_MOBILE, period, statisticsResult);
	} 

	@Override
	public double getConnectedSessionsDesktop() {
        return monitor.getStatistics(StatisticsMonitor.StatisticsType.CONNECTED_SESSIONS_DESKTOP, period, statisticsResult);
	}

    @Override
    public double getConnectRateRecoverySuccess() {
        // The attribute name omits the rate, but the value read is the per-second statistic; the
        // same holds for the two getters after it.
        return monitor.getStatistics(StatisticsMonitor.StatisticsType.CONNECT_RATE_RECOVERY_SUCCESS_PER_SECOND, period, statisticsResult);
    }

    @Override
    public double getConnectRateRecoveryFail() {
        return monitor.getStatistics(StatisticsMonitor.StatisticsType.CONNECT_RATE_RECOVERY_FAIL_PER_SECOND, period, statisticsResult);
    }

    @Override
    public double getClientPublishFailed() {
        return monitor.getStatistics(StatisticsMonitor.StatisticsType.CLIENT_PUBLISH_FAILED_PER_SECOND, period, statisticsResult);
    }

    @Override
    public double getNumberOfSubjects() {
        return monitor.getStatistics(StatisticsMonitor.StatisticsType.NUMBER_OF_SUBJECTS, period, statisticsResult);
    }

    @Override
    public double getHistoryMemoryUsedBytes() {
        // Reads the HISTORY_MEMORY_USED statistic under the same window and result kind as every
        // other getter here.
        return monitor.getStatistics(StatisticsMonitor.StatisticsType.HISTORY_MEMORY_USED, period, statisticsResult);
    }

    @Override
    public double getConsumerRecordsRead() {
        return monitor.getStatistics(StatisticsMonitor.StatisticsType.CONSUMER_RECORDS_READ, period, statisticsResult);
    }
}
