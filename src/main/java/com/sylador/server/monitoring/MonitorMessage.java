package com.sylador.server.monitoring;

public class MonitorMessage {

    private final MonitorMessage$MessageType type;
    private final long size;
    private final MonitorMessage$SessionType sessionType;
    
    public MonitorMessage(MonitorMessage$MessageType type, long size) {
        this(type, MonitorMessage$SessionType.WEB, size);
    }

    public MonitorMessage(MonitorMessage$MessageType type, MonitorMessage$SessionType sessionType, long size) {
        this.type = type;
        this.sessionType = sessionType;
        this.size = size;
    }

    public MonitorMessage$MessageType getType() {
        return type;
    }

    public long getSize() {
        return size;
    }

    public MonitorMessage$SessionType getSessionType() {
    	return sessionType;
    }

    @Override
    public String toString() {
        return MonitorMessage.class.getSimpleName() + " [type=" + type + ", size=" + size + "]";
    }
}
