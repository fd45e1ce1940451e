/*
 * Each decision rests on the token prefix alone. A null token is refused, and a subscribe grants
 * or refuses every listed subject alike. Token updates, disconnects, init and dispose only log.
 */
package com.sylador.addon;

import com.sylador.extensions.authorization.v2.SylaDorAuthorizationListener;
import com.sylador.extensions.authorization.v2.client.EventConnect;
import com.sylador.extensions.authorization.v2.client.EventDisconnect;
import com.sylador.extensions.authorization.v2.client.EventPublish;
import com.sylador.extensions.authorization.v2.client.EventSubscribe;
import com.sylador.extensions.authorization.v2.client.EventUpdateToken;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the jwt and portal authorization addons, which are outside code: the build packs it as
 * authorization.jar into addons/authorization-jwt and addons/authorization-portal. It verifies no token; it
 * allows a client whose token starts with "allow" and denies every other one.
 */
public class TokenAuthorizationListener implements SylaDorAuthorizationListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenAuthorizationListener.class);

    private static boolean allowed(String token) {
        return token != null && token.startsWith("allow");
    }

    @Override
    public void onClientConnect(EventConnect eventConnect) {
        boolean allowed = allowed(eventConnect.getClient().getToken());
        eventConnect.authorize(allowed, allowed ? null : "token refused");
    }

    @Override
    public void onClientUpdateToken(EventUpdateToken eventUpdateToken) {
        LOGGER.info("Token updated for {}", eventUpdateToken.getClient().getClientAddress());
    }

    @Override
    public void onClientSubscribe(EventSubscribe eventSubscribe) {
        Map<String, Boolean> result = new HashMap<>();
        for (String subject : eventSubscribe.getSubjects()) {
            result.put(subject, allowed(eventSubscribe.getClient().getToken()));
        }
        eventSubscribe.authorize(result);
    }

    @Override
    public void onClientPublish(EventPublish eventPublish) {
        eventPublish.authorize(allowed(eventPublish.getClient().getToken()));
    }

    @Override
    public void onClientDisconnect(EventDisconnect eventDisconnect) {
        LOGGER.info("Client {} disconnected", eventDisconnect.getClient().getClientAddress());
    }

    @Override
    public void onInit() {
        LOGGER.info("Stand-in authorization addon started");
    }

    @Override
    public void onDispose() {
        LOGGER.info("Stand-in authorization addon stopped");
    }
}
