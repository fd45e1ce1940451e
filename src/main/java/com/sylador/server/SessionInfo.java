/*
 * Holds the options a client gave at connect, which stay fixed for the session, plus an
 * entitlement token that can be replaced later and that Session.getToken reads on each call.
 */
package com.sylador.server;

/**
 * What a client told at connect, and the entitlement token it holds now.
 */
public class SessionInfo {

    private final Encoding encoding;
    private final boolean pushNotification;
    private final boolean doublePing;
    private final String externalToken;
    /**
     * The only mutable field that is volatile: a new token set on one thread is seen by the next
     * reader on another.
     */
    private volatile String entitlementToken;
    // nothing in this server recovers connections or sets a disconnect status, so these stay unset
    private boolean connectRateRecovery;
    private boolean recoveryFailed;
    private String disconnectStatus;

    public SessionInfo(Encoding encoding, boolean pushNotification, boolean doublePing, String externalToken) {
        this.encoding = encoding;
        this.pushNotification = pushNotification;
        this.doublePing = doublePing;
        this.externalToken = externalToken;
    }

    public Encoding getEncoding() {
        return encoding;
    }

    public String getEntitlementToken() {
        return entitlementToken;
    }

    public void setEntitlementToken(String entitlementToken) {
        this.entitlementToken = entitlementToken;
    }

    public boolean isConnectRateRecovery() {
        return connectRateRecovery;
    }

    public boolean isRecoveryFailed() {
        return recoveryFailed;
    }

    public String getDisconnectStatus() {
        return disconnectStatus;
    }

    @Override
    public String toString() {
        // The external token appears in this string; the entitlement token does not.
        return "SessionInfo [encoding=" + encoding + ", pushNotification=" + pushNotification + ", doublePing=" + doublePing + ", externalToken=" + externalToken + "]";
    }
}
