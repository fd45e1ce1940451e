package com.sylador.server.monitoring;

import com.sylador.server.Configuration;

import java.util.Collections;
import java.util.Set;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

public class JmxMonitor$RealmJMXAuthenticator implements JMXAuthenticator {

    private Configuration configuration;

    public JmxMonitor$RealmJMXAuthenticator(Configuration configuration) {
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
        if(configuration.getString("MonitorUsername").equals(username) && configuration.getString("MonitorPassword").equals(password)) {
            final Set principals = Collections.singleton(new JMXPrincipal(username));    
            return new Subject(true, principals, Collections.EMPTY_SET, Collections.EMPTY_SET);
        }
        throw new SecurityException("Invalid credentials");
    }
}
