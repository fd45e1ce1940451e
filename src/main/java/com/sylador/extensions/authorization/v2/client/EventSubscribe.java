package com.sylador.extensions.authorization.v2.client;

import java.util.List;
import java.util.Map;

/**
 * Delivered to onClientSubscribe; a request can carry several subjects, so the answer is a map of
 * decisions rather than one boolean.
 */
public interface EventSubscribe {

    /**
     * The client instance.
     *
     * @return the client instance that triggered this subscribe request.
     */
    Client getClient();

    /**
     * Get the subjects of subscribe.
     *
     * @return - the list of subjects.
     */
    List<String> getSubjects();

    /**
     * Authorize the client.
     *
     * @param result - a map with the authorization decision
     */
    void authorize(Map<String, Boolean> result);
}
