/*
 * Immutable record of one monitoring event: what happened (MessageType), an amount, and the kind
 * of client session it came from. SessionType also maps a numeric position code to a session kind.
 */
package com.sylador.server.monitoring;

public class MonitorMessage {

    private final MessageType type;
    private final long size;
    private final SessionType sessionType;
    
    /**
     * Messages built without a session type are counted as WEB.
     */
    public MonitorMessage(MessageType type, long size) {
        this(type, SessionType.WEB, size);
    }

    public MonitorMessage(MessageType type, SessionType sessionType, long size) {
        this.type = type;
        this.sessionType = sessionType;
        this.size = size;
    }

    public MessageType getType() {
        return type;
    }

    public long getSize() {
        return size;
    }

    public SessionType getSessionType() {
    	return sessionType;
    }

    @Override
    public String toString() {
        // Leaves out sessionType, so two messages that differ only in session kind print the same.
        return MonitorMessage.class.getSimpleName() + " [type=" + type + ", size=" + size + "]";
    }

    public enum MessageType {
        SESSION_CONNECTION, 
        SESSION_DISCONNECTION, 
        IN_PUBLISH_MESSAGE, 
        OUT_PUBLISH_MESSAGE, 
        IN_BYTES, 
        OUT_BYTES, 
        CLIENT_IN_PUBLISH_MESSAGE, 
        CONNECT_RATE_RECOVERY_SUCCESS,
        CONNECT_RATE_RECOVERY_FAIL,
        CLIENT_PUBLISH_FAILED,
        SUBJECT_ADD,
        SUBJECT_REMOVE,
        HISTORY_MEMORY_USED_BYTES,
        CONSUMER_RECORDS_READ
    }

    public enum SessionType {
        WEB, 
        MOBILE, 
        DESKTOP,
        REST;
    
        /**
         * Codes start at 1: 1 WEB, 2 MOBILE, 3 DESKTOP, 4 REST; any other value, such as 0, 5 or a
         * negative number, falls back to WEB.
         */
        public static SessionType getSessionType(int position) {
        	switch (position) {
        	case 1: return WEB;
        	case 2: return MOBILE;
        	case 3: return DESKTOP;
        	case 4: return REST;
    		}
        	return WEB;
        }
    }
}
