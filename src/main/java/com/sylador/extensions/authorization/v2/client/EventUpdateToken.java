package com.sylador.extensions.authorization.v2.client;

/**
 * Delivered to onClientUpdateToken; it exposes only the client and has no authorize method.
 */
public interface EventUpdateToken {

    /**
     * The client instance.
     *
     * @return the client instance that sent this update token request.
     */
    Client getClient();

}
