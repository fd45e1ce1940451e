package com.sylador.extensions.audit.impl.events;

/**
 * Marks which access action an event records. EventImpl defaults to CONNECT.
 */
public interface AccessEvent {

    public static enum Type {CONNECT, DISCONNECT, SUBSCRIBE, SUBSCRIBE_HISTORY, SUBSCRIBE_RECOVERY, UNSUBSCRIBE}

    /**
     * The type of this event
     *
     * @return event type
     */
    public Type getType();
}
