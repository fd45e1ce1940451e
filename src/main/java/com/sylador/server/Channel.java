/*
 * Wraps one client socket's output stream and close handle. Writes are serialized on the channel's
 * lock; once the state is CLOSED, writes are dropped and setState has no effect.
 */
package com.sylador.server;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A client's connection. Writes from several threads are whole lines, one at a time.
 */
public class Channel {

    private final String remoteAddress;
    private final OutputStream out;
    private final Closeable connection;
    private final Request.Context context;

    /**
     * Volatile because the reader thread checks it after each line while other threads may close
     * the channel.
     */
    private volatile ChannelState state = ChannelState.CONNECTING;
    private volatile Session session;
    private volatile Throwable exception;
    private volatile long exceptionTime;

    public Channel(String remoteAddress, OutputStream out, Closeable connection, Request.Context context) {
        this.remoteAddress = remoteAddress;
        this.out = out;
        this.connection = connection;
        this.context = context;
    }

    /**
     * A failed write records the exception and closes the channel instead of throwing, so callers
     * never see the IOException.
     */
    public synchronized void write(Packet packet) {
        if (state == ChannelState.CLOSED) {
            return;
        }
        try {
            out.write(packet.getBytes());
            out.flush();
        } catch (IOException e) {
            setException(e);
            close();
        }
    }

    /**
     * Holds the lock across both steps, so no other write lands between the packet and the close.
     */
    public synchronized void writeAndClose(Packet packet) {
        write(packet);
        close();
    }

    /**
     * Not synchronized, so it can close the socket while another thread is inside write; a second
     * close does no harm because its error is ignored.
     */
    public void close() {
        state = ChannelState.CLOSED;
        try {
            connection.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public ChannelState getState() {
        return state;
    }

    public void setState(ChannelState state) {
        if (this.state != ChannelState.CLOSED) {
            this.state = state;
        }
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public int getProtocolVersion() {
        return 1;
    }

    public Request.Context getContext() {
        return context;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public Throwable getException() {
        return exception;
    }

    public long getExceptionTime() {
        return exceptionTime;
    }

    public void setException(Throwable exception) {
        this.exceptionTime = System.currentTimeMillis();
        this.exception = exception;
    }

    @Override
    public String toString() {
        return "Channel[" + remoteAddress + "]";
    }
}
