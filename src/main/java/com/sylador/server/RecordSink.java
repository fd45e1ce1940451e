/*
 * Fans one consumed Kafka record out to the sessions of its subject's group and counts the
 * traffic. process looks up the group without creating it and fills one Message with the subject,
 * payload, offset and partition. For each subscriber it builds a packet through the Dispatcher,
 * writes it and counts it. The audit sees the message once per record. updateStatistics records
 * consumer reads separately, using counts its caller supplies.
 */
package com.sylador.server;

import com.sylador.extensions.audit.impl.Audit;
import com.sylador.server.monitoring.MonitorMessage;
import com.sylador.server.monitoring.StatisticsMonitor;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * Delivers the Kafka records to the sessions subscribed to their subjects.
 */
public class RecordSink {

    private final SessionManager sessionManager;
    private final StatisticsMonitor statisticsMonitor;
    private final Audit audit;

    public RecordSink(SessionManager sessionManager, StatisticsMonitor statisticsMonitor, Audit audit) {
        this.sessionManager = sessionManager;
        this.statisticsMonitor = statisticsMonitor;
        this.audit = audit;
    }

    /**
     * Writes the record as a MESSAGE line to every session subscribed to the subject; the record's offset
     * is its sequence number and its partition its epoch.
     */
    public void process(String subject, ConsumerRecord<String, byte[]> record) {
        // Passing false keeps delivery from creating groups, so a record for a subject nobody
        // subscribed to is dropped before any message is built or audited.
        SessionManager.Group group = sessionManager.getGroup(subject, false);
        if (group == null || group.getSubscribers().isEmpty()) {
            return;
        }
        Message message = new Message(null);
        message.setHeader(HeaderKey.SUBJECT, subject);
        message.setHeader(HeaderKey.DATA, record.value());
        message.setHeader(HeaderKey.SEQ_NO, (int) record.offset());
        message.setHeader(HeaderKey.EPOCH_NO, record.partition());
        for (Session session : group.getSubscribers()) {
            // Capacity is the payload length plus 64, so a 100-byte record asks for a 164-byte
            // packet.
            Packet packet = session.createPacket(64 + record.value().length);
            Dispatcher.getInstance().writeResponse(packet, OperationType.MESSAGE, null, subject, null, false, message.getSeqNo(), record.value(), null);
            session.write(packet);
            // These counts are per subscriber: a 100-byte record sent to three sessions adds 3
            // messages and 300 bytes.
            statisticsMonitor.update(new MonitorMessage(MonitorMessage.MessageType.OUT_PUBLISH_MESSAGE, 1L));
            statisticsMonitor.update(new MonitorMessage(MonitorMessage.MessageType.OUT_BYTES, record.value().length));
        }
        audit.logMessage(message);
    }

    public void updateStatistics(int messages, int size) {
        statisticsMonitor.update(new MonitorMessage(MonitorMessage.MessageType.CONSUMER_RECORDS_READ, messages));
        statisticsMonitor.update(new MonitorMessage(MonitorMessage.MessageType.IN_BYTES, size));
    }
}
