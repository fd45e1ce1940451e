/*
 * Binds its server socket when constructed; once started, it accepts connections on its own thread
 * and starts one daemon reader thread per socket. Each reader wraps its socket in a Channel, turns
 * each non-blank trimmed line into a Message with typed headers, and dispatches it by operation to
 * the shared MessageHandler, SessionManager and Request.Context. When reading ends, by end of
 * stream, a closed channel or an exception, the channel is marked CLOSED and onDisconnect is
 * called for it once. close ends the accept loop.
 */
package com.sylador.server;

import com.sylador.server.logger.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Accepts clients on one TCP address. Each line a client sends is one message, "OPERATION NAME=value ...",
 * NAME a HeaderKey name and each value percent-encoded; the operation is handed to the message handler.
 * A closed connection is a disconnect.
 */
public class ClientListener extends Thread {

    private final Logger logger = Logger.getLogger(ClientListener.class);
    private final ServerSocket serverSocket;
    private final MessageHandler handler;
    private final SessionManager sessionManager;
    private final Request.Context context;

    public ClientListener(ListenAddress address, MessageHandler handler, SessionManager sessionManager) throws IOException {
        this.serverSocket = new ServerSocket();
        this.serverSocket.bind(new InetSocketAddress(address.getHost(), address.getPort()));
        this.handler = handler;
        this.sessionManager = sessionManager;
        // One context for every channel this listener accepts.
        this.context = new Request.Context(handler);
        // not a daemon: the listeners keep the gateway running until it is stopped
        setName("ClientListener-" + address);
    }

    /**
     * The port actually bound, which differs from the configured one when that was 0.
     */
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread reader = new Thread(() -> serve(socket), "Client-" + socket.getRemoteSocketAddress());
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // close makes accept throw, so a failure is logged only while the socket is still
                // open; after a close the loop then exits.
                if (!serverSocket.isClosed()) {
                    logger.warn("Accept failed on " + serverSocket, e);
                }
            }
        }
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        Channel channel = null;
        try (socket) {
            channel = new Channel(socket.getRemoteSocketAddress().toString(), socket.getOutputStream(), socket, context);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // The state is checked after each read, so once a handler or a bad line closes the
            // channel, the line just read is dropped and reading stops.
            while ((line = in.readLine()) != null && channel.getState() != ChannelState.CLOSED) {
                if (!line.isBlank()) {
                    handle(channel, line.trim());
                }
            }
        } catch (IOException | RuntimeException e) {
            // Parse, handler and I/O failures all end the reader. The exception is kept only if
            // the channel was not already closed, so the error caused by closing it from this side
            // is not recorded.
            if (channel != null && channel.getState() != ChannelState.CLOSED) {
                channel.setException(e);
            }
            logger.debug("Connection " + socket.getRemoteSocketAddress() + " ended: " + e);
        }
        if (channel != null) {
            channel.setState(ChannelState.CLOSED);
            // The disconnect carries a new Message built only from the channel, and it is not sent
            // when the Channel could not be built.
            handler.onDisconnect(new Request(new Message(channel), context), sessionManager);
        }
    }

    /**
     * Parses one line and hands it to the handler; a line that cannot be parsed closes the connection.
     */
    private void handle(Channel channel, String line) {
        // Words are split on runs of spaces, so for SUBSCRIBE SUBJECT=a%20b SUBJECT=c the
        // operation is SUBSCRIBE and the subjects are "a b" and "c".
        String[] words = line.split(" +");
        OperationType operation;
        Message message = new Message(channel);
        List<String> subjects = new ArrayList<>();
        try {
            operation = OperationType.valueOf(words[0]);
            for (int i = 1; i < words.length; i++) {
                int equals = words[i].indexOf('=');
                // A word without = is a header with an empty value. FLAG headers ignore the value,
                // while an empty INTEGER value throws and closes the connection. Unknown names,
                // bad numbers and bad percent escapes all throw IllegalArgumentException or its
                // subclass.
                HeaderKey key = HeaderKey.valueOf(equals < 0 ? words[i] : words[i].substring(0, equals));
                String value = equals < 0 ? "" : URLDecoder.decode(words[i].substring(equals + 1), StandardCharsets.UTF_8);
                switch (key.getKind()) {
                    case INTEGER -> message.setHeader(key, Integer.valueOf(value));
                    case BYTES -> message.setHeader(key, value.getBytes(StandardCharsets.UTF_8));
                    case FLAG -> message.setHeader(key, Boolean.TRUE);
                    default -> message.setHeader(key, value);
                }
                if (key == HeaderKey.SUBJECT) {
                    subjects.add(value);
                }
            }
        } catch (IllegalArgumentException e) {
            logger.info("Invalid line from " + channel + ": " + line);
            channel.close();
            return;
        }
        // For SUBSCRIBE and UNSUBSCRIBE, the SUBJECT header becomes a list with one Message per
        // subject, each copying every header of the line and then its own subject; with no SUBJECT
        // words the list is empty.
        if (operation == OperationType.SUBSCRIBE || operation == OperationType.UNSUBSCRIBE) {
            List<Message> subMessages = new ArrayList<>();
            for (String subject : subjects) {
                Message subMessage = new Message(channel);
                for (HeaderKey key : HeaderKey.values()) {
                    subMessage.setHeader(key, message.getHeader(key));
                }
                subMessage.setHeader(HeaderKey.SUBJECT, subject);
                subMessages.add(subMessage);
            }
            message.setHeader(HeaderKey.SUBJECT, subMessages);
        }
        Request request = new Request(message, context);
        switch (operation) {
            case CONNECT -> handler.onConnect(request, sessionManager);
            case SUBSCRIBE -> handler.onSubscribe(request, sessionManager);
            case UNSUBSCRIBE -> handler.onUnsubscribe(request, sessionManager);
            case PUBLISH -> handler.onPublish(request, sessionManager);
            case PING -> handler.onPing(request, sessionManager);
            // UPDATE_TOKEN is the only operation not given the session manager.
            case UPDATE_TOKEN -> handler.updateEntitlementToken(request, new EntitlementUpdate((String) message.getHeader(HeaderKey.ENTITLEMENT_TOKEN)));
            case SUBSCRIBE_CHANNEL -> handler.subscribeChannel(request, sessionManager);
            default -> {
                logger.info("Operation " + operation + " is not sent by clients - connection closed, " + channel);
                channel.close();
            }
        }
    }
}
