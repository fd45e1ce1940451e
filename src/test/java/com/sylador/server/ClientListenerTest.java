/*
 * Runs a ClientListener on a free local port over a direct-mode gateway whose authorization is
 * none, sends one protocol line per socket and reads the replies. A stream connection stays open
 * across requests. A refused connect, an unknown session and a bad encoding end with the server
 * closing the socket.
 */
package com.sylador.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sylador.extensions.authorization.impl.AuthorizationFactory;
import com.sylador.extensions.entry.impl.LoadEntryPoint;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ClientListenerTest {

    @Test
    void clientsTalkToTheHandlerInLines() throws Exception {
        GatewayFixture g = new GatewayFixture(true, AuthorizationFactory.createExtension("none", "", new LoadEntryPoint()));
        // Port 0 binds any free port; getPort gives the one in use.
        ClientListener listener = new ClientListener(new ListenAddress("127.0.0.1:0"), g.handler, g.sessionManager);
        listener.start();
        try {
            // the licence allows no connection: the connect is not answered and the connection is closed
            assertNull(connect(listener, "CONNECT ENCODING=2 USER_AGENT=test").readLine());

            // One socket sends two PINGs and each is answered, so this connection stays open
            // between requests.
            Socket stream = new Socket("127.0.0.1", listener.getPort());
            assertEquals("PING", send(stream, "PING ENCODING=2").readLine());
            assertEquals("PING", send(stream, "PING ENCODING=2").readLine());

            BufferedReader plain = connect(listener, "PUBLISH ENCODING=1 SUBJECT=%2Ft%2Fk DATA=hello%20world CLOSURE=c%201");
            assertEquals("CLIENT_PUBLISH DECISION=DENY CLOSURE=c%201 REASON=PUBLISH_NO_SESSION", plain.readLine());
            // readLine returns null at end of stream, meaning the server closed the socket after
            // the single reply.
            assertNull(plain.readLine());

            assertNull(connect(listener, "PING ENCODING=2 SESSION_ID=x").readLine());
            assertNull(connect(listener, "CONNECT ENCODING=9").readLine());
        } finally {
            listener.close();
            g.close();
        }
    }

    private BufferedReader connect(ClientListener listener, String line) throws Exception {
        return send(new Socket("127.0.0.1", listener.getPort()), line);
    }

    private BufferedReader send(Socket socket, String line) throws Exception {
        // With a 2 s timeout, a missing reply or close makes readLine throw instead of blocking
        // the test.
        socket.setSoTimeout(2000);
        new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8).println(line);
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }
}
