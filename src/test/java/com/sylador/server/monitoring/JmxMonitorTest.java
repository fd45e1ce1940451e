/*
 * Runs the JMX monitor end to end as a remote client would see it. A generated config sets
 * loopback address, free port, credentials and no TLS, and a StatisticsMonitor is fed one update
 * before JmxMonitor.getInstance().start binds it. The test then connects over RMI with the right
 * password and reads a statistic, runtime settings with masked secrets and an unknown attribute.
 * It also checks that a wrong password is refused. stop() runs in finally, so the singleton is
 * released even when an assertion fails.
 */
package com.sylador.server.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sylador.server.Configuration;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JmxMonitorTest {

    @Test
    void servesStatisticsToAuthenticatedClients(@TempDir Path folder) throws Exception {
        int port;
        // Port 0 makes the OS choose a free port, and the socket closes when the try ends, so the
        // monitor can bind that number itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // RMI stubs carry this hostname back to the client, and pinning it to loopback keeps the
        // follow-up connection on 127.0.0.1.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        // With encryption off and SslProtocols empty, the connector runs plain RMI.
        // KeyStorePassword is set only so its masking can be checked below.
        Path file = Files.writeString(folder.resolve("server.conf"), String.join("\n",
                "Monitor = JMX", "MonitorUsername = admin", "MonitorPassword = secret",
                "MonitorJMX.Listen = 127.0.0.1:" + port, "MonitorJMX.Encryption = false",
                "MonitorJMX.Authentication = true", "SslProtocols =", "KeyStorePassword = kspass"));
        Configuration configuration = new Configuration(file);
        StatisticsMonitor monitor = new StatisticsMonitor(configuration);
        // One message with count 2, sent before start, is expected to read back as 2.0 through
        // JMX.
        monitor.update(new MonitorMessage(MonitorMessage.MessageType.SESSION_CONNECTION, 2));

        JmxMonitor.getInstance().start(configuration, monitor);
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
        try (JMXConnector connector = JMXConnectorFactory.connect(url,
                Map.of(JMXConnector.CREDENTIALS, new String[] { "admin", "secret" }))) {
            MBeanServerConnection connection = connector.getMBeanServerConnection();
            // The attribute arrives as a boxed Double, so the expected value must be 2.0. An int 2
            // would box to Integer and not be equal.
            assertEquals(2.0, connection.getAttribute(
                    new ObjectName("com.sylador.server:type=Monitoring,subtype=Current"), "ConnectedSessions"));
            ObjectName runtime = new ObjectName("com.sylador.server:type=RuntimeInformation");
            assertEquals("127.0.0.1:" + port, connection.getAttribute(runtime, "MonitorJMXListen"));
            // Each secret is reported as eight asterisks, whatever its real value: "secret" and
            // "kspass" both come back the same.
            assertEquals("********", connection.getAttribute(runtime, "MonitoringPassword"));
            assertEquals("********", connection.getAttribute(runtime, "KeyStorePassword"));
            assertThrows(AttributeNotFoundException.class, () -> connection.getAttribute(runtime, "Missing"));
        } finally {
            // This check runs in finally, before stop(), while the connector is still listening,
            // so it is checked even after an earlier assertion fails.
            assertThrows(SecurityException.class, () -> JMXConnectorFactory.connect(url,
                    Map.of(JMXConnector.CREDENTIALS, new String[] { "admin", "wrong" })));
            JmxMonitor.getInstance().stop();
        }
    }
}
