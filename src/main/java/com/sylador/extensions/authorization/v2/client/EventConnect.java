package com.sylador.extensions.authorization.v2.client;

/**
 * Delivered to onClientConnect; the listener answers through authorize(), giving a reason when
 * denying.
 */
public interface EventConnect {

    /**
     * A client instance.
     *
     * @return the client instance that sent this connect request.
     */
    Client getClient();

    /**
     * Authorize the client.
     *
     * @param result - true if clients are allowed to authorize, or false if authorization is denied.
     * @param reason - the reason of denying the authorization.
     */
    void authorize(boolean result, String reason);
}
