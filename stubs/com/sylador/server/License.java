package com.sylador.server;

/**
 * Stand-in for the licence check. No licence key can be validated here, so the licence allows no
 * connection at all: every connect is refused by ProtocolMessageHandler.rejectIfLicenseLimit.
 */
public class License {

    public static long getMaxConnections() {
        return 0;
    }
}
