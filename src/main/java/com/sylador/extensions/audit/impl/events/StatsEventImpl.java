/*
 * Holds one snapshot of server statistics as a timestamped event and exposes it through the stats
 * listener interface. The no-argument constructor stamps the time, and whoever builds the event
 * then fills each value through its setter. The getters only return what was set, so any value
 * never set reads as 0 or 0.0. Nothing is computed or validated here. The interface getter names
 * differ from the field and setter names, so each getter is paired with the setter that follows
 * it. toString renders the whole snapshot as one compact line.
 */
package com.sylador.extensions.audit.impl.events;

import com.sylador.extensions.audit.SylaDorStatsListener;
import com.sylador.extensions.audit.impl.BaseEvent;

import java.util.Collections;
import java.util.Map;

public class StatsEventImpl extends BaseEvent implements SylaDorStatsListener.StatsEvent {

    /**
     * Backs getTotalConnectionCount. It is set on its own and is not derived from the web, mobile
     * and desktop counts, so those three need not add up to it.
     */
    private long connectedSessions;

    private long connectedSessionsWeb;

    private long connectedSessionsMobile;

    private long connectedSessionsDesktop;

    /**
     * Rate fields are doubles holding per-second values; the getters expose them under shorter
     * names, for example this one through getConnectionRate.
     */
    private double sessionConnectionsPerSecond;

    private double sessionDisconnectionsPerSecond;

    private double inPublishMessagesPerSecond;

    private double outPublishMessagesPerSecond;

    private double inBytesPerSecond;

    private double outBytesPerSecond;

    private double clientInPublishMessagesPerSecond;

    /**
     * The two recovery rates are returned by getConnectRateRecoverySuccess and
     * getConnectRateRecoveryFail, whose names drop the PerSecond suffix that the fields and
     * setters carry.
     */
    private double connectRateRecoverySuccessPerSecond;

    private double connectRateRecoveryFailPerSecond;

    private double clientPublishFailedPerSecond;

    private long numberOfSubjects;

    public StatsEventImpl() {
        // The time handed to BaseEvent is read at construction, before any setter runs, so it
        // marks when the event object was created rather than when its values were filled in.
        super(System.currentTimeMillis());
    }

    @Override
    public long getTotalConnectionCount() {
        return connectedSessions;
    }

    public void setConnectedSessions(long connectedSessions) {
        this.connectedSessions = connectedSessions;
    }

    @Override
    public long getWebConnectionCount() {
        return connectedSessionsWeb;
    }

    public void setConnectedSessionsWeb(long connectedSessionsWeb) {
        this.connectedSessionsWeb = connectedSessionsWeb;
    }

    @Override
    public long getMobileConnectionCount() {
        return connectedSessionsMobile;
    }



    public void setConnectedSessionsMobile(long connectedSessionsMobile) {
        this.connectedSessionsMobile = connectedSessionsMobile;
    }

    @Override
    public long getDesktopConnectionCount() {
        return connectedSessionsDesktop;
    }

    public void setConnectedSessionsDesktop(long connectedSessionsDesktop) {
        this.connectedSessionsDesktop = connectedSessionsDesktop;
    }

    @Override
    public double getConnectionRate() {
        return sessionConnectionsPerSecond;
    }

    public void setSessionConnectionsPerSecond(double sessionConnectionsPerSecond) {
        this.sessionConnectionsPerSecond = sessionConnectionsPerSecond;
    }

    @Override
    public double getDisconnectionRate() {
        return sessionDisconnectionsPerSecond;
    }

    public void setSessionDisconnectionsPerSecond(double sessionDisconnectionsPerSecond) {
        this.sessionDisconnectionsPerSecond = sessionDisconnectionsPerSecond;
    }

    @Override
    public double getIncomingMessageRate() {
        return inPublishMessagesPerSecond;
    }

    public void setInPublishMessagesPerSecond(double inPublishMessagesPerSecond) {
        this.inPublishMessagesPerSecond = inPublishMessagesPerSecond;
    }

    @Override
    public double getOutgoingMessageRate() {
        return outPublishMessagesPerSecond;
    }

    public void setOutPublishMessagesPerSecond(double outPublishMessagesPerSecond) {
        this.outPublishMessagesPerSecond = outPublishMessagesPerSecond;
    }

    @Override
    public double getIncomingByteRate() {
        return inBytesPerSecond;
    }

    public void setInBytesPerSecond(double inBytesPerSecond) {
        this.inBytesPerSecond = inBytesPerSecond;
    }

    @Override
    public double getOutgoingByteRate() {
        return outBytesPerSecond;
    }

    public void setOutBytesPerSecond(double outBytesPerSecond) {
        this.outBytesPerSecond = outBytesPerSecond;
    }

    @Override
    public double getIncomingClientMessageRate() {
        return clientInPublishMessagesPerSecond;
    }

    public void setClientInPublishMessagesPerSecond(double clientInPublishMessagesPerSecond) {
        this.clientInPublishMessagesPerSecond = clientInPublishMessagesPerSecond;
    }

    @Override
    public double getConnectRateRecoverySuccess() {
        return connectRateRecoverySuccessPerSecond;
    }

    @Override
    public Map<String, Object> getAdditionalInfo() {
        // Returns the shared immutable empty map, so a caller that tries to put entries into it
        // gets UnsupportedOperationException.
        return Collections.emptyMap();
    }

    public void setConnectRateRecoverySuccessPerSecond(double connectRateRecoverySuccessPerSecond) {
        this.connectRateRecoverySuccessPerSecond = connectRateRecoverySuccessPerSecond;
    }

    @Override
    public double getConnectRateRecoveryFail() {
        return connectRateRecoveryFailPerSecond;
    }

    public void setConnectRateRecoveryFailPerSecond(double connectRateRecoveryFailPerSecond) {
        this.connectRateRecoveryFailPerSecond = connectRateRecoveryFailPerSecond;
    }

    @Override
    public double getClientPublishFailed() {
        return clientPublishFailedPerSecond;
    }

    public void setClientPublishFailedPerSecond(double clientPublishFailedPerSecond) {
        this.clientPublishFailedPerSecond = clientPublishFailedPerSecond;
    }

    public long getNumberOfSubjects() {
        return numberOfSubjects;
    }

    public void setNumberOfSubjects(long numberOfSubjects) {
        this.numberOfSubjects = numberOfSubjects;
    }

    @Override
    public String toString() {
        final StringBuilder str = new StringBuilder();
        // getTime comes from BaseEvent; the trailing space separates the time token from the stats
        // token.
        str.append("time=").append(getTime()).append(" ");
        // Values keep a fixed positional order: the four connection counts as integers, then the
        // ten rates rounded to two decimals, then the subject count. For example, 12 total, 5 web,
        // 4 mobile, 3 desktop and a connection rate of 1.256 start the list as 12,5,4,3,1.26.
        // Anything that reads this line depends on that order and on there being fifteen fields.
        str.append("stats=").append(String.format("%d,%d,%d,%d,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%d",
                connectedSessions,
                connectedSessionsWeb,
                connectedSessionsMobile,
                connectedSessionsDesktop,
                sessionConnectionsPerSecond,
                sessionDisconnectionsPerSecond,
                inPublishMessagesPerSecond,
                outPublishMessagesPerSecond,
                inBytesPerSecond,
                outBytesPerSecond,
                clientInPublishMessagesPerSecond,
                connectRateRecoverySuccessPerSecond,
                connectRateRecoveryFailPerSecond,
                clientPublishFailedPerSecond,
                numberOfSubjects));

        return str.toString();
    }
}
