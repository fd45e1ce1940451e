/*
 * Starts a JMX remote connector over RMI so the server's runtime information and traffic
 * statistics can be read remotely, and stops it again. start reads the listen address, creates an
 * RMI registry on its port (with SSL sockets when encryption is on), registers a
 * RuntimeInformation MBean and a grid of Monitoring MBeans on the platform MBean server, builds
 * the connector environment and starts the connector. With authentication on,
 * RealmJMXAuthenticator checks each login and an MBSFInvocationHandler proxy filters every call by
 * user. stop uses the connector kept in a static field, and checked exceptions leave through
 * sneakyThrow without being declared.
 */
package com.sylador.server.monitoring;

import com.sylador.server.Configuration;
import com.sylador.server.ListenAddress;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.security.AccessController;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.MBeanServerForwarder;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.management.remote.rmi.RMIJRMPServerImpl;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;
import javax.security.auth.Subject;

public class JmxMonitor {

    /**
     * Built eagerly at class load; getInstance always returns this one object.
     */
    private static final JmxMonitor instance = new JmxMonitor();

    /**
     * Static, so it is shared by every instance; it stays null until start builds a connector and
     * is never cleared, even after stop.
     */
    private static JMXConnectorServer connectorServer;

    public static JmxMonitor getInstance() {
        return instance;
    }

    /**
     * Does nothing when the MonitorJMX.Listen address is empty. Every failure, from the registry,
     * MBean registration or the connector, is rethrown unchanged through sneakyThrow, so callers
     * can see checked exceptions other than IOException.
     */
    public void start(Configuration configuration, StatisticsMonitor monitor) throws IOException {
    	try {
    		ListenAddress monitorAddress = configuration.getListenAddress("MonitorJMX.Listen");
    		if (!monitorAddress.getAddress().isEmpty()) {

    			// Stays null when SslProtocols is empty; the array is passed as the
    			// enabled-protocols argument below, where null leaves the socket factory's default
    			// protocols on.
    			String[] cipherSuites = null;
    			if (configuration.getList("SslProtocols").size() > 0) {
    				cipherSuites = configuration.getList("SslProtocols").toArray(new String[] {} );
    			}

    			// Set before the registry exports anything here, so RMI object identifiers are
    			// generated randomly rather than sequentially.
    			System.setProperty("java.rmi.server.randomIDs", "true");
    			Registry registry = null;
    			SslRMIClientSocketFactory clientLocalCsf = null;
    			SslRMIServerSocketFactory localCsf = null;
    			// With encryption, the registry and later the connector share this one pair of SSL
    			// socket factories; the null cipher-suite argument keeps the default suites and
    			// false means client certificates are not required.
    			if (configuration.getBoolean("MonitorJMX.Encryption")) {
    				clientLocalCsf = new SslRMIClientSocketFactory();
    				localCsf = new SslRMIServerSocketFactory(configuration.getSslCipherSuites(), null, 
    						cipherSuites, false);
    				registry = LocateRegistry.createRegistry(monitorAddress.getPort(), clientLocalCsf, localCsf);
    			} else {
    				registry = LocateRegistry.createRegistry(monitorAddress.getPort());
    			}

    			String monitorAddressAsString, monitorAddressRmi;
    			if (monitorAddress.isAnyAddress()) {
    				monitorAddressRmi = "0.0.0.0";
    				monitorAddressAsString = "0.0.0.0:" + monitorAddress.getPort();
    			} else {
    				monitorAddressRmi = monitorAddress.getHost();
    				monitorAddressAsString = monitorAddress.toString();
    			}
    			// The JNDI part names the registry created above on the same port, under which the
    			// connector stub is bound as jmxrmi.
    			JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://" + monitorAddressAsString + "/jndi/rmi://" + monitorAddressAsString + "/jmxrmi");

    			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    			// MBeans are registered before the connector starts, so they are visible to the
    			// first client; a second call to start would hit names already registered and fail
    			// there.
    			registerMBeans(mbs, monitor, new RuntimeInformation(configuration));

    			Map<String, Object> env = new HashMap<>();
    			if (configuration.getBoolean("MonitorJMX.Encryption")) {
    				env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, clientLocalCsf);
    				env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, localCsf);

    				// Makes the JNDI lookup and bind against the registry use SSL client sockets
    				// too, matching the SSL registry created above.
    				env.put("com.sun.jndi.rmi.factory.socket", clientLocalCsf);
    			}
    			if (configuration.getBoolean("MonitorJMX.Authentication")) {
    				env.put("jmx.remote.authenticator", new RealmJMXAuthenticator(configuration));
    			}

    			if (configuration.getBoolean("MonitorJMX.Encryption")) {
    				// With encryption the RMI server object is built by hand on the listen port
    				// with the SSL factories and handed, with the registry and URL, to
    				// RmiConnectorServer; without encryption the standard factory builds the
    				// connector from url alone.
    				RMIJRMPServerImpl rmiJrmpServerImpl = new RMIJRMPServerImpl(monitorAddress.getPort(), clientLocalCsf, localCsf, env);
    				connectorServer = new RmiConnectorServer(this, new JMXServiceURL("rmi", monitorAddressRmi, monitorAddress.getPort()), env, rmiJrmpServerImpl, mbs, url, registry, rmiJrmpServerImpl);
    			} else {
    				connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbs);
    			}

    			if (configuration.getBoolean("MonitorJMX.Authentication")) {
    				// Installed before start so every remote call passes through it; the connector
    				// passes its MBean server to the forwarder's setMBeanServer when it is
    				// installed.
    				MBeanServerForwarder mbsf = MBSFInvocationHandler.newProxyInstance(configuration);

    				connectorServer.setMBeanServerForwarder(mbsf);
    			}

    			connectorServer.start();
    		}
    	} catch (Throwable e) {
    		throw sneakyThrow(e);
    	} 
    }

    /**
     * Registers 41 MBeans: RuntimeInformation, one Current view, then average, standard deviation
     * and maximum for twelve windows and for the time since startup. Periods are in seconds, with
     * a month counted as 30 days; e.g. 5 hours is 5*60*60 = 18000, and the largest, 15 months, is
     * 38,880,000, well inside int range.
     */
    private void registerMBeans(MBeanServer server, StatisticsMonitor monitor, RuntimeInformation runtime) {
        try {
            String head = "com.sylador.server:type=", subhead;
            server.registerMBean(runtime, new ObjectName(head + "RuntimeInformation"));

            StatisticsMonitor.StatisticsResult average = StatisticsMonitor.StatisticsResult.AVERAGE;
            StatisticsMonitor.StatisticsResult standardDeviation = StatisticsMonitor.StatisticsResult.STANDARD_DEVIATION;
            StatisticsMonitor.StatisticsResult maximum = StatisticsMonitor.StatisticsResult.MAXIMUM;

            // The Current view uses period 0 with the average result.
            subhead = head + "Monitoring,subtype="; 
            server.registerMBean(new Monitoring(monitor, average, 0), new ObjectName(subhead + "Current"));

            // subhead keeps growing, so the windowed names become
            // com.sylador.server:type=Monitoring,subtype=Statistics,name=LastMinutes,subname=1
            // minute,statistic=Average and so on.
            subhead += "Statistics,name="; 
            server.registerMBean(new Monitoring(monitor, average, 60), new ObjectName(subhead + "LastMinutes,subname=1 minute,statistic=Average"));
            server.registerMBean(new Monitoring(monitor, standardDeviation, 60), new ObjectName(subhead + "LastMinutes,subname=1 minute,statistic=Standard Deviation"));
            server.registerMBean(new Monitoring(monitor, maximum, 60), new ObjectName(subhead + "LastMinutes,subname=1 minute,statistic=Maximum"));

            server.registerMBean(new Monitoring(monitor, average, 5 * 60), new ObjectName(subhead + "LastMinutes,subname=5 minutes,statistic=Average"));
            server.registerMBean(new Monitoring(monitor, standardDeviation, 5 * 60), new ObjectName(subhead + "LastMinutes,subname=5 minutes,statistic=Standard Deviation"));
            server.registerMBean(new Monitoring(monitor, maximum, 5 * 60), new ObjectName(subhead + "LastMinutes,subname=5 minutes,statistic=Maximum"));

            server.registerMBean(new Monitoring(monitor, average, 15 * 60), new ObjectName(subhead + "LastMinutes,subname=15 minutes,statistic=Average"));
            server.registerMBean(new Monitoring(monitor, standardDeviation, 15 * 60), new ObjectName(subhead + "LastMinutes,subname=15 minutes,statistic=Standard Deviation"));
            server.registerMBean(new Monitoring(monitor, maximum, 15 * 60), new ObjectName(subhead + "LastMinutes,subname=15 minutes,statistic=Maximum"));

            server.registerMBean(new Monitoring(monitor, average, 60 * 60), new ObjectName(subhead + "LastHours,subname=1 hour,statistic=Average"));
            server.registerMBean(new Monitoring(monitor, standardDeviation, 60 * 60), new ObjectName(subhead + "LastHours,subname=1 hour,statistic=Standard Deviation"));
            server.registerMBean(new Monitoring(monitor, maximum, 60 * 60), new ObjectName(subhead + "LastHours,subname=1 hour,statistic=Maximum"));

            server.registerMBean(new Monitoring(monitor, average, 5 * 60 * 60), new ObjectName(subhead + "LastHours,subname=5 hours,statistic=Average"));
            server.registerMBean(new Monitoring(monitor, standardDeviation, 5 * 60 * 60), new ObjectName(subhead + "LastHours,subname=5 hours,statistic=Standard Deviation"));
            server.registerMBean(new Monitoring(monitor, maximum, 5 * 60 * 60), new ObjectName(subhead + "LastHours,subname=5 hours,statistic=Maximum"));

            server.registerMBean(new Monitoring(monitor, average, 15 * 60 * 60), new ObjectName(subhead + "LastHours,subname=15 hours,statistic=Average"));
            server.registerMBean(new Monitoring(monitor, standardDeviation, 15 * 60 * 60), new ObjectName(subhead + "LastHours,subname=15 hours,statistic=Standard Deviation"));
            server.registerMBean(new Monitoring(monitor, maximum, 15 * 60 * 60), new ObjectName(subhead + "LastHours,subname=15 hours,statistic=Maximum"));

            server.registerMBean(new Monitoring(monitor, average, 24 * 60 * 60), new ObjectName(subhead + "LastDays,subname=1 day,statistic=Average"));
            server.registerMBean(new Monitoring(monitor, standardDeviation, 24 * 60 * 60), new ObjectName(subhead + "LastDays,subname=1 day,statistic=Standard Deviation"));
            server.registerMBean(new Monitoring(monitor, maximum, 24 * 60 * 60), new ObjectName(subhead + "LastDays,subname=1 day,statistic=Maximum"));

            server.registerMBean(new Monitoring(monitor, average, 5 * 24 * 60 * 60), new ObjectName(subhead + "LastDays,subname=5 days,statistic=Average"));
            server.registerMBean(new Monitoring(monitor, standardDeviation, 5 * 24 * 60 * 60), new ObjectName(subhead + "LastDays,subname=5 days,statistic=Standard Deviation"));
            server.registerMBean(new Monitoring(monitor, maximum, 5 * 24 * 60 * 60), new ObjectName(subhead + "LastDays,subname=5 days,statistic=Maximum"));

            server.registerMBean(new Monitoring(monitor, average, 15 * 24 * 60 * 60), new ObjectName(subhead + "LastDays,subname=15 days,statistic=Average"));
            server.registerMBean(new Monitoring(monitor, standardDeviation, 15 * 24 * 60 * 60), new ObjectName(subhead + "LastDays,subname=15 days,statistic=Standard Deviation"));
            server.registerMBean(new Monitoring(monitor, maximum, 15 * 24 * 60 * 60), new ObjectName(subhead + "LastDays,subname=15 days,statistic=Maximum"));

            server.registerMBean(new Monitoring(monitor, average, 30 * 24 * 60 * 60), new ObjectName(subhead + "LastMonths,subname=1 month,statistic=Average"));
            server.registerMBean(new Monitoring(monitor, standardDeviation, 30 * 24 * 60 * 60), new ObjectName(subhead + "LastMonths,subname=1 month,statistic=Standard Deviation"));
            server.registerMBean(new Monitoring(monitor, maximum, 30 * 24 * 60 * 60), new ObjectName(subhead + "LastMonths,subname=1 month,statistic=Maximum"));

            server.registerMBean(new Monitoring(monitor, average, 5 * 30 * 24 * 60 * 60), new ObjectName(subhead + "LastMonths,subname=5 months,statistic=Average"));
            server.registerMBean(new Monitoring(monitor, standardDeviation, 5 * 30 * 24 * 60 * 60), new ObjectName(subhead + "LastMonths,subname=5 months,statistic=Standard Deviation"));
            server.registerMBean(new Monitoring(monitor, maximum, 5 * 30 * 24 * 60 * 60), new ObjectName(subhead + "LastMonths,subname=5 months,statistic=Maximum"));

            server.registerMBean(new Monitoring(monitor, average, 15 * 30 * 24 * 60 * 60), new ObjectName(subhead + "LastMonths,subname=15 months,statistic=Average"));
            server.registerMBean(new Monitoring(monitor, standardDeviation, 15 * 30 * 24 * 60 * 60), new ObjectName(subhead + "LastMonths,subname=15 months,statistic=Standard Deviation"));
            server.registerMBean(new Monitoring(monitor, maximum, 15 * 30 * 24 * 60 * 60), new ObjectName(subhead + "LastMonths,subname=15 months,statistic=Maximum"));

            // Period -1 is used for the since-startup views, whose names carry no subname key.
            server.registerMBean(new Monitoring(monitor, average, -1), new ObjectName(subhead + "Since startup,statistic=Average"));
            server.registerMBean(new Monitoring(monitor, standardDeviation, -1), new ObjectName(subhead + "Since startup,statistic=Standard Deviation"));
            server.registerMBean(new Monitoring(monitor, maximum, -1), new ObjectName(subhead + "Since startup,statistic=Maximum"));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * A no-op when start never built a connector, for example because the listen address was
     * empty.
     */
    public void stop() throws IOException {
    	try {
    		if (connectorServer != null) {
    			connectorServer.stop();
    		}
    	} catch (Throwable e) { 
    		throw sneakyThrow(e);
    	}
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Invocation handler for a dynamic proxy that implements MBeanServerForwarder: the two
     * forwarder methods are handled here, and every other MBeanServer call is passed to the
     * wrapped server after an access check on the caller's JMX principal.
     */
    public static class MBSFInvocationHandler implements InvocationHandler {

        private MBeanServer mbs;
        /**
         * Static, so each call to newProxyInstance overwrites it and every handler compares
         * against the most recently configured user.
         */
        private static String USERNAME;

        public static MBeanServerForwarder newProxyInstance(Configuration configuration) {
            USERNAME = configuration.getString("MonitorUsername");
            InvocationHandler handler = new MBSFInvocationHandler();
            Class[] proxyInterfaces = new Class[] { MBeanServerForwarder.class };
            Object proxy = Proxy.newProxyInstance(MBeanServerForwarder.class.getClassLoader(), proxyInterfaces, handler);
            return MBeanServerForwarder.class.cast(proxy);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)  {
            try {
                final String methodName = method.getName();
                if (methodName.equals("getMBeanServer")) {
                    return mbs;
                } else if (methodName.equals("setMBeanServer")) {
                    // The wrapped server can be set only once and never to null; later calls throw
                    // instead of replacing it.
                    if (args[0] == null) {
                        throw new IllegalArgumentException("Null MBeanServer");
                    }
                    if (mbs != null) {
                        throw new IllegalArgumentException("MBeanServer object already initialized");
                    }
                    mbs = (MBeanServer) args[0];
                    return null;
                } else {
                    // Reads the Subject in the current access control context, where the connector
                    // places the Subject returned by the authenticator for remote calls.
                    final Subject subject = Subject.getSubject(AccessController.getContext());
                    if (subject == null) { // no subject in the access context, forward the call unchecked
                        return method.invoke(mbs, args);
                    }
                    // Even the configured user may not create or unregister MBeans; all other
                    // operations are open to that user.
                    if (methodName.equals("createMBean") || methodName.equals("unregisterMBean")) {
                        throw new SecurityException("Access denied");
                    }

                    Set<JMXPrincipal> jmxPrincipals = subject.getPrincipals(JMXPrincipal.class);
                    if (jmxPrincipals == null || jmxPrincipals.isEmpty()) {
                        throw new SecurityException("Access denied");
                    }
                    // Only the first JMX principal is checked; RealmJMXAuthenticator always
                    // supplies exactly one.
                    String username = jmxPrincipals.iterator().next().getName();
                    if (username.equals(USERNAME)) {
                        return method.invoke(mbs, args);
                    }
                    throw new SecurityException("Access denied");
                }
            } catch (final Throwable e) {
                // Reflection wraps the MBean server's own exception in InvocationTargetException;
                // unwrapping it lets the client see, for instance, InstanceNotFoundException as
                // the server threw it.
                throw sneakyThrow(e instanceof InvocationTargetException ? e.getCause() : e);
            }
        }
    }

    public static class RealmJMXAuthenticator implements JMXAuthenticator {

        private Configuration configuration;

        public RealmJMXAuthenticator(Configuration configuration) {
            this.configuration = configuration;
        }

        @Override    
        public Subject authenticate(Object credentials) {
            String username, password;

            if (!(credentials instanceof String[])) {
                if (credentials == null) {
                    throw new SecurityException("Credentials required");
                } else { 
                    throw new SecurityException("Credentials should be String[]"); 
                }
            }

            final String[] aCredentials = (String[]) credentials;
            if (aCredentials.length < 2) {
                throw new SecurityException("Credentials should have 2 elements");
            }

            username = aCredentials[0];
            password = aCredentials[1];
            // Both values are read from the configuration on every attempt, and equals is called
            // on the configured values, so a null entry in the array simply fails the match.
            if(configuration.getString("MonitorUsername").equals(username) && configuration.getString("MonitorPassword").equals(password)) {
                final Set principals = Collections.singleton(new JMXPrincipal(username));    
                // Returns a read-only Subject holding one JMXPrincipal and no credentials;
                // MBSFInvocationHandler reads that principal's name on each call.
                return new Subject(true, principals, Collections.EMPTY_SET, Collections.EMPTY_SET);
            }
            throw new SecurityException("Invalid credentials");
        }
    }
}
