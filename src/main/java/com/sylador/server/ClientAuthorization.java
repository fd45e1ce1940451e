/*
 * Base for a client's authorization request that is also the Client a listener sees, so getClient
 * returns the request itself. The topic getters return null here. Additional info comes from the
 * session, or is an empty map when there is none. Status notifications and disconnects act on the
 * client's channel.
 */
package com.sylador.server;

import com.sylador.extensions.authorization.impl.AuthorizationRequest;
import com.sylador.extensions.authorization.impl.AuthorizationTopic;
import com.sylador.extensions.authorization.v2.client.Client;
import com.sylador.extensions.authorization.v2.client.StatusNotification;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An authorization request of a client; the request is also the client the listener sees.
 */
public abstract class ClientAuthorization implements AuthorizationRequest, Client {

    private final String token;
    private final String clientAddress;
    /**
     * May be null, which getAdditionalInfo and toString allow for.
     */
    protected final Session session;
    private final Channel channel;

    protected ClientAuthorization(String token, String clientAddress, Session session, Channel channel) {
        this.token = token;
        this.clientAddress = clientAddress;
        this.session = session;
        this.channel = channel;
    }

    public Client getClient() {
        return this;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public String getClientAddress() {
        return clientAddress;
    }

    @Override
    public String getTopic() {
        return null;
    }

    @Override
    public List<AuthorizationTopic> getTopics() {
        return null;
    }

    @Override
    public Map<String, Object> getAdditionalInfo() {
        return session != null ? session.getAdditionalInfo() : Collections.emptyMap();
    }

    @Override
    public void sendStatusNotification(StatusNotification statusNotification) {
        // The packet is finished, ending its STATUS line, before it is written, so the client
        // receives the whole line in one write.
        Packet packet = BufferFactory.getInstance().createPacket(Encoding.SOCKET_STREAM, true, null, null, channel.getProtocolVersion(), 64);
        Dispatcher.getInstance().writeStatus(packet, statusNotification.getStatus(), statusNotification.getInfo());
        BufferFactory.getInstance().finishPacket(Encoding.SOCKET_STREAM, packet, true, channel.getProtocolVersion());
        channel.write(packet);
    }

    @Override
    public void disconnect() {
        // Only closes the socket; the reader loop in ClientListener then ends and reports the
        // disconnect.
        channel.close();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [client=" + clientAddress + ", session=" + session + "]";
    }
}
