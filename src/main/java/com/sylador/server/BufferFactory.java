package com.sylador.server;

/**
 * Makes the packets written to clients; a finished packet ends its line.
 */
public class BufferFactory {

    private static final BufferFactory instance = new BufferFactory();

    public static BufferFactory getInstance() {
        return instance;
    }

    public Packet createPacket(Encoding encoding, boolean response, byte[] callback, byte[] domain, int protocolVersion, int capacity) {
        return new Packet(capacity);
    }

    public void finishPacket(Encoding encoding, Packet packet, boolean response, int protocolVersion) {
        packet.finish();
    }
}
