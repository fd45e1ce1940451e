package com.sylador.server.monitoring;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.registry.Registry;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.management.remote.rmi.RMIJRMPServerImpl;
import javax.management.remote.rmi.RMIServerImpl;

/**
 * The RMI connector server of the encrypted JMX monitoring: its server stub is bound under "jmxrmi" in
 * the given (SSL) registry, so that clients reach it through the JNDI url.
 */
public class RmiConnectorServer extends RMIConnectorServer {

    private static final String NAME = "jmxrmi";

    private final JMXServiceURL jndiUrl;
    private final Registry registry;
    private final RMIJRMPServerImpl rmiJrmpServerImpl;

    public RmiConnectorServer(JmxMonitor jmxMonitor, JMXServiceURL url, Map<String, ?> environment,
            RMIServerImpl rmiServerImpl, MBeanServer mbeanServer, JMXServiceURL jndiUrl, Registry registry,
            RMIJRMPServerImpl rmiJrmpServerImpl) throws IOException {
        super(url, environment, rmiServerImpl, mbeanServer);
        this.jndiUrl = jndiUrl;
        this.registry = registry;
        this.rmiJrmpServerImpl = rmiJrmpServerImpl;
    }

    @Override
    public synchronized void start() throws IOException {
        super.start();
        registry.rebind(NAME, rmiJrmpServerImpl.toStub());
    }

    @Override
    public synchronized void stop() throws IOException {
        try {
            registry.unbind(NAME);
        } catch (NotBoundException e) {
            // not started
        }
        super.stop();
    }

    @Override
    public JMXServiceURL getAddress() {
        return jndiUrl;
    }
}
