/*
 * Starts an HTTP monitor with Prometheus on a free local port, both requiring the configured
 * username and password, and records two connected sessions. The plain page is checked with HTTP
 * Basic credentials and the /metrics endpoint with username and password query parameters.
 * Stopping the Prometheus monitor makes /metrics answer 404.
 */
package com.sylador.server.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylador.server.Configuration;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpMonitorTest {

    private final HttpClient client = HttpClient.newHttpClient();
    private String base;
    private StatisticsMonitor statisticsMonitor;
    private PrometheusMonitor prometheusMonitor;
    private HttpMonitor httpMonitor;

    @BeforeEach
    void start(@TempDir Path folder) throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port, which is then released so the monitor can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://127.0.0.1:" + port;
        Path file = Files.writeString(folder.resolve("server.conf"), String.join("\n",
                "Monitor = HTTP, Prometheus", "MonitorUsername = admin", "MonitorPassword = secret",
                "MonitorHTTP.Listen = 127.0.0.1:" + port, "MonitorHTTP.Encryption = false",
                "MonitorHTTP.Authentication = true", "MonitorPrometheus.Authentication = true"));
        Configuration configuration = new Configuration(file);
        statisticsMonitor = new StatisticsMonitor(configuration);
        prometheusMonitor = new PrometheusMonitor(configuration, statisticsMonitor);
        httpMonitor = new HttpMonitor(configuration, statisticsMonitor, prometheusMonitor);
        MonitoringControl.start(configuration, statisticsMonitor, httpMonitor, prometheusMonitor);
        // One SESSION_CONNECTION update of 2 sets the count that the page shows as
        // CONNECTED_SESSIONS 2 and Prometheus as 2.0.
        statisticsMonitor.update(new MonitorMessage(MonitorMessage.MessageType.SESSION_CONNECTION, 2));
    }

    @AfterEach
    void stop() {
        httpMonitor.stop();
    }

    private HttpResponse<String> get(String path, String credentials) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (credentials != null) {
            // Basic authentication sends user:password encoded in Base64 after the word Basic.
            request.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesCurrentStatisticsToAuthenticatedClients() throws Exception {
        HttpResponse<String> response = get("/", "admin:secret");
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("CONNECTED_SESSIONS 2\n"));
        // Wrong or missing credentials both get 401.
        assertEquals(401, get("/", "admin:wrong").statusCode());
        assertEquals(401, get("/", null).statusCode());
    }

    @Test
    void servesPrometheusValuesWhenTheChecksPass() throws Exception {
        // /metrics reads its credentials from the query and reports in the body which check
        // failed.
        assertEquals("'password' not provided", get("/metrics?username=admin", null).body());
        assertEquals("The value provided for 'password' does not match the value of the 'MonitorPassword' parameter",
                get("/metrics?username=admin&password=wrong", null).body());
        assertTrue(get("/metrics?username=admin&password=secret", null).body().contains("sylador_connected_sessions 2.0"));

        prometheusMonitor.stop();
        // After stop the endpoint is gone, so the same good request gets 404.
        assertEquals(404, get("/metrics?username=admin&password=secret", null).statusCode());
    }
}
