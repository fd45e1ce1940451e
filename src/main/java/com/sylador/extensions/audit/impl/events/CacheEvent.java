package com.sylador.extensions.audit.impl.events;

/**
 * Marks which cache action an event records. Each implementation returns one fixed type.
 */
public interface CacheEvent {

    public static enum Type {START, ADD, RECOVERY, HISTORY, CLEAN} ;

    /**
     * Get the event type among start, add, recovery, history, clean
     */
    public Type getType();
}
