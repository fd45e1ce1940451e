/*
 * Runs the JDK's built-in HTTP server as a read-only monitoring endpoint. start reads the listen
 * address, TLS and login settings from configuration, registers two contexts and starts serving.
 * stop shuts the server down and clears the field, so start can run again. The root context writes
 * one line per statistics type, while /metrics hands the raw query to the PrometheusMonitor. Both
 * go through send, which sets a UTF-8 plain-text content type.
 */
package com.sylador.server.monitoring;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.sylador.server.Configuration;
import com.sylador.server.ListenAddress;
import com.sylador.server.logger.Logger;

import lombok.SneakyThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Serves the current statistics over HTTP(S) as "NAME value" lines, and on /metrics the values of the
 * Prometheus monitor while it runs.
 */
public class HttpMonitor {

    private static final Logger logger = Logger.getLogger(HttpMonitor.class);

    private final Configuration configuration;
    private final StatisticsMonitor statisticsMonitor;
    private final PrometheusMonitor prometheusMonitor;

    private HttpServer server;

    public HttpMonitor(Configuration configuration, StatisticsMonitor statisticsMonitor, PrometheusMonitor prometheusMonitor) {
        this.configuration = configuration;
        this.statisticsMonitor = statisticsMonitor;
        this.prometheusMonitor = prometheusMonitor;
    }

    /**
     * SneakyThrows lets the IOException from creating the server leave start without a throws
     * clause.
     */
    @SneakyThrows
    public void start() {
        ListenAddress listenAddress = configuration.getListenAddress("MonitorHTTP.Listen");
        // An any-address setting binds only the port, on every local interface.
        InetSocketAddress address = listenAddress.isAnyAddress() ? new InetSocketAddress(listenAddress.getPort())
                : new InetSocketAddress(listenAddress.getHost(), listenAddress.getPort());

        if (configuration.getBoolean("MonitorHTTP.Encryption")) {
            // A backlog of 0 lets the platform pick its default queue length.
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(configuration.getSslCipherSuites()));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }

        HttpContext statistics = server.createContext("/", this::sendStatistics);
        if (configuration.getBoolean("MonitorHTTP.Authentication")) {
            String username = configuration.getString("MonitorUsername");
            String password = configuration.getString("MonitorPassword");
            // The credentials are read once here, so a change in configuration takes effect only
            // at the next start. This authenticator is attached to the root context only; /metrics
            // is a separate context and has none.
            statistics.setAuthenticator(new BasicAuthenticator("monitoring") {
                @Override
                public boolean checkCredentials(String user, String pass) {
                    return username.equals(user) && password.equals(pass);
                }
            });
        }
        // The server routes each request to the context with the longest matching path prefix, so
        // /metrics and paths below it come here and all others go to sendStatistics.
        server.createContext("/metrics", this::sendMetrics);

        server.start();
        logger.info("HTTP monitoring listening on " + listenAddress);
    }

    public void stop() {
        if (server != null) {
            // A delay of 0 means the server does not wait for open exchanges to finish.
            server.stop(0);
            server = null;
        }
    }

    private void sendStatistics(HttpExchange exchange) throws IOException {
        StringBuilder body = new StringBuilder();
        for (StatisticsMonitor.StatisticsType type : StatisticsMonitor.StatisticsType.values()) {
            // Each type is read at index 0 with the AVERAGE result and cast to long for its line.
            long value = (long) statisticsMonitor.getStatistics(type, 0, StatisticsMonitor.StatisticsResult.AVERAGE);
            body.append(type.name()).append(' ').append(value).append('\n');
        }
        send(exchange, 200, body.toString());
    }

    private void sendMetrics(HttpExchange exchange) throws IOException {
        if (!prometheusMonitor.isRunning()) {
            send(exchange, 404, "");
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        send(exchange, 200, prometheusMonitor.getMonitorValues(query == null ? "" : query));
    }

    private void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        // A length of -1 tells the exchange there is no body, as for the empty 404; otherwise the
        // exact byte count is sent as a fixed length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
