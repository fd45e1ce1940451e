/*
 * Boots the gateway in dependency order: settings, logging properties, extensions, monitoring,
 * authorization, sessions and the subscription sink, the Kafka producer and publish queue, the
 * protocol handler, the Kafka consumer agent, the monitors, and last one client listener per
 * Listen address. The statistics monitor, session manager and audit are created once and passed to
 * each component that uses them. The Services holder gathers the ones the protocol handler needs.
 * The shutdown hook closes the listeners first, then stops the Kafka agent, monitors,
 * authorization handler, sink, producer and audit.
 */
package com.sylador.server;

import com.sylador.extensions.audit.impl.Audit;
import com.sylador.extensions.authorization.impl.AuthorizationFactory;
import com.sylador.extensions.authorization.impl.AuthorizationHandler;
import com.sylador.extensions.entry.impl.LoadEntryPoint;
import com.sylador.kafka.agent.KafkaAgentImpl;
import com.sylador.server.logger.Logger;
import com.sylador.server.monitoring.HttpMonitor;
import com.sylador.server.monitoring.MonitoringControl;
import com.sylador.server.monitoring.PrometheusMonitor;
import com.sylador.server.monitoring.StatisticsMonitor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.clients.producer.Producer;

/**
 * Starts the gateway with the settings file given as the first argument, and stops it on shutdown.
 */
public class GatewayServer {

    public static void main(String[] args) throws Exception {
        // Without an argument, the path config/sylador.conf relative to the working directory is
        // used.
        Configuration configuration = new Configuration(Path.of(args.length > 0 ? args[0] : "config/sylador.conf"));
        // These properties are set before the first logger is obtained, so they are already in
        // place when logging starts.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", configuration.getString("LogLevel"));
        System.setProperty("org.slf4j.simpleLogger.log.org.apache.kafka", "warn");
        Logger logger = Logger.getLogger(GatewayServer.class);

        LoadEntryPoint loadEntryPoint = new LoadEntryPoint();
        // Extensions must be loaded first, because Audit and the authorization factory both take
        // the entry point.
        loadEntryPoint.load();

        StatisticsMonitor statisticsMonitor = new StatisticsMonitor(configuration);
        Audit audit = new Audit(loadEntryPoint, statisticsMonitor, configuration);
        AuthorizationHandler authorizationHandler = AuthorizationFactory.createExtension(configuration.getString("Entitlement"), configuration.getString("EntitlementAllowToken"), loadEntryPoint);
        authorizationHandler.init();

        SessionManager sessionManager = new SessionManager(configuration, statisticsMonitor);
        SubscriptionSink subscriptionSink = new SubscriptionSink(sessionManager);
        // The sink is started before any listener accepts clients.
        subscriptionSink.start();

        Producer<String, byte[]> producer = KafkaAgentImpl.createProducer(configuration);
        statisticsMonitor.getPrometheusMetrics().bindToKafkaProducerMetrics(producer);
        PublishQueue publishQueue = new PublishQueue(producer, configuration.getString("Kafka.SubjectPrefix"));

        Services services = new Services();
        services.authorizationHandler = authorizationHandler;
        services.statisticsMonitor = statisticsMonitor;
        services.subscriptionSink = subscriptionSink;
        services.audit = audit;
        services.publishQueue = publishQueue;
        services.subjectRegistry = new SubjectRegistry(statisticsMonitor);
        // The handler is built only after every Services field is assigned, since it receives the
        // holder.
        ProtocolMessageHandler handler = new ProtocolMessageHandler(configuration, services);

        KafkaAgentImpl kafkaAgent = new KafkaAgentImpl(configuration, new RecordSink(sessionManager, statisticsMonitor, audit), statisticsMonitor.getPrometheusMetrics());
        kafkaAgent.start();

        PrometheusMonitor prometheusMonitor = new PrometheusMonitor(configuration, statisticsMonitor);
        HttpMonitor httpMonitor = new HttpMonitor(configuration, statisticsMonitor, prometheusMonitor);
        MonitoringControl.start(configuration, statisticsMonitor, httpMonitor, prometheusMonitor);
        // the Prometheus values are served by the HTTP monitor, which runs for them when HTTP is not listed
        boolean prometheusOnly = configuration.getList("Monitor").contains("Prometheus") && !configuration.getList("Monitor").contains("HTTP");
        // For example, Monitor = Prometheus starts the HTTP monitor here; Monitor = HTTP,
        // Prometheus leaves that to MonitoringControl.
        if (prometheusOnly) {
            httpMonitor.start();
        }

        List<ClientListener> listeners = new ArrayList<>();
        for (String address : configuration.getList("Listen")) {
            // All listeners share the one handler and the one session manager.
            ClientListener listener = new ClientListener(new ListenAddress(address), handler, sessionManager);
            listener.start();
            listeners.add(listener);
            logger.info("Listening for clients on " + address);
        }
        logger.info("Gateway " + Version.getVersion() + " started");

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            logger.info("Gateway stopping");
            for (ClientListener listener : listeners) {
                try {
                    // A failed close is logged and the loop goes on, so the remaining listeners
                    // and the later shutdown steps still run.
                    listener.close();
                } catch (Exception e) {
                    logger.warn("Closing " + listener.getName() + " failed", e);
                }
            }
            kafkaAgent.stop();
            MonitoringControl.stop(configuration, httpMonitor, prometheusMonitor);
            if (prometheusOnly) {
                // Stops the HTTP monitor only in the case where this code started it.
                httpMonitor.stop();
            }
            authorizationHandler.dispose();
            subscriptionSink.interrupt();
            publishQueue.close();
            audit.shutdown();
            logger.info("Gateway stopped");
        }));
    }
}
