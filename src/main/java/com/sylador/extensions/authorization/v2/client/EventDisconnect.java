package com.sylador.extensions.authorization.v2.client;

/**
 * Delivered to onClientDisconnect; it carries only the client and has nothing to authorize.
 */
public interface EventDisconnect {

    /**
     * The client instance.
     *
     * @return the client instance that sent this disconnect request.
     */
    Client getClient();
}
