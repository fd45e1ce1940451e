package com.sylador.server;

import com.sylador.extensions.authorization.SylaDorEntitlementListener;
import com.sylador.server.monitoring.MonitorMessage;

/**
 * What an access event reads of a client's session.
 */
public interface ClientSession {

    Object getRemoteAddress();

    SylaDorEntitlementListener.ClientCredentials getCredentials();

    MonitorMessage.SessionType getSessionType();
}
