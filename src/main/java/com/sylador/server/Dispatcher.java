/*
 * Fills packets with the server's outgoing lines. Each write method sets the operation first and
 * then appends headers in a fixed order through Packet's chained calls. Packet drops null values,
 * so any header passed as null is simply absent from the line. The caller creates the packet
 * beforehand and writes it to the session afterwards.
 */
package com.sylador.server;

/**
 * Writes the server's replies and deliveries into packets.
 */
public class Dispatcher {

    /**
     * One shared instance; the class keeps no state, so all threads can use it.
     */
    private static final Dispatcher instance = new Dispatcher();

    public static Dispatcher getInstance() {
        return instance;
    }

    public void writeConnectResponse(Packet packet, int sessionId, int serverId, Origin origin, int keepAlive, String serverInfo, int maxMessageSize, boolean authorized, String reason) {
        packet.operation(OperationType.CONNECT).header(HeaderKey.SESSION_ID, sessionId).header(HeaderKey.SERVER_ID, serverId)
                .header(HeaderKey.ORIGIN, origin).header(HeaderKey.KEEP_ALIVE, keepAlive).header(HeaderKey.SERVER_INFO, serverInfo)
                .header(HeaderKey.MAX_MESSAGE_SIZE, maxMessageSize).header(HeaderKey.AUTHORIZED, authorized).header(HeaderKey.REASON, reason);
    }

    /**
     * A response to an operation, or with MESSAGE a delivery; absent values (null, false, -1) are left out.
     */
    public void writeResponse(Packet packet, OperationType operation, ResponseReason reason, String subject, String closure, boolean retained, int seqNo, byte[] data, String status) {
        // retained false and seqNo -1 become null, so both headers are left out; retained true
        // with seqNo 5 appends "PUBLICATION_RETAINED=1 SEQ_NO=5".
        packet.operation(operation).header(HeaderKey.REASON, reason).header(HeaderKey.SUBJECT, subject).header(HeaderKey.CLOSURE, closure)
                .header(HeaderKey.PUBLICATION_RETAINED, retained ? 1 : null).header(HeaderKey.SEQ_NO, seqNo != -1 ? seqNo : null)
                .header(HeaderKey.DATA, data).header(HeaderKey.STATUS, status);
    }

    public void writeStatus(Packet packet, String status, String info) {
        packet.operation(OperationType.STATUS).header(HeaderKey.STATUS, status).header(HeaderKey.INFO, info);
    }

    public void writeSubscribeResult(Packet packet, String subject, String decision) {
        packet.operation(OperationType.SUBSCRIBE_RESULT).header(HeaderKey.SUBJECT, subject).header(HeaderKey.DECISION, decision);
    }

    public void writePing(Session session, Packet packet) {
        // With a null session the PING carries no SESSION_ID header.
        packet.operation(OperationType.PING).header(HeaderKey.SESSION_ID, session != null ? session.getId() : null);
    }

    public void writePublishResponse(Packet packet, OperationType operation, String decision, String closure, ResponseReason reason) {
        packet.operation(operation).header(HeaderKey.DECISION, decision).header(HeaderKey.CLOSURE, closure).header(HeaderKey.REASON, reason);
    }
}
