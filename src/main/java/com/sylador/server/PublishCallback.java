/*
 * Kafka calls onCompletion when a send finishes; PublishQueue also calls it directly, with null
 * metadata, when send throws. The callback counts any failure, finds the publisher's session by
 * id, and writes an OK or DENY line that echoes the closure.
 */
package com.sylador.server;

import com.sylador.server.monitoring.MonitorMessage;
import com.sylador.server.monitoring.StatisticsMonitor;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * Answers the publisher once Kafka took its publication, or counts and reports the failure. In benchmark
 * mode no answer is written.
 */
public class PublishCallback implements Callback {

    private final PublishMessage publishMessage;
    private final SessionManager sessionManager;
    private final StatisticsMonitor statisticsMonitor;

    public PublishCallback(PublishMessage publishMessage, SessionManager sessionManager, StatisticsMonitor statisticsMonitor) {
        this.publishMessage = publishMessage;
        this.sessionManager = sessionManager;
        this.statisticsMonitor = statisticsMonitor;
    }

    @Override
    public void onCompletion(RecordMetadata metadata, Exception exception) {
        if (exception != null) {
            // The failure is counted even when no answer is written below.
            statisticsMonitor.update(new MonitorMessage(MonitorMessage.MessageType.CLIENT_PUBLISH_FAILED, 1L));
        }
        // The session is looked up again here because the client may have disconnected while the
        // send was in flight; a null result writes nothing.
        Session session = sessionManager.getSession(publishMessage.getSessionId());
        if (sessionManager.isBenchmarkMode() || session == null) {
            return;
        }
        Encoding encoding = session.getSessionInfo().getEncoding();
        // SOCKET_STREAM and WEB_SOCKET get CLIENT_PUBLISH_RESPONSE, while PLAIN and
        // IFRAME_SCRIPT_STREAM get CLIENT_PUBLISH.
        boolean stream = encoding == Encoding.SOCKET_STREAM || encoding == Encoding.WEB_SOCKET;
        Packet packet = session.createPacket(128);
        // On success the line is OK with no reason header; on failure it is DENY with
        // PUBLISH_FAILED.
        Dispatcher.getInstance().writePublishResponse(packet, stream ? OperationType.CLIENT_PUBLISH_RESPONSE : OperationType.CLIENT_PUBLISH,
                exception == null ? "OK" : "DENY", publishMessage.getClosure(), exception == null ? null : ResponseReason.PUBLISH_FAILED);
        session.write(packet);
    }
}
