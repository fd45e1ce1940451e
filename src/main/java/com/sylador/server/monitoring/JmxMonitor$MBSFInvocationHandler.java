package com.sylador.server.monitoring;

import com.sylador.server.Configuration;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.MBeanServerForwarder;
import javax.security.auth.Subject;

public class JmxMonitor$MBSFInvocationHandler implements InvocationHandler {

    private MBeanServer mbs;
    private static String USERNAME;

    public static MBeanServerForwarder newProxyInstance(Configuration configuration) {
        USERNAME = configuration.getString("MonitorUsername");
        InvocationHandler handler = new JmxMonitor$MBSFInvocationHandler();
        Class[] proxyInterfaces = new Class[] { MBeanServerForwarder.class };
        Object proxy = Proxy.newProxyInstance(MBeanServerForwarder.class.getClassLoader(), proxyInterfaces, handler);
        return (MBeanServerForwarder) MBeanServerForwarder.class.cast(proxy);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)  {
        try {
            final String methodName = method.getName();
            if (methodName.equals("getMBeanServer")) {
                return mbs;
            } else if (methodName.equals("setMBeanServer")) {
                if (args[0] == null) {
                    throw new IllegalArgumentException("Null MBeanServer");
                }
                if (mbs != null) {
                    throw new IllegalArgumentException("MBeanServer object already initialized");
                }
                mbs = (MBeanServer) args[0];
                return null;
            } else {
                final Subject subject = Subject.getSubject(AccessController.getContext());
                if (subject == null) { // no subject in the access context, forward the call unchecked
                    return method.invoke(mbs, args);
                }
                if (methodName.equals("createMBean") || methodName.equals("unregisterMBean")) {
                    throw new SecurityException("Access denied");
                }

                Set<JMXPrincipal> jmxPrincipals = subject.getPrincipals(JMXPrincipal.class);
                if (jmxPrincipals == null || jmxPrincipals.isEmpty()) {
                    throw new SecurityException("Access denied");
                }
                String username = jmxPrincipals.iterator().next().getName();
                if (username.equals(USERNAME)) {
                    return method.invoke(mbs, args);
                }
                throw new SecurityException("Access denied");
            }
        } catch (final Throwable e) {
            throw sneakyThrow(e instanceof InvocationTargetException ? e.getCause() : e);
        }
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
