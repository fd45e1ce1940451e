/*
 * Gives authorization listeners a connected client's credentials and address, and lets them notify
 * or drop that client.
 */
package com.sylador.extensions.authorization.v2.client;

import java.util.Map;

public interface Client {

    String getToken();

    String getClientAddress();

    Map<String,Object> getAdditionalInfo();

    void sendStatusNotification(StatusNotification statusNotification);

    void disconnect();

}
