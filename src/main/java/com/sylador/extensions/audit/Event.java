package com.sylador.extensions.audit;

/**
 * Common part of every audit event.
 */
public interface Event {

    /**
     * Returns the time the event was created, formatted as yyyy-MM-dd'T'HH:mm:ss.SZ.
     *
     * @return String the event time
     */
    String getTime();
}
