package com.sylador.server.monitoring;

public enum StatisticsMonitor$StatisticsResult {
    AVERAGE,
    STANDARD_DEVIATION,
    MAXIMUM
}
