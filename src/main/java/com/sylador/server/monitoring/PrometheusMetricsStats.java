/*
 * Keeps server metrics in a Micrometer Prometheus registry, together with class loader, memory,
 * GC, processor and thread metrics from the standard binders. The constructor registers gauges
 * backed by the AtomicLong fields and cumulative counters. update routes each MonitorMessage, by
 * its type, into a gauge change or a counter increment. scrape renders the whole registry in
 * Prometheus text format. Kafka clients bound later add their client metrics to the same registry,
 * so one scrape also returns them.
 */
package com.sylador.server.monitoring;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.kafka.KafkaClientMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.producer.Producer;

public class PrometheusMetricsStats implements PrometheusMetrics {

    /**
     * Single sink for every meter and binder here; scrape reads from it alone.
     */
    private PrometheusMeterRegistry registry;

    /**
     * Gauge values move up and down as connect and disconnect or add and remove messages arrive;
     * nothing clamps them at zero.
     */
    private AtomicLong connectedSessions = new AtomicLong(0);
    private AtomicLong connectedSessionsWeb = new AtomicLong(0);
    private AtomicLong connectedSessionsMobile = new AtomicLong(0);
    private AtomicLong connectedSessionsDesktop = new AtomicLong(0);
    private AtomicLong numberOfSubjects = new AtomicLong(0);
    private AtomicLong historyMemoryUsedBytes = new AtomicLong(0);

    /**
     * Counters only ever grow and are exported as cumulative totals, so any per-second figure has
     * to come from the rate between two scrapes.
     */
    private Counter inBytes;
    private Counter inPublishMessages;

    private Counter outBytes;
    private Counter outPublishMessages;

    private Counter sessionConnections;
    private Counter sessionDisconnections;

    private Counter clientInPublishMessages;

    private Counter connectRateRecoverySuccess;
    private Counter connectRateRecoveryFail;
    private Counter clientPublishFailed;

    /**
     * Grows only, yet it is exported as a gauge because it is registered through registerGauge
     * rather than as a Counter.
     */
    private AtomicLong consumerRecordsRead = new AtomicLong(0);

    public PrometheusMetricsStats() {
        registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);

        // Binding into the same registry makes these JVM and system meters appear in the same
        // scrape output as the server metrics.
        new ClassLoaderMetrics().bindTo(registry);
        new JvmMemoryMetrics().bindTo(registry);
        new JvmGcMetrics().bindTo(registry);
        new ProcessorMetrics().bindTo(registry);
        new JvmThreadMetrics().bindTo(registry);

        registerGauge("sylador_connected_sessions",
                "Current number of connected sessions",
                connectedSessions);

        registerGauge("sylador_connected_sessions_web",
                "Current number of connected sessions web",
                connectedSessionsWeb);

        registerGauge("sylador_connected_sessions_mobile",
                "Current number of connected sessions mobile",
                connectedSessionsMobile);

        registerGauge("sylador_connected_sessions_desktop",
                "Current number of connected sessions desktop",
                connectedSessionsDesktop);

        registerGauge("sylador_number_of_subjects",
                "Current number of subjects",
                numberOfSubjects);

        registerGauge("sylador_history_memory_used_bytes",
                "Current number of in memory bytes used by history",
                historyMemoryUsedBytes);

        registerGauge("sylador_consumer_records_read",
                "Total number of records read by kafka consumer",
                consumerRecordsRead);

        // Micrometer's Prometheus naming adds a "_total" suffix to counter names, so this counter
        // is scraped as sylador_in_bytes_total.
        inBytes = registerCounter("sylador_in_bytes",
                "Total number of in bytes per second");

        outBytes = registerCounter("sylador_out_bytes",
                "Total number of out bytes per second");

        inPublishMessages = registerCounter("sylador_in_publish_messages",
                "Total number of in publish messages per second");

        outPublishMessages = registerCounter("sylador_out_publish_messages",
                "Total number of out publish messages per second");

        sessionConnections = registerCounter("sylador_session_connections",
                "Total number of session connections per second");

        sessionDisconnections = registerCounter("sylador_session_disconnections",
                "Total number of session disconnections per second");

        clientInPublishMessages = registerCounter("sylador_client_in_publish_messages",
                "Total number of client publish messages per second");

        connectRateRecoverySuccess = registerCounter("sylador_connect_rate_recovery_success",
                "Total number of connect recovery success per second");

        connectRateRecoveryFail = registerCounter("sylador_connect_rate_recovery_fail",
                "Total number of connect recovery fail per second");

        clientPublishFailed = registerCounter("sylador_client_publish_failed",
                "Total number client publish failed per second");
    }

    /**
     * Micrometer holds the gauge's object only weakly, so these gauges keep reporting only because
     * the AtomicLong fields keep strong references to them.
     */
    private void registerGauge(String name, String description, AtomicLong value) {

        Gauge.builder(name, value, AtomicLong::get)
                .description(description).register(registry);
    }

    /**
     * Micrometer returns the existing counter when a name is registered twice with the same tags,
     * so a repeated name does not create a second meter.
     */
    private Counter registerCounter(String name, String description) {

        return Counter.builder(name)
                .description(description).register(registry);
    }

    @Override
    public void bindToKafkaConsumerMetrics(Consumer<?,?> consumer) {
        new KafkaClientMetrics(consumer).bindTo(registry);
    }

    @Override
    public void bindToKafkaProducerMetrics(Producer<?,?> producer) {
        new KafkaClientMetrics(producer).bindTo(registry);
    }

    @Override
    public String scrape() {
        return registry.scrape();
    }

    @Override
    public void update(MonitorMessage monitorMessage) {

        if (monitorMessage.getType() == MonitorMessage.MessageType.SESSION_CONNECTION) {
            connectedSessions.addAndGet(monitorMessage.getSize());
            sessionConnections.increment(monitorMessage.getSize());

            // The switch has no default, so a session type other than WEB, MOBILE or DESKTOP
            // changes only the overall gauge and counter.
            switch (monitorMessage.getSessionType()) {
                case WEB -> connectedSessionsWeb.addAndGet(monitorMessage.getSize());
                case MOBILE -> connectedSessionsMobile.addAndGet(monitorMessage.getSize());
                case DESKTOP -> connectedSessionsDesktop.addAndGet(monitorMessage.getSize());
            }
        } else if (monitorMessage.getType() == MonitorMessage.MessageType.SESSION_DISCONNECTION) {
            // A disconnection subtracts the size from the gauges but increments a separate
            // counter, so connections and disconnections are tracked as independent totals.
            connectedSessions.addAndGet(-monitorMessage.getSize());
            sessionDisconnections.increment(monitorMessage.getSize());

            switch (monitorMessage.getSessionType()) {
                case WEB -> connectedSessionsWeb.addAndGet(-monitorMessage.getSize());
                case MOBILE -> connectedSessionsMobile.addAndGet(-monitorMessage.getSize());
                case DESKTOP -> connectedSessionsDesktop.addAndGet(-monitorMessage.getSize());
            }
        } else if (monitorMessage.getType() == MonitorMessage.MessageType.IN_PUBLISH_MESSAGE) {
            inPublishMessages.increment(monitorMessage.getSize());
        } else if (monitorMessage.getType() == MonitorMessage.MessageType.OUT_PUBLISH_MESSAGE) {
            outPublishMessages.increment(monitorMessage.getSize());
        } else if (monitorMessage.getType() == MonitorMessage.MessageType.IN_BYTES) {
            inBytes.increment(monitorMessage.getSize());
        } else if (monitorMessage.getType() == MonitorMessage.MessageType.OUT_BYTES) {
            outBytes.increment(monitorMessage.getSize());
        } else if (monitorMessage.getType() == MonitorMessage.MessageType.CLIENT_IN_PUBLISH_MESSAGE) {
            clientInPublishMessages.increment(monitorMessage.getSize());
        } else if (monitorMessage.getType() == MonitorMessage.MessageType.CONNECT_RATE_RECOVERY_SUCCESS) {
            connectRateRecoverySuccess.increment(monitorMessage.getSize());
        } else if (monitorMessage.getType() == MonitorMessage.MessageType.CONNECT_RATE_RECOVERY_FAIL) {
            connectRateRecoveryFail.increment(monitorMessage.getSize());
        } else if (monitorMessage.getType() == MonitorMessage.MessageType.CLIENT_PUBLISH_FAILED) {
            clientPublishFailed.increment(monitorMessage.getSize());
        } else if (monitorMessage.getType() == MonitorMessage.MessageType.SUBJECT_ADD) {
            numberOfSubjects.addAndGet(monitorMessage.getSize());
        } else if (monitorMessage.getType() == MonitorMessage.MessageType.SUBJECT_REMOVE) {
            numberOfSubjects.addAndGet(-monitorMessage.getSize());
        } else if (monitorMessage.getType() == MonitorMessage.MessageType.HISTORY_MEMORY_USED_BYTES) {
            // History memory is an absolute reading, so it replaces the gauge value rather than
            // adding to it: a size of 500 after 800 leaves 500.
            historyMemoryUsedBytes.set(monitorMessage.getSize());
        } else if (monitorMessage.getType() == MonitorMessage.MessageType.CONSUMER_RECORDS_READ) {
            // Records read by the consumer are counted twice: in the in-publish counter and in the
            // consumer-records gauge.
            inPublishMessages.increment(monitorMessage.getSize());
            consumerRecordsRead.addAndGet(monitorMessage.getSize());
        }
    }
}
