package com.sylador.extensions.authorization.v2.client;

/**
 * A status a listener sends to a client, written to it as a STATUS line.
 */
public class StatusNotification {

    private final String status;
    private final String info;

    public StatusNotification(String status, String info) {
        this.status = status;
        this.info = info;
    }

    public String getStatus() {
        return status;
    }

    public String getInfo() {
        return info;
    }
}
