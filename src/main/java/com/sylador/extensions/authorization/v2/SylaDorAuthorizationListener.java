/*
 * Callbacks that an authorization addon implements; TokenAuthorizationHandler calls the five
 * client callbacks from its single worker thread, one per queued request, and calls onInit and
 * onDispose from its own init and dispose.
 */
package com.sylador.extensions.authorization.v2;

import com.sylador.extensions.authorization.v2.client.EventConnect;
import com.sylador.extensions.authorization.v2.client.EventDisconnect;
import com.sylador.extensions.authorization.v2.client.EventPublish;
import com.sylador.extensions.authorization.v2.client.EventSubscribe;
import com.sylador.extensions.authorization.v2.client.EventUpdateToken;

public interface SylaDorAuthorizationListener {

    void onClientConnect(EventConnect eventConnect);

    void onClientUpdateToken(EventUpdateToken clientEventUpdateToken);

    void onClientSubscribe(EventSubscribe eventSubscribe);

    void onClientPublish(EventPublish eventPublish);

    void onClientDisconnect(EventDisconnect eventDisconnect);

    void onInit();

    void onDispose();
}
