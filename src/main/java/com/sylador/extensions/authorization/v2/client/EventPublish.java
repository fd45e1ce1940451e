package com.sylador.extensions.authorization.v2.client;

/**
 * Delivered to onClientPublish; one subject per request, answered with a single boolean.
 */
public interface EventPublish {

    /**
     * The client instance.
     *
     * @return the client instance that triggered this publish request.
     */
    Client getClient();

    /**
     * Get the subject of publish.
     *
     * @return - the subject of publish.
     */
    String getSubject();

    /**
     * Authorize the client.
     *
     * @param result - true if clients are allowed to authorize, or false if authorization is denied.
     */
    void authorize(boolean result);
}
