/*
 * Starts and stops the monitoring back ends named in the "Monitor" configuration list: JMX, HTTP
 * and Prometheus, each touched only when its name is present. start passes the statistics monitor
 * to the JMX singleton, and stop acts on the same list and checks in the same order.
 */
package com.sylador.server.monitoring;

import com.sylador.server.Configuration;

import lombok.SneakyThrows;

import java.io.IOException;

public class MonitoringControl {

    @SneakyThrows
    public static void start(Configuration configuration, StatisticsMonitor statisticsMonitor, HttpMonitor httpMonitor, PrometheusMonitor prometheusMonitor) {

        if (configuration.getList("Monitor").contains("JMX")) {
            try {
                JmxMonitor.getInstance().start(configuration, statisticsMonitor);
            } catch (IOException e) {
                throw new Exception("Could not start JMX monitoring!", e);
            }
        }

        if (configuration.getList("Monitor").contains("HTTP")) {
            httpMonitor.start();
        }

        if (configuration.getList("Monitor").contains("Prometheus")) {
            prometheusMonitor.start();
        }
    }

    public static void stop(Configuration configuration, HttpMonitor httpMonitor, PrometheusMonitor prometheusMonitor) {

        if (configuration.getList("Monitor").contains("JMX")) {
            try {
                // A JMX stop failure is ignored on purpose so the HTTP and Prometheus monitors
                // still get stopped.
                JmxMonitor.getInstance().stop();
            } catch (IOException e) {
                //do nothing
            }
        }

        if (configuration.getList("Monitor").contains("HTTP")) {
            httpMonitor.stop();
        }

        if (configuration.getList("Monitor").contains("Prometheus")) {
            prometheusMonitor.stop();
        }
    }
}
