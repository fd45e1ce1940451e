/*
 * Splits a host:port text at its last colon into a host and a port.
 */
package com.sylador.server;

/**
 * A listen address written as host:port; an empty setting gives an empty address.
 */
public class ListenAddress {

    private final String host;
    private final int port;

    public ListenAddress(String address) {
        String value = address == null ? "" : address.trim();
        // Because the last colon is used, "*:9000" gives host "*" and port 9000, "" gives host ""
        // and port 0, and a non-numeric port throws NumberFormatException.
        int colon = value.lastIndexOf(':');
        this.host = colon < 0 ? "" : value.substring(0, colon);
        this.port = colon < 0 ? 0 : Integer.parseInt(value.substring(colon + 1));
    }

    public String getAddress() {
        // Port 0 marks an empty address, which reads as "".
        return port == 0 ? "" : toString();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isAnyAddress() {
        return host.isEmpty() || host.equals("*") || host.equals("0.0.0.0");
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
