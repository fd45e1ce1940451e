package com.sylador.extensions.audit.impl;

import com.sylador.extensions.audit.SylaDorAccessListener;
import com.sylador.extensions.audit.SylaDorMessageListener;
import com.sylador.extensions.audit.SylaDorStatsListener;
import com.sylador.extensions.audit.impl.events.AccessEvent;
import com.sylador.extensions.audit.impl.events.MessageEventImpl;
import com.sylador.extensions.audit.impl.events.StatsEventImpl;
import com.sylador.extensions.entry.SylaDorExtensionsEntryPoint;
import com.sylador.extensions.entry.impl.LoadEntryPoint;
import com.sylador.server.Configuration;
import com.sylador.server.Message;
import com.sylador.server.monitoring.StatisticsMonitor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Hands audit events to the listeners of the extensions entry point, one at a time on an
 * AuditThreadHandler. A listener kind the entry point does not give, or no entry point at all,
 * audits nothing.
 */
public class Audit {

    private final SylaDorAccessListener accessListener;

    private final SylaDorMessageListener messageListener;

    private final SylaDorStatsListener statsListener;

    private final StatisticsMonitor statisticsMonitor;

    private final AuditThreadHandler auditThread = AuditThreadHandler.createNewThread();

    /**
     * Audit.LogContent: whether message event lines carry the content. Read only with a message listener.
     */
    private boolean logContent;

    /**
     * Runs every Audit.StatsInterval seconds; null without a stats listener.
     */
    private ScheduledExecutorService statsTimer;

    /**
     * The entry point must already be loaded (LoadEntryPoint.load()).
     */
    public Audit(LoadEntryPoint loadEntryPoint, StatisticsMonitor statisticsMonitor, Configuration configuration) {
        SylaDorExtensionsEntryPoint extension = loadEntryPoint.getExtension();
        this.accessListener = extension == null ? null : extension.getSylaDorAccessListener();
        this.messageListener = extension == null ? null : extension.getSylaDorMessageListener();
        this.statsListener = extension == null ? null : extension.getSylaDorStatsListener();
        this.statisticsMonitor = statisticsMonitor;

        if (messageListener != null) {
            logContent = configuration.getBoolean("Audit.LogContent");
        }

        if (statsListener != null) {
            long interval = configuration.getLong("Audit.StatsInterval");
            statsTimer = Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "AuditStatsTimer");
                thread.setDaemon(true);
                return thread;
            });
            // The timer only queues the work; the audit thread reads the statistics and calls the
            // listener, so a failing listener is logged there and the next interval still runs.
            statsTimer.scheduleAtFixedRate(() -> auditThread.execute(this::sendStats), interval, interval, TimeUnit.SECONDS);
        }
    }

    public boolean isAuditAccess() {
        return accessListener != null;
    }

    /**
     * Hands the event to the access listener's method for its type. Does nothing without an access
     * listener. The event must be an EventImpl, which implements every access event interface.
     */
    public void logAccess(AccessEvent event) {
        if (accessListener == null) {
            return;
        }
        auditThread.execute(() -> {
            switch (event.getType()) {
                case CONNECT:
                    accessListener.onConnect((SylaDorAccessListener.ConnectEvent) event);
                    break;
                case DISCONNECT:
                    accessListener.onDisconnect((SylaDorAccessListener.DisconnectEvent) event);
                    break;
                case SUBSCRIBE:
                    accessListener.onSubscribe((SylaDorAccessListener.SubscribeEvent) event);
                    break;
                case SUBSCRIBE_HISTORY:
                    accessListener.onSubscribeWithHistory((SylaDorAccessListener.SubscribeWithHistoryEvent) event);
                    break;
                case SUBSCRIBE_RECOVERY:
                    accessListener.onSubscribeWithRecovery((SylaDorAccessListener.SubscribeWithRecoveryEvent) event);
                    break;
                case UNSUBSCRIBE:
                    accessListener.onUnsubscribe((SylaDorAccessListener.UnsubscribeEvent) event);
                    break;
            }
        });
    }

    /**
     * Hands a message delivered to subscribers to the message listener. The event is built on the
     * calling thread, so its time is the delivery time. Does nothing without a message listener.
     */
    public void logMessage(Message message) {
        if (messageListener == null) {
            return;
        }
        MessageEventImpl event = new MessageEventImpl(message, logContent);
        auditThread.execute(() -> messageListener.onMessage(event));
    }

    /**
     * Stops the stats timer and the audit thread; events still queued are dropped.
     */
    public void shutdown() {
        if (statsTimer != null) {
            statsTimer.shutdownNow();
        }
        auditThread.shutdown();
    }

    private void sendStats() {
        StatsEventImpl event = new StatsEventImpl();
        event.setConnectedSessions((long) current(StatisticsMonitor.StatisticsType.CONNECTED_SESSIONS));
        event.setConnectedSessionsWeb((long) current(StatisticsMonitor.StatisticsType.CONNECTED_SESSIONS_WEB));
        event.setConnectedSessionsMobile((long) current(StatisticsMonitor.StatisticsType.CONNECTED_SESSIONS_MOBILE));
        event.setConnectedSessionsDesktop((long) current(StatisticsMonitor.StatisticsType.CONNECTED_SESSIONS_DESKTOP));
        event.setSessionConnectionsPerSecond(current(StatisticsMonitor.StatisticsType.SESSION_CONNECTIONS_PER_SECOND));
        event.setSessionDisconnectionsPerSecond(current(StatisticsMonitor.StatisticsType.SESSION_DISCONNECTIONS_PER_SECOND));
        event.setInPublishMessagesPerSecond(current(StatisticsMonitor.StatisticsType.IN_PUBLISH_MESSAGES_PER_SECOND));
        event.setOutPublishMessagesPerSecond(current(StatisticsMonitor.StatisticsType.OUT_PUBLISH_MESSAGES_PER_SECOND));
        event.setInBytesPerSecond(current(StatisticsMonitor.StatisticsType.IN_BYTES_PER_SECOND));
        event.setOutBytesPerSecond(current(StatisticsMonitor.StatisticsType.OUT_BYTES_PER_SECOND));
        event.setClientInPublishMessagesPerSecond(current(StatisticsMonitor.StatisticsType.CLIENT_IN_PUBLISH_MESSAGES_PER_SECOND));
        event.setConnectRateRecoverySuccessPerSecond(current(StatisticsMonitor.StatisticsType.CONNECT_RATE_RECOVERY_SUCCESS_PER_SECOND));
        event.setConnectRateRecoveryFailPerSecond(current(StatisticsMonitor.StatisticsType.CONNECT_RATE_RECOVERY_FAIL_PER_SECOND));
        event.setClientPublishFailedPerSecond(current(StatisticsMonitor.StatisticsType.CLIENT_PUBLISH_FAILED_PER_SECOND));
        event.setNumberOfSubjects((long) current(StatisticsMonitor.StatisticsType.NUMBER_OF_SUBJECTS));
        statsListener.onStats(event);
    }

    /**
     * The current value (period 0) of one statistic.
     */
    private double current(StatisticsMonitor.StatisticsType type) {
        return statisticsMonitor.getStatistics(type, 0, StatisticsMonitor.StatisticsResult.AVERAGE);
    }
}
